/*
 * Autosave preference page bound to the test store; when applied it passes the switch and minutes
 * to the current test controller and reports success, so instance must be set first.
 */
package com.ibm.systemz.common.editor;

import org.eclipse.jface.preference.IPreferenceStore;

import com.ibm.systemz.common.editor.preferences.AbstractAutosavePreferencePage;

/** A language plug-in's autosave preference page. */
public class AutosaveTestPage extends AbstractAutosavePreferencePage {

	@Override
	protected boolean updateAutoSaveController(boolean activate, int minutes) {
		AutosaveTestController.instance.applyPreferenceUpdates(activate, minutes);
		return true;
	}

	@Override
	protected IPreferenceStore getEditorPreferenceStore() {
		return AutosaveTestController.STORE;
	}
}
