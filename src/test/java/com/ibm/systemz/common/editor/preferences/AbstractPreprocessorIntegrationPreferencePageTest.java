/*
 * Drives the preprocessor preference page through a real preference dialog. Five boolean
 * preferences are seeded in the activator's store under the page's plug-in ID prefix. The page's
 * check boxes are found by label and are either changed or reset with Restore Defaults and Apply.
 * The store is then read back both directly and through PreprocessorIntegrationConfig. Widget work
 * runs inside TestWorkbench.ui, and the store checks run after it returns.
 */
package com.ibm.systemz.common.editor.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.TestWorkbench;

/** The preprocessor preference page of a language plug-in. */
public class AbstractPreprocessorIntegrationPreferencePageTest {

	private static final String ID = TestPreprocessorIntegrationPreferencePage.PLUGIN_ID;
	/**
	 * KEYS and LABELS are parallel: the check box labelled LABELS[i] stores ID + KEYS[i].
	 */
	private static final String[] KEYS = { ".preproc.onsave", ".preproc.onopen", ".preproc.ignore.case",
			".preproc.ignore.space", ".preproc.ignore.seqnum" };
	private static final String[] LABELS = { Messages.PREPROCESSOR_PREFERENCES_INVOCATION_ON_SAVE,
			Messages.PREPROCESSOR_PREFERENCES_INVOCATION_ON_OPEN, Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_CASE,
			Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_WHITESPACE,
			Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_SEQNUM };

	@Test
	public void checkBoxesShowAndStoreTheFiveSettings() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Each box starts at these values and is flipped, so after OK the store must hold their
		// negations.
		boolean[] initial = { true, false, true, false, false };
		for (int i = 0; i < KEYS.length; i++) {
			store.setValue(ID + KEYS[i], initial[i]);
		}
		TestWorkbench.ui(() -> {
			PreferenceDialog dialog = open();
			Map<String, Button> boxes = buttons(dialog.getShell(), new HashMap<>());
			for (int i = 0; i < KEYS.length; i++) {
				assertEquals(initial[i], boxes.get(LABELS[i]).getSelection(), KEYS[i]);
				boxes.get(LABELS[i]).setSelection(!initial[i]);
			}
			// The dialog's default button is OK, which stores the page's values and closes the
			// dialog.
			press(dialog.getShell().getDefaultButton());
			return null;
		});
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(!initial[i], store.getBoolean(ID + KEYS[i]), KEYS[i]);
		}
		// The config takes the two margins only when ignore.seqnum is set. Here it was flipped to
		// true, so 7 and 72 come back; the second test expects -1 for both with it false.
		PreprocessorIntegrationConfig config = new PreprocessorIntegrationConfig(store, ID, 7, 72);
		assertFalse(config.runPreprocessorsOnSave);
		assertTrue(config.runPreprocessorsOnOpen);
		assertFalse(config.ignoreCase);
		assertTrue(config.ignoreWhiteSpace);
		assertEquals(7, config.ignoreLeft);
		assertEquals(72, config.ignoreRight);
	}

	@Test
	public void restoreDefaultsAndApplyStoreTheDefaults() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		for (String key : KEYS) {
			// Only the ignore.case key defaults to true, and every stored value is the opposite of
			// its default, so Restore Defaults must change all five boxes.
			store.setDefault(ID + key, key.endsWith("case"));
			store.setValue(ID + key, !key.endsWith("case"));
		}
		TestWorkbench.ui(() -> {
			PreferenceDialog dialog = open();
			Map<String, Button> boxes = buttons(dialog.getShell(), new HashMap<>());
			press(boxes.get(JFaceResources.getString("defaults")));
			// Restore Defaults resets only the widgets; Apply writes them to the store, and the
			// dialog is then closed without OK.
			press(boxes.get(JFaceResources.getString("apply")));
			dialog.close();
			return null;
		});
		PreprocessorIntegrationConfig config = new PreprocessorIntegrationConfig(store, ID, 7, 72);
		assertFalse(config.runPreprocessorsOnSave);
		assertFalse(config.runPreprocessorsOnOpen);
		assertTrue(config.ignoreCase);
		assertFalse(config.ignoreWhiteSpace);
		assertEquals(-1, config.ignoreLeft);
		assertEquals(-1, config.ignoreRight);
	}

	private static PreferenceDialog open() {
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("preproc", new TestPreprocessorIntegrationPreferencePage()));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		// Without this, open would block until the dialog closed and the test could not reach its
		// widgets.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Walks the widget tree depth-first and keys each button by its text; a later button with the
	 * same text replaces an earlier one.
	 */
	private static Map<String, Button> buttons(Composite parent, Map<String, Button> found) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button) {
				found.put(((Button) child).getText(), (Button) child);
			} else if (child instanceof Composite) {
				buttons((Composite) child, found);
			}
		}
		return found;
	}

	private static void press(Button button) {
		// Fires the selection listeners directly, as a click would, without focus or a real mouse
		// event.
		button.notifyListeners(SWT.Selection, new Event());
	}
}
