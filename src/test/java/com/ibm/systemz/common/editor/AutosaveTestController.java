/*
 * Autosave controller for the tests: backups go under "autosave.test" in the plug-in state
 * location, preferences come from a separate instance-scope store, and every open text editor
 * counts as a system text editor.
 */
package com.ibm.systemz.common.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.texteditor.ITextEditor;

/** A language plug-in's autosave controller. */
public class AutosaveTestController extends AbstractAutosaveController {

	/**
	 * A node of its own keeps test values apart from the plug-in's real preferences.
	 */
	static final IPreferenceStore STORE = new ScopedPreferenceStore(InstanceScope.INSTANCE, "autosave.test");
	/**
	 * The controller currently under test, set by each test and used by the test page and the
	 * cleanup.
	 */
	static AutosaveTestController instance;

	@Override
	protected String getBackupLocation() {
		return Activator.getDefault().getStateLocation().append("autosave.test").toOSString();
	}

	@Override
	protected IPreferenceStore getEditorPreferenceStore() {
		return STORE;
	}

	@Override
	protected List<IEditorPart> getOpenSystemTextEditors() {
		List<IEditorPart> editors = new ArrayList<IEditorPart>();
		for (IWorkbenchPage page : getWorkbenchPages()) {
			// getEditor(false) gives null for editors not yet restored, so only instantiated text
			// editors are collected.
			for (IEditorReference reference : page.getEditorReferences()) {
				if (reference.getEditor(false) instanceof ITextEditor) {
					editors.add(reference.getEditor(false));
				}
			}
		}
		return editors;
	}
}
