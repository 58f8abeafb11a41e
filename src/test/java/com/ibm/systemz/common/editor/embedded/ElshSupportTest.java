/*
 * Asks ElshSupport for the help page of the word at an offset, either from a parsed test-language
 * controller or from an LPEX view with the cursor placed there. The tests check the page chosen,
 * how the access-method preferences turn it into a URL, and the text selection a contributor reads
 * from the view. The LPEX tests run on the workbench UI thread and close their editor unsaved, and
 * the preference test restores every key it sets.
 */
package com.ibm.systemz.common.editor.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.TestWorkbench;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** ELSH help page for the cursor in an EXEC block; the fragment's contributor and map provider that cannot be created or are of another class are skipped. */
public class ElshSupportTest {

	/**
	 * Three EXEC blocks follow a plain line: a CICS SEND with MAP and MAPSET, a CICS RETURN, and
	 * an SQL SELECT.
	 */
	static final String TEXT = "A.\nEXEC CICS SEND MAP('M1') MAPSET('S1') END-EXEC.\nEXEC CICS RETURN END-EXEC.\nEXEC SQL SELECT X END-EXEC.\n";

	@Test
	public void helpPageFromTheMapForParseControllerAndLpexView() throws Exception {
		assertEquals("/cics.doc/sendmap.htm", page("zOS", "MAP"));
		IProject project = TestWorkbench.openProject("elsh");
		IFile file = project.getFile("prog.tst");
		// Both LPEX tests share this file and create it only when it is missing.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(TEXT.getBytes()), true, null);
		}
		assertEquals("/cics.doc/sendmap.htm", TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			LpexTextEditor editor = (LpexTextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			try {
				// The sample parser is constructed on the view before the lookup, and the page
				// from the view is expected to match the one from the parse controller.
				new SampleLpexParser(editor.getLpexView());
				// One character into MAP, so the cursor lies inside the word.
				editor.selectAndReveal(TEXT.indexOf("MAP") + 1, 0);
				return ElshSupport.getHelpPage("zOS", "TESTLANG", editor.getLpexView());
			} finally {
				page.closeEditor(editor, false);
			}
		}));
	}

	@Test
	public void selectionOfAnEmptyLineAndOfABlockEndingLeftOfItsStartOnALaterLine() throws Exception {
		IProject project = TestWorkbench.openProject("elsh");
		IFile file = project.getFile("prog.tst");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(TEXT.getBytes()), true, null);
		}
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			LpexTextEditor editor = (LpexTextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			try {
				SampleElshContributor contributor = new SampleElshContributor();
				// TEXT ends with a newline, so its length is the offset of an empty last line,
				// whose selection text is expected to be empty.
				editor.selectAndReveal(TEXT.length(), 0);
				assertEquals("", contributor.getTextSelection(editor.getLpexView(), null).getText());
				// The selection ends at RETURN on the next line, column 10, which lies left of MAP
				// at column 15; the expected result keeps MAP as the start but only the rest of
				// MAP's line.
				editor.selectAndReveal(TEXT.indexOf("MAP"), TEXT.indexOf("RETURN") - TEXT.indexOf("MAP"));
				ITextSelection selection = contributor.getTextSelection(editor.getLpexView(), null);
				assertEquals(TEXT.indexOf("MAP"), selection.getOffset());
				assertEquals("MAP('M1') MAPSET('S1') END-EXEC.", selection.getText());
				return null;
			} finally {
				page.closeEditor(editor, false);
			}
		});
	}

	@Test
	public void accessMethodsFallbackAndProviderChoice() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		try {
			// Local and Intranet produce help-server URLs, the second built from the host and port
			// preferences.
			store.setValue("ELSH_CICS_ACCESS_METHOD", "Local");
			assertEquals("http://127.0.0.1:9999/help/topic/cics.doc/sendmap.htm", page("zOS", "SEND"));
			store.setValue("ELSH_CICS_ACCESS_METHOD", "Intranet");
			store.setValue("ELSH_CICS_INTRANET_HOST", "helpserver");
			store.setValue("ELSH_CICS_INTRANET_PORT", 8080);
			assertEquals("http://helpserver:8080/help/topic/cics.doc/sendmap.htm", page("zOS", "MAPSET"));
			store.setValue("ELSH_CICS_ACCESS_METHOD", "Internet");
			assertEquals("http://help.example/cics/sendmap.htm", page("zOS", "MAP"));
			store.setValue("ELSH_IM_ACCESS_METHOD", "Intranet");
			store.setValue("ELSH_IM_INTRANET_HOST", "imhost");
			// SELECT lies in the SQL block and follows the IM preferences; with no port set, the
			// expected URL carries 8801.
			assertEquals("http://imhost:8801/help/topic/other.doc/other.htm", page("zOS", "SELECT"));
		} finally {
			// Resets every key set above, even when an assertion fails, so later tests see the
			// defaults.
			for (String key : new String[] { "CICS_ACCESS_METHOD", "CICS_INTRANET_HOST", "CICS_INTRANET_PORT",
					"IM_ACCESS_METHOD", "IM_INTRANET_HOST" }) {
				store.setToDefault("ELSH_" + key);
			}
		}
		// With defaults, RETURN gets the CICS default page and platform * gets the other page. A
		// word outside any EXEC block gets none, and so does an unregistered language id.
		assertEquals("/cics.doc/default.htm", page("zOS", "RETURN"));
		assertEquals("/other.doc/other.htm", page("*", "MAP"));
		assertNull(page("zOS", "A."));
		assertNull(ElshSupport.getHelpPage("zOS", "NOLANG", EmbeddedLocationScannerTest.parse(TEXT), TEXT.indexOf("MAP")));
	}

	private static String page(String platform, String word) {
		// Parses TEXT afresh for each lookup and uses the offset of the word's first occurrence.
		TestParseController controller = EmbeddedLocationScannerTest.parse(TEXT);
		return ElshSupport.getHelpPage(platform, "TESTLANG", controller, TEXT.indexOf(word));
	}
}
