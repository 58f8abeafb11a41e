/*
 * Builds the objects CommonEditorTest registers: a parse job whose factory methods return null,
 * part listeners and reconcilers made as dynamic proxies, and an adapter factory that hands out
 * one reconciler.
 */
package com.ibm.systemz.common.editor;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.text.reconciler.IReconciler;

import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.CommonLpexMessageHandler;
import com.ibm.systemz.common.editor.parse.CommonLpexParseJob;
import com.ibm.systemz.common.editor.parse.ICommonLpexPartListener;
import com.ibm.systemz.common.editor.parse.ICopyIncludeAvailAdapter;
import com.ibm.systemz.common.editor.parse.SectionedParseController;

/** The language plug-in's part of the copy/include adapter: a part listener with a parse job, and a non-LPEX editor's reconciler. */
final class LanguageAdapters {

	private LanguageAdapters() {
	}

	/**
	 * Only the job's identity is checked, so each factory method returns null.
	 */
	static CommonLpexParseJob job() {
		return new CommonLpexParseJob("parse") {
			@Override
			protected String getCompilerOptions(IFile file) {
				return null;
			}

			@Override
			protected CommonLpexMessageHandler createMessageHandler() {
				return null;
			}

			@Override
			protected SectionedParseController<?> createParseController() {
				return null;
			}
		};
	}

	/** A listener that has the job for the view only. */
	static ICommonLpexPartListener listener(LpexView view, CommonLpexParseJob job) {
		// equals compares proxies by identity, so removal finds the same listener; getParseJob
		// gives the job only when its first argument is the given view, and every other call gives
		// null.
		return (ICommonLpexPartListener) Proxy.newProxyInstance(LanguageAdapters.class.getClassLoader(),
				new Class<?>[] { ICommonLpexPartListener.class }, (proxy, method, args) -> "equals".equals(method.getName())
						? proxy == args[0] : "getParseJob".equals(method.getName()) && args[0] == view ? job : null);
	}

	static IReconciler reconciler(boolean copyIncludeAvail) {
		// With true the proxy also implements ICopyIncludeAvailAdapter, the interface the lookup
		// requires; every call on it gives null.
		return (IReconciler) Proxy.newProxyInstance(LanguageAdapters.class.getClassLoader(), copyIncludeAvail
				? new Class<?>[] { IReconciler.class, ICopyIncludeAvailAdapter.class } : new Class<?>[] { IReconciler.class },
				(proxy, method, args) -> null);
	}

	/** Gives the reconciler as the IReconciler adapter of an editor. */
	static IAdapterFactory factory(IReconciler reconciler) {
		// Answers every request with the same reconciler and lists IReconciler as its only adapter
		// type.
		return new IAdapterFactory() {
			@Override
			public <T> T getAdapter(Object adaptable, Class<T> type) {
				return type.cast(reconciler);
			}

			@Override
			public Class<?>[] getAdapterList() {
				return new Class<?>[] { IReconciler.class };
			}
		};
	}
}
