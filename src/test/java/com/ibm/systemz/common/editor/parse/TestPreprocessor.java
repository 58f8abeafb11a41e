/*
 * run stores any return codes as a session property on the source, then writes the given output to
 * "<name>.out" in the source's folder and returns that file. The extension methods report the
 * behavior in use exactly when a transformation map was given and return that map as is. One
 * instance thus drives either the output-file path or the transformation path of the utilities.
 */
package com.ibm.systemz.common.editor.parse;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.ILineRange;

/**
 * A language plug-in's preprocessor: writes the given output beside the source and stores the given return
 * codes, or (as an extension) returns the given transformations directly.
 */
public class TestPreprocessor implements IPreprocessor, IPreprocessorExtension {

	private final String output;
	private final String[] returnCodes;
	private final Map<ILineRange, String> transformations;

	public TestPreprocessor(String output, String[] returnCodes, Map<ILineRange, String> transformations) {
		this.output = output;
		this.returnCodes = returnCodes;
		this.transformations = transformations;
	}

	@Override
	public IFile run(IFile file, IProgressMonitor monitor) {
		try {
			if (returnCodes != null) {
				// The whole array is stored as given under this qualified name; the tests put the
				// return code in its last entry.
				file.setSessionProperty(new QualifiedName("com.ibm.ftt.core.implRC", "RC"), returnCodes);
			}
			// For expand.tst this gives expand.tst.out, the output path the first test expects.
			IFile out = file.getParent().getFile(new Path(file.getName() + ".out"));
			// IFile.create fails on an existing resource, so a rerun overwrites the file instead.
			if (out.exists()) {
				out.setContents(new ByteArrayInputStream(output.getBytes()), IResource.FORCE, monitor);
			} else {
				out.create(new ByteArrayInputStream(output.getBytes()), IResource.FORCE, monitor);
			}
			return out;
		} catch (CoreException e) {
			// run declares no checked exceptions, so workspace failures surface unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getPreprocessorBehaviorName(IFile file) {
		return "test";
	}

	@Override
	public boolean isPreprocessorBehaviorInUse(IFile file) {
		return transformations != null;
	}

	@Override
	public Map<ILineRange, String> getPreprocessorBehaviorTransformations(IFile file, IDocument doc,
			IProgressMonitor monitor) {
		return transformations;
	}
}
