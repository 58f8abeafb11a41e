package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IResource;

/** A language plug-in's compiler options: none for folders. */
public class TestCompilerOptionsProvider implements ICompilerOptionsProvider {

	@Override
	public String getCompilerOptions(IResource resource) {
		// Files get options naming themselves in LIB(...); any other resource gets null.
		return resource.getType() == IResource.FILE ? "SQL LIB(" + resource.getName() + ")" : null;
	}
}
