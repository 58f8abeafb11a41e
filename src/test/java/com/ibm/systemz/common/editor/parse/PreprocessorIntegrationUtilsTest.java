/*
 * Exercises PreprocessorIntegrationUtils in a running workbench. Each test opens a fresh file in
 * an editor and parses it with a TestParseController. It then runs one of four sources through the
 * utilities: a TestPreprocessor, its transformations, a chosen other file, or the system
 * preprocessor. Afterwards it checks the file's markers, the stored line-replacement map,
 * persistent properties and what the lexer sees. The fields editor, file and pc are set by open
 * and read by every helper, so open comes first in each test; dialogs the utilities raise are
 * answered by answer, which has to be scheduled before the call that opens them.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.LineRange;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.IEditorConstants;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.TestWorkbench;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;
import com.ibm.systemz.common.editor.testlang.TestIncludeHandler;
import com.ibm.systemz.common.editor.testlang.TestLexer;
import com.ibm.systemz.common.editor.testlang.TestParseController;
import com.ibm.systemz.common.editor.testlang.TestPrsStream;

/** Preprocessor output and transformations become markers, a replacement map and parser input. */
public class PreprocessorIntegrationUtilsTest implements IEditorConstants {

	/**
	 * Marker type looked up by markers; findMarkers is called without subtypes, so only markers of
	 * exactly this type are counted.
	 */
	private static final String MARKER = "com.ibm.systemz.common.editor.jface.editor.preprocessormarker";
	/**
	 * State of the current test, replaced each time open runs; markers, document and the utility
	 * calls all work on these values.
	 */
	private ITextEditor editor;
	private IFile file;
	private TestParseController pc;

	/**
	 * Closing without saving drops unsaved edits such as the "ZZ " inserted by the extension test,
	 * so no dirty editor is left on a file that the next open deletes and recreates.
	 */
	@AfterEach
	public void close() throws Exception {
		TestWorkbench.ui(() -> page().closeAllEditors(false));
	}

	@Test
	public void preprocessorOutputBecomesMarkersMapPropertiesAndParserInput() throws Exception {
		TestWorkbench.ui(() -> {
			open("expand.tst", "HELLO WORLD.\nEXPAND ITEMS.\nBYE.");
			// The output drops "EXPAND ITEMS." and puts two lines in its place; every other line
			// matches the source.
			TestPreprocessor preprocessor = new TestPreprocessor("HELLO WORLD.\nX1 Y1.\nX2 Y2.\nBYE.", null, null);
			assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc, preprocessor, config(true, true, false)));
			assertEquals("1:13-26", markers());
			// The map is keyed by source line, and its value is the output text that replaces that
			// line, with the lines joined by a newline.
			assertEquals(Map.of(1, "X1 Y1.\nX2 Y2."), PreprocessorIntegrationUtils.loadMarkerReplaceMap(file));
			// The output file that TestPreprocessor wrote beside the source is recorded by its
			// full workspace path.
			assertEquals("/preproc/expand.tst.out", file.getPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH));
			// The replacement map is saved as a file under the plug-in's state location in a
			// preproc folder, at the relative path kept in the replacements property.
			assertTrue(Activator.getDefault().getStateLocation().append("preproc")
					.append(file.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH)).toFile().isFile());
			// The listener snapshots the lex stream's preprocessor statements at each lexer event,
			// so the first entry shows what was known when lexing began.
			List<String> seen = new ArrayList<>();
			((SectionedLexer) pc.getLexer()).addEventListener((type, info) -> seen.add(type + " " + locations(
					((SectionedLpgLexStream<?>) pc.getLexer().getILexStream()).getPreprocessorStatements())));
			// Parsing with null text works on the current content; the test expects an incremental
			// lex whose only statement is the marked region, offset 13 and length 13, carrying the
			// output text.
			pc.parse(null, new NullProgressMonitor());
			assertEquals("INCREMENTAL_LEXNIG_STARTED 13+13=X1 Y1.\nX2 Y2.", seen.get(0));
			return null;
		});
	}

	@Test
	public void ignoredCaseSpaceAndSequenceNumbersAreNoDifference() throws Exception {
		TestWorkbench.ui(() -> {
			open("compare.tst", "000010 hello.\nSAME.\n000030 A  B.\nSAME.\n000050 C.   X01\nSAME.\n000070 E.");
			TestPreprocessor preprocessor = new TestPreprocessor(
					"000010 HELLO.\nSAME.\n000030 A B.\nSAME.\n999999 C.   Y99\nSAME.\n000070 F.", null, null);
			String[] expected = { "6", "2,4,6", "0,4,6", "0,2,6", "0,2,4,6" };
			boolean[][] settings = { { true, true, true }, { true, false, false }, { false, true, false },
					{ false, false, true }, { false, false, false } };
			for (int i = 0; i < settings.length; i++) {
				PreprocessorIntegrationConfig config = config(settings[i][0], settings[i][1], settings[i][2]);
				assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc, preprocessor,
						new NullProgressMonitor(), config));
				// The pattern strips ":start-end" from each entry so only line numbers are
				// compared, and the sorted map keys must name the same lines as the markers.
				assertEquals(expected[i], markers().replaceAll(":[0-9-]*", ""), "run " + i);
				assertEquals(expected[i], String.join(",", new TreeMap<Object, Object>(
						PreprocessorIntegrationUtils.loadMarkerReplaceMap(file)).keySet().stream().map(String::valueOf)
						.toList()), "run " + i);
			}
			return null;
		});
	}

	@Test
	public void extensionTransformationsLocationsTokensAndClearing() throws Exception {
		TestWorkbench.ui(() -> {
			open("extension.tst", "A.\nOLD STUFF.\nB.");
			TestPreprocessor extension = new TestPreprocessor(null, null, Map.of(new LineRange(1, 1), "NEW STUFF."));
			assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc, extension, config(true, true, false)));
			// "A.\n" takes 3 characters and "OLD STUFF." 10, hence 3 to 13.
			assertEquals("1:3-13", markers());
			// Transformations give no output file, so no output path is stored, yet the file still
			// counts as mapped.
			assertNull(file.getPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH));
			assertTrue(PreprocessorIntegrationUtils.hasBeenMappedToPreprocessorOutputFileBefore(file));
			// Three characters are inserted without saving: the locations at last save keep offset
			// 3, while those including unsaved changes move to 6.
			document().replace(0, 0, "ZZ ");
			assertEquals("3+10=NEW STUFF.", locations(PreprocessorIntegrationUtils.getPreprocessorStatementLocationsAtLastSave(file)));
			assertEquals("6+10=NEW STUFF.", locations(PreprocessorIntegrationUtils.getPreprocessorStatementLocationsPlusUnsavedChanges(file)));

			// Token 1 comes from the main parse stream, and such a token is neither in a
			// preprocessor stream nor inside an adjunct.
			IToken token = pc.getParser().getIPrsStream().getTokenAt(1);
			assertFalse(PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(token));
			assertNull(PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(token));
			// A child of the main stream and a grandchild of that child are lexed here.
			// Registering the grandchild against token in the lex stream's adjunct map makes its
			// tokens count as preprocessor tokens whose containing adjunct is token.
			TestPrsStream child = lex("NEW STUFF.", (SectionedPrsStream) token.getIPrsStream());
			TestPrsStream grandChild = lex("NEW.", child);
			((SectionedLpgLexStream<?>) pc.getLexer().getILexStream()).getPreprocessorAdjunctMap().put(grandChild, token);
			IToken expanded = grandChild.getTokenAt(1);
			assertTrue(PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(expanded));
			assertSame(token, PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(expanded));

			// Clearing removes the markers, the replacements path, the saved map and the mapped
			// flag together.
			PreprocessorIntegrationUtils.clearPreprocessorMarkers(editor, pc);
			assertEquals("", markers());
			assertNull(file.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH));
			assertNull(PreprocessorIntegrationUtils.loadMarkerReplaceMap(file));
			assertFalse(PreprocessorIntegrationUtils.hasBeenMappedToPreprocessorOutputFileBefore(file));
			return null;
		});
	}

	@Test
	public void synchWithOtherFileChosenInItsDialog() throws Exception {
		TestWorkbench.ui(() -> {
			open("other.tst", "A.\nB.");
			IFile other = file.getParent().getFile(new Path("other.lst"));
			// The other file is created only when missing, so a copy already in the project keeps
			// its earlier content.
			if (!other.exists()) {
				other.create(new ByteArrayInputStream("A.\nB1.\nB2.".getBytes()), true, null);
			}
			// other.lst is recorded as the output path before synching, and the expected map below
			// shows that OK in the dialog takes that file.
			file.setPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH, other.getFullPath().toString());
			IDE.registerAdapters(); // as the IDE application does: the dialog's tree shows resources through them
			// Closing the selection dialog without OK cancels: synch returns false and sets no
			// markers.
			answer(Messages.PREPROCESSOR_SELECT_OTHER_TITLE, false, new ArrayList<>());
			assertFalse(PreprocessorIntegrationUtils.synchWithOtherFile(editor, pc, config(true, true, false)));
			assertEquals("", markers());
			answer(Messages.PREPROCESSOR_SELECT_OTHER_TITLE, true, new ArrayList<>());
			assertTrue(PreprocessorIntegrationUtils.synchWithOtherFile(editor, pc, config(true, true, false)));
			assertEquals("1:3-5", markers());
			assertEquals(Map.of(1, "B1.\nB2."), PreprocessorIntegrationUtils.loadMarkerReplaceMap(file));
			return null;
		});
	}

	@Test
	public void returnCodeAboveFourOpensTheErrorDialog() throws Exception {
		TestWorkbench.ui(() -> {
			open("rc.tst", "A.");
			List<String> shown = new ArrayList<>();
			// The dialog's label texts are collected into shown before it is closed with OK.
			answer(Messages.Preprocessor_Error_Title, true, shown);
			assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc,
					new TestPreprocessor("A.", new String[] { "E1 bad\nE2 worse", "", "8" }, null), config(true, true, false)));
			assertTrue(shown.toString().contains("return code 8"), shown.toString());
			shown.clear();
			// For "4" no dialog is expected: the answer scheduled here finds none, and shown stays
			// empty through the runs below.
			answer(Messages.Preprocessor_Error_Title, true, shown);
			assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc,
					new TestPreprocessor("A.", new String[] { "W1 odd", "", "4" }, null), new NullProgressMonitor(), config(true, true, false)));
			// The factory gives the platform's own preprocessor class, checked by name; run on
			// rc.tst it records the .expanded file as output and raises no marker and no dialog.
			IPreprocessor systemz = PreprocessorIntegrationUtils.createSystemzPreprocessor();
			assertEquals("com.ibm.systemz.common.jface.systemz.mvs.SystemzPreprocessor", systemz.getClass().getName());
			assertTrue(PreprocessorIntegrationUtils.runPreprocessorsAndSynch(editor, pc, systemz,
					new NullProgressMonitor(), config(true, true, false)));
			assertEquals("/preproc/rc.tst.expanded", file.getPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH));
			assertEquals("", markers());
			assertEquals(List.of(), shown);
			return null;
		});
	}

	/**
	 * Any file left from an earlier run is deleted first, so its content is exactly text. The
	 * controller then gets the file path, the project, a RecordingMessageHandler, the file as
	 * parse resource and the editor's annotation model. A first parse of text gives it the lexer,
	 * lex stream and parse stream that the tests read later.
	 */
	private void open(String name, String text) throws Exception {
		IProject project = TestWorkbench.openProject("preproc");
		file = project.getFile(name);
		if (file.exists()) {
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		editor = (ITextEditor) IDE.openEditor(page(), file, "com.ibm.lpex.BasicLpexEditor");
		pc = new TestParseController(null);
		pc.initialize(file.getFullPath(), project, new RecordingMessageHandler());
		pc.setParseResource(file);
		pc.setAnnotationModel(editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput()));
		pc.parse(text, new NullProgressMonitor());
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private IDocument document() {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	/**
	 * Builds a config over a fresh in-memory PreferenceStore. ignoreLeft and ignoreRight are set
	 * to 6 and 12 only when sequence numbers are to be ignored, which the compare test expects to
	 * hide differences in columns 0 to 5 and from 12 on; otherwise they keep what the constructor
	 * gives.
	 */
	private static PreprocessorIntegrationConfig config(boolean ignoreCase, boolean ignoreSpace, boolean ignoreSeqnum) {
		PreprocessorIntegrationConfig config = new PreprocessorIntegrationConfig(new PreferenceStore(), "t", 6, 12);
		config.ignoreCase = ignoreCase;
		config.ignoreWhiteSpace = ignoreSpace;
		if (ignoreSeqnum) {
			config.ignoreLeft = 6;
			config.ignoreRight = 12;
		}
		return config;
	}

	/**
	 * Entries are keyed by the marker's line, so the result is sorted by line and a second marker
	 * on the same line would replace the first; missing attributes show as -1, and no markers give
	 * an empty string.
	 */
	private String markers() throws Exception {
		TreeMap<Integer, String> lines = new TreeMap<>();
		for (IMarker marker : file.findMarkers(MARKER, false, 0)) {
			lines.put(marker.getAttribute(IMarker.LINE_NUMBER, -1), marker.getAttribute(IMarker.LINE_NUMBER, -1) + ":"
					+ marker.getAttribute(IMarker.CHAR_START, -1) + "-" + marker.getAttribute(IMarker.CHAR_END, -1));
		}
		return String.join(",", lines.values());
	}

	/**
	 * Regions appear in the map's key order, each written as offset+length=text, for example
	 * 3+10=NEW STUFF.
	 */
	private static String locations(TreeMap<IRegion, String> statements) {
		StringJoiner joiner = new StringJoiner(",");
		statements.forEach((region, text) -> joiner.add(region.getOffset() + "+" + region.getLength() + "=" + text));
		return joiner.toString();
	}

	/**
	 * Lexes text with its own TestLexer, no include members and no file name, then sets parent as
	 * the new stream's parent so it joins that stream's section tree.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static TestPrsStream lex(String text, SectionedPrsStream parent) {
		TestLexer lexer = new TestLexer(new TestIncludeHandler(null));
		lexer.reset(text.toCharArray(), null);
		TestPrsStream stream = new TestPrsStream(lexer);
		lexer.lexer(new PMMonitor(null), stream);
		stream.setParent(parent);
		return stream;
	}

	/** Closes the dialog with the title that opens within 5 s, by OK or else its close box, noting its texts. */
	private static void answer(String title, boolean ok, List<String> shown) {
		// The runnable later runs on this display. SWT timers fire only while an event loop
		// dispatches, such as the modal loop of the dialog being waited for, which is why answer
		// is called before the code that opens the dialog.
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			private int polls;

			public void run() {
				for (Shell shell : display.getShells()) {
					// Only a visible shell with exactly this title is answered, and its texts are
					// taken before OK or close makes it go away.
					if (title.equals(shell.getText()) && shell.isVisible()) {
						texts(shell, shown);
						if (ok) {
							// OK is pressed by firing Selection at the shell's default button,
							// which the dialog must have.
							shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						} else {
							shell.close();
						}
						return;
					}
				}
				// Not found yet: poll again in 100 ms, giving up silently after 50 tries.
				if (++polls < 50) {
					display.timerExec(100, this);
				}
			}
		});
	}

	/**
	 * Walks the widget tree depth-first, taking the text of each Label and descending into every
	 * other Composite; all other controls are skipped.
	 */
	private static void texts(Composite parent, List<String> shown) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				shown.add(((Label) child).getText());
			} else if (child instanceof Composite) {
				texts((Composite) child, shown);
			}
		}
	}
}
