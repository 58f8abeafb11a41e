package com.ibm.systemz.common.editor.parse;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ILineRange;

/**
 * Interface to be implemented by preprocessors wishing to support/represent the transformations
 * produced by alternative behaviors of the same preprocessor.
 * 
 * This is useful for background, "lite" Parsers to have a hint about transformations from the 
 * original text to the effective text seen by the compiler.
 */
public interface IPreprocessorExtension {

	/*
	 * The name that may be used to uniquely identify which of current set of preprocessor behaviors 
	 * will affect the subject source file.
	 */
	public String getPreprocessorBehaviorName(IFile file);

	/*
	 * Whether a preprocessor behavior applies to the given file.
	 */
	public boolean isPreprocessorBehaviorInUse(IFile file);
	
	/**
	 * Returns a set of transformations from source to ignored regions.
	 * 
	 * @return Where the returned <code>Map</code> is, itself, <code>null</code> this means there 
	 * are no ignorable or no transformed <code>LineRange</code>s. A map with only <code>null</code>
	 * key represents the mapping for "the whole file". The effective text (post-transformation)
	 * will be the value. If they are the same, then there is no transformation effectively occurring.
	 */
	public Map<ILineRange, String> getPreprocessorBehaviorTransformations(IFile file,
			IDocument doc, IProgressMonitor monitor);
}
