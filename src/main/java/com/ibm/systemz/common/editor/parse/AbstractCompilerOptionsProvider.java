/*
 * Base compiler-options provider whose lookup ignores the resource and always returns an empty
 * string.
 */
package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.resources.IResource;

public class AbstractCompilerOptionsProvider
    implements ICompilerOptionsProvider {
    public String getCompilerOptions(IResource resource) {
        return ""; //$NON-NLS-1$
    }
}
