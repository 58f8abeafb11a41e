package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Runs a preprocessor on a source file.
 */
public interface IPreprocessor {

	/**
	 * @return the preprocessor output file, or null if there is none
	 */
	public IFile run(IFile file, IProgressMonitor monitor);
}
