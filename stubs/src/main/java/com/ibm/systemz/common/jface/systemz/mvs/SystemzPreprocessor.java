// Stand-in for IBM's z/OS preprocessor com.ibm.systemz.common.jface.systemz.mvs.SystemzPreprocessor, written from
// this plug-in's callers: with no host to expand the source, run writes it unchanged to "<name>.expanded" beside it.
package com.ibm.systemz.common.jface.systemz.mvs;

import com.ibm.systemz.common.editor.parse.IPreprocessor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class SystemzPreprocessor implements IPreprocessor {
	@Override
	public IFile run(IFile file, IProgressMonitor monitor) {
		IFile output = file.getParent().getFile(new Path(file.getName() + ".expanded"));
		try {
			if (output.exists())
				output.setContents(file.getContents(), IResource.FORCE, monitor);
			else
				output.create(file.getContents(), IResource.FORCE, monitor);
			return output;
		} catch (CoreException e) {
			return null;
		}
	}
}
