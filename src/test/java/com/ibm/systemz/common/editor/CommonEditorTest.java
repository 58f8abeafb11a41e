/*
 * Checks how CommonEditor and LpexCommonEditor find the copy/include availability adapter. For an
 * LPEX editor or its LpexView it is the parse job of a registered part listener that answers for
 * that view. For a plain text editor it is the editor's IReconciler adapter, but only when that
 * reconciler also implements ICopyIncludeAvailAdapter. Listeners are registered on both classes
 * separately, and the first test undoes every registration and adapter factory in finally.
 */
package com.ibm.systemz.common.editor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.CommonLpexParseJob;
import com.ibm.systemz.common.editor.parse.ICommonLpexPartListener;

/** The copy/include adapter of an editor or view. */
public class CommonEditorTest {

	/**
	 * An existing file is reused as is; only the editor opened on it matters, not its content.
	 */
	private static IFile file() throws Exception {
		IProject project = TestWorkbench.openProject("copyinclude");
		IFile file = project.getFile("adapter.cbl");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		return file;
	}

	@Test
	public void editorAndViewGiveTheListenersParseJobOrTheReconciler() throws Exception {
		IFile file = file();
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ITextEditor lpex = (ITextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			LpexView view = ((LpexTextEditor) lpex).getLpexView();
			CommonLpexParseJob job = LanguageAdapters.job();
			// Built for a null view, this listener answers no view; registering it first shows
			// that a listener without a job for this view does not hide one that has it.
			ICommonLpexPartListener other = LanguageAdapters.listener(null, LanguageAdapters.job());
			ICommonLpexPartListener listener = LanguageAdapters.listener(view, job);
			IReconciler reconciler = LanguageAdapters.reconciler(true);
			IAdapterFactory factory = LanguageAdapters.factory(reconciler);
			CommonEditor.addLpexPartListener(other);
			CommonEditor.addLpexPartListener(listener);
			LpexCommonEditor.addLpexPartListener(other);
			LpexCommonEditor.addLpexPartListener(listener);
			try {
				// The editor and its view must both lead to the same job, through either class.
				assertSame(job, CommonEditor.getCopyIncludeAvailAdapter(lpex));
				assertSame(job, CommonEditor.getCopyIncludeAvailAdapter(view));
				assertSame(job, LpexCommonEditor.getCopyIncludeAvailAdapter(lpex));
				assertSame(job, LpexCommonEditor.getCopyIncludeAvailAdapter(view));
				page.closeAllEditors(false);
				ITextEditor text = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
				// Registered after the editor opened; the lookup below still receives the
				// reconciler through it.
				Platform.getAdapterManager().registerAdapters(factory, TextEditor.class);
				assertSame(reconciler, CommonEditor.getCopyIncludeAvailAdapter(text));
				assertSame(reconciler, LpexCommonEditor.getCopyIncludeAvailAdapter(text));
			} finally {
				Platform.getAdapterManager().unregisterAdapters(factory);
				CommonEditor.removeLpexPartListener(other);
				CommonEditor.removeLpexPartListener(listener);
				LpexCommonEditor.removeLpexPartListener(other);
				LpexCommonEditor.removeLpexPartListener(listener);
				page.closeAllEditors(false);
			}
			return null;
		});
	}

	@Test
	public void removedListenersAndOtherReconcilersGiveNothing() throws Exception {
		IFile file = file();
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ITextEditor lpex = (ITextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			ICommonLpexPartListener listener = LanguageAdapters.listener(((LpexTextEditor) lpex).getLpexView(), LanguageAdapters.job());
			CommonEditor.addLpexPartListener(listener);
			// Adding and then removing a listener leaves none, so the LPEX lookups must give null.
			CommonEditor.removeLpexPartListener(listener);
			LpexCommonEditor.addLpexPartListener(listener);
			LpexCommonEditor.removeLpexPartListener(listener);
			assertNull(CommonEditor.getCopyIncludeAvailAdapter(lpex));
			assertNull(LpexCommonEditor.getCopyIncludeAvailAdapter(lpex));
			page.closeAllEditors(false);
			ITextEditor text = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
			// This reconciler does not implement ICopyIncludeAvailAdapter, so although it is the
			// editor's adapter the lookups must give null.
			IAdapterFactory factory = LanguageAdapters.factory(LanguageAdapters.reconciler(false));
			Platform.getAdapterManager().registerAdapters(factory, TextEditor.class);
			try {
				assertNull(CommonEditor.getCopyIncludeAvailAdapter(text));
				assertNull(LpexCommonEditor.getCopyIncludeAvailAdapter(text));
			} finally {
				Platform.getAdapterManager().unregisterAdapters(factory);
				page.closeAllEditors(false);
			}
			return null;
		});
	}
}
