package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IResource;

/**
 * ICompilerOptionsProvider instances are used for providing specific compiler options.
 * 
 *
 */
public interface ICompilerOptionsProvider {
	/**
	 * Compiler option providers implementing this interface will need to provide compiler options string.   
	 * The IResource instance is provided, so that compiler option strings can be provided
	 * based on the specific resource.
	 * 
	 * @param resource The currently edited IResource for which the compiler options are being requested.
	 * @return String compiler options string.
	 */
	String getCompilerOptions(IResource resource);

}
