// Stand-in for the adapter factory of IBM's com.ibm.systemz.common.jface plug-in, written from this plug-in's callers:
// the class of the extension editorAdapterFactory.systemz, whose class loader gives SystemzPreprocessor.
package com.ibm.systemz.common.jface;

import com.ibm.systemz.common.jface.systemz.mvs.SystemzPreprocessor;

import org.eclipse.core.runtime.IAdapterFactory;

public class EditorAdapterFactory implements IAdapterFactory {
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType == SystemzPreprocessor.class ? adapterType.cast(new SystemzPreprocessor()) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { SystemzPreprocessor.class };
	}
}
