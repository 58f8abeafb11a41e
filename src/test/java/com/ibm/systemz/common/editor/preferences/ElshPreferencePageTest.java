/*
 * Opens the ELSH preference page from the workbench's registered pages and checks its CICS and IM
 * groups. For each group it checks how the where-is-help combo enables and fills the host and port
 * fields, which host and port texts the page rejects, and what OK stores. It also checks which
 * help URL an ElshMapProvider then builds from the stored settings. The dialog lives in a static
 * field so the helpers can search its shell and the after-each step can close it. That step also
 * resets the ten ELSH keys and saves the store, so each test starts from the defaults.
 */
package com.ibm.systemz.common.editor.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import lpg.runtime.IToken;
import lpg.runtime.Token;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.TestWorkbench;
import com.ibm.systemz.common.editor.embedded.ElshMapProvider;

/** The ELSH preference page in the workbench's preference dialog. */
public class ElshPreferencePageTest {

	/**
	 * Set by open and read by button, ok and restoreDefaults; it holds only the most recently
	 * opened dialog.
	 */
	private static PreferenceDialog dialog;

	private static IPreferenceStore store() {
		return Activator.getDefault().getPreferenceStore();
	}

	private static ElshPreferencePage open() {
		dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.systemz.common.editor.preferences.ElshPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return (ElshPreferencePage) dialog.getSelectedPage();
	}

	private static Button button(Predicate<Control> test) {
		return (Button) TestWorkbench.find(dialog.getShell(), test);
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static Button ok() {
		// Matches the OK button by the button ID stored as its data, not by its label.
		return button(c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()));
	}

	private static void choose(Combo combo, String label) {
		// Combo.select sends no event, so the selection listeners are fired by hand to let the
		// page react to the choice.
		combo.select(combo.indexOf(label));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void assertError(ElshPreferencePage page, Text field, String text, String error) {
		field.setText(text);
		assertEquals(error, page.getErrorMessage(), text);
		// The page must be valid with OK enabled exactly when no error is expected; the entered
		// text also serves as the failure message.
		assertEquals(error == null, page.isValid() && ok().isEnabled(), text);
	}

	private static String helpUrl(String language) {
		ElshMapProvider provider = new ElshMapProvider();
		provider.setEmbeddedLanguage(language);
		provider.setMapPluginId(Activator.PLUGIN_ID);
		provider.setDocPluginId(Activator.PLUGIN_ID);
		provider.setMapPropertiesId("elshj3");
		// Only toString is overridden, giving LINK; every URL the tests expect ends in link.htm.
		IToken token = new Token() {
			@Override
			public String toString() {
				return "LINK";
			}
		};
		List<IToken> command = new ArrayList<IToken>(List.of(token));
		// The same token is both the whole command and the token asked about.
		return provider.getElshPage(command, token);
	}

	@AfterEach
	public void restoreDefaults() throws Exception {
		// The lambda returns a boolean: true when no dialog was opened, else the result of close.
		TestWorkbench.ui(() -> dialog == null || dialog.close());
		for (String key : new String[] { "CICS", "IM" }) {
			for (String name : new String[] { "ACCESS_METHOD", "LOCAL_HOST", "LOCAL_PORT", "INTRANET_HOST", "INTRANET_PORT" }) {
				store().setToDefault("ELSH_" + key + "_" + name);
			}
		}
		((IPersistentPreferenceStore) store()).save();
	}

	@Test
	public void storesWhereHelpIsReadAndRestoresDefaults() throws Exception {
		TestWorkbench.ui(() -> {
			ElshPreferencePage page = open();
			assertEquals(Messages.PreferencePage_CICS_IC_GROUP, page.cicsGroup.getText());
			assertEquals(Messages.PreferencePage_IM_IC_GROUP, page.imGroup.getText());
			assertEquals(Messages.PreferencePage_HOST_INSTALLED, page.cicsHostWhereCombo.getText());
			assertEquals(Messages.PreferencePage_HOST_INSTALLED, page.imHostWhereCombo.getText());
			assertFalse(page.cicsHostField.isEnabled() || page.cicsPortField.isEnabled());
			choose(page.cicsHostWhereCombo, Messages.PreferencePage_HOST_INTRANET);
			assertTrue(page.cicsHostField.isEnabled() && page.cicsPortField.isEnabled());
			// Choosing Intranet fills a port of 9999 but leaves the host empty, so the page
			// reports a missing host at once.
			assertEquals("9999", page.cicsPortField.getText());
			assertEquals(Messages.PreferencePage_NEED_VALID_HOST, page.getErrorMessage());
			assertError(page, page.cicsHostField, "127.0.0.1", null);
			assertError(page, page.cicsPortField, "", Messages.PreferencePage_NEED_VALID_PORT);
			assertError(page, page.cicsPortField, "8080", null);
			press(ok());
			return null;
		});
		assertEquals("Intranet", store().getString(ElshPreferenceConstants.P_CICS_ACCESS_METHOD));
		assertEquals("127.0.0.1", store().getString(ElshPreferenceConstants.P_CICS_INTRANET_HOST));
		assertEquals(8080, store().getInt(ElshPreferenceConstants.P_CICS_INTRANET_PORT));
		assertEquals("Installed", store().getString(ElshPreferenceConstants.P_IM_ACCESS_METHOD));
		// With CICS set to Intranet, the CICS URL goes through the configured host and port, while
		// SQL help keeps the installed path.
		assertEquals("http://127.0.0.1:8080/help/topic/doc.plugin/link.htm", helpUrl("CICS"));
		assertEquals("/doc.plugin/link.htm", helpUrl("SQL"));

		TestWorkbench.ui(() -> {
			ElshPreferencePage page = open();
			assertEquals(Messages.PreferencePage_HOST_INTRANET, page.cicsHostWhereCombo.getText());
			assertEquals("127.0.0.1", page.cicsHostField.getText());
			assertError(page, page.cicsHostField, "", Messages.PreferencePage_NEED_VALID_HOST);
			// Finds Restore Defaults by its JFace label; it resets the widgets, not the store, so
			// OK is pressed afterwards.
			press(button(c -> c instanceof Button && JFaceResources.getString("defaults").equals(((Button) c).getText())));
			assertEquals(Messages.PreferencePage_HOST_INSTALLED, page.cicsHostWhereCombo.getText());
			assertEquals("", page.cicsPortField.getText());
			assertFalse(page.cicsHostField.isEnabled() || page.cicsPortField.isEnabled());
			assertNull(page.getErrorMessage());
			assertTrue(ok().isEnabled());
			press(ok());
			return null;
		});
		assertEquals("Installed", store().getString(ElshPreferenceConstants.P_CICS_ACCESS_METHOD));
		assertEquals("/doc.plugin/link.htm", helpUrl("CICS"));
	}

	@Test
	public void rejectsBadHostsAndPortsInEitherGroup() throws Exception {
		TestWorkbench.ui(() -> {
			ElshPreferencePage page = open();
			assertArrayEquals(new String[] { Messages.PreferencePage_HOST_INSTALLED, Messages.PreferencePage_HOST_INTRANET,
					Messages.PreferencePage_HOST_INTERNET }, page.cicsHostWhereCombo.getItems()); // local help is Windows only
			choose(page.imHostWhereCombo, Messages.PreferencePage_HOST_INTRANET);
			// Text with a refused character is kept out whole: the host stays empty here, and
			// below the port keeps 8801 instead of taking 80a.
			page.imHostField.setText("help server");
			assertEquals("", page.imHostField.getText());
			// Rejected hosts have a leading hyphen, a trailing dot, a leading underscore, an empty
			// label between dots, a label ending in a hyphen, or a label starting with an
			// underscore.
			for (String host : new String[] { "-help", "help.", "_help", "a..b", "a-.b", "a._b" }) {
				assertError(page, page.imHostField, host, Messages.PreferencePage_NEED_VALID_HOST);
			}
			assertError(page, page.imHostField, "help-server.example_1", null);
			page.imPortField.setText("80a");
			assertEquals("8801", page.imPortField.getText());
			// Ports must lie in 1..65535; 99999999999 exceeds the int range and must still produce
			// the error rather than an exception.
			for (String port : new String[] { "0", "65536", "99999999999" }) {
				assertError(page, page.imPortField, port, Messages.PreferencePage_NEED_VALID_PORT);
			}
			assertError(page, page.imPortField, "65535", null);
			choose(page.cicsHostWhereCombo, Messages.PreferencePage_HOST_INTERNET);
			// Internet needs neither host nor port, so both fields are disabled.
			assertFalse(page.cicsHostField.isEnabled() || page.cicsPortField.isEnabled());
			press(ok());
			return null;
		});
		assertEquals("Internet", store().getString(ElshPreferenceConstants.P_CICS_ACCESS_METHOD));
		assertEquals("https://docs.example/help/link.htm", helpUrl("CICS"));
		// DLI help follows the IM group's Intranet host and port.
		assertEquals("http://help-server.example_1:65535/help/topic/doc.plugin/link.htm", helpUrl("DLI"));
	}

	@Test
	public void localHelpServerOnWindowsNeedsOnlyAPort() throws Exception {
		String os = System.getProperty("os.name");
		TestWorkbench.ui(() -> {
			// os.name is changed only while the page is built and is restored in the finally
			// block. The asserts expect the page to read it at creation, and later tests see the
			// real value.
			System.setProperty("os.name", "Windows 11");
			ElshPreferencePage page;
			try {
				page = open();
			} finally {
				System.setProperty("os.name", os);
			}
			assertArrayEquals(ElshPreferencePage.AccessMethod.helpHostOptionsUI, page.cicsHostWhereCombo.getItems());
			choose(page.cicsHostWhereCombo, Messages.PreferencePage_HOST_LOCAL);
			assertEquals("127.0.0.1", page.cicsHostField.getText());
			assertFalse(page.cicsHostField.isEnabled());
			assertError(page, page.cicsPortField, "", Messages.PreferencePage_NEED_VALID_PORT);
			assertError(page, page.cicsPortField, "9090", null);
			press(ok());
			return null;
		});
		assertEquals("Local", store().getString(ElshPreferenceConstants.P_CICS_ACCESS_METHOD));
		assertEquals("http://127.0.0.1:9090/help/topic/doc.plugin/link.htm", helpUrl("CICS"));
	}
}
