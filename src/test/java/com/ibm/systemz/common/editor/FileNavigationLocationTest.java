/*
 * Builds FileNavigationLocation objects from nodes of the test language and checks the file paths,
 * offset, length, line and column they record, and how they find and select an editor. statement
 * parses the text and returns a child of the root; a further getChildren picks a node inside it.
 */
package com.ibm.systemz.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.parse.RecordingMessageHandler;
import com.ibm.systemz.common.editor.testlang.TestAst;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** A navigation location from an AST node, and the jump to it. */
public class FileNavigationLocationTest {

	/**
	 * An existing file is not rewritten, so each name is always created with the same text.
	 */
	private static IFile file(String name, String text) throws Exception {
		IProject project = TestWorkbench.openProject("navigation");
		IFile file = project.getFile(name);
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		}
		return file;
	}

	/** The children of the statement of the parsed file. */
	private static TestAst statement(IFile file, String text, int index) {
		TestParseController controller = new TestParseController(null);
		// A null file gives the controller no path, which is how the last case gets a node outside
		// any file.
		controller.initialize(file == null ? null : file.getFullPath(), null, new RecordingMessageHandler());
		return ((TestAst) controller.parse(text, new NullProgressMonitor())).getChildren().get(index);
	}

	@Test
	public void locationOfANodeIsSelectedInItsEditor() throws Exception {
		String text = "A B.\n  C ( D E ).\n";
		IFile file = file("nav.tst", text);
		TestWorkbench.ui(() -> {
			// The second statement's second child is the bracketed group.
			FileNavigationLocation location = new FileNavigationLocation(statement(file, text, 1).getChildren().get(1));
			assertEquals("/navigation/nav.tst", location.fileFullPath);
			assertEquals("/navigation/nav.tst", location.compilationUnitFullPath);
			assertEquals(9, location.offset);
			assertEquals(7, location.length);
			assertEquals(2, location.lineNumber);
			assertEquals(5, location.streamColumn);
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			try {
				// The editor open on the node's file is found, and the jump selects exactly offset
				// 9 and length 7.
				assertSame(editor, location.findExistingEditor());
				location.jumpToFileNavigationLocation(editor, true);
				ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
				assertEquals(9, selection.getOffset());
				assertEquals(7, selection.getLength());
			} finally {
				page.closeAllEditors(false);
			}
			return null;
		});
	}

	@Test
	public void nodeInACopybookOrWithoutAFileIsLocatedThere() throws Exception {
		// The node at offset 2, length 1 of the copybook text "X Y." is Y; its location names the
		// copybook as its file and copy.tst as its compilation unit.
		IFile book = file("NAVBOOK.cpy", "X Y.");
		String text = "COPY NAVBOOK.\nA.\n";
		IFile file = file("copy.tst", text);
		TestWorkbench.ui(() -> {
			FileNavigationLocation location = new FileNavigationLocation(statement(file, text, 0).getChildren().get(1));
			assertEquals("/navigation/NAVBOOK.cpy", location.fileFullPath);
			assertEquals("/navigation/copy.tst", location.compilationUnitFullPath);
			assertEquals(2, location.offset);
			assertEquals(1, location.length);
			assertEquals(1, location.lineNumber);
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
			// An editor on the including file does not count; only one open on the copybook is
			// found.
			assertNull(location.findExistingEditor());
			assertSame(IDE.openEditor(page, book, "com.ibm.lpex.BasicLpexEditor"), location.findExistingEditor());
			page.closeAllEditors(false);

			// Without a file the offsets still come from the text, the node is not a preprocessor
			// expansion, and no editor is found.
			location = new FileNavigationLocation(statement(null, "A B.", 0).getChildren().get(1));
			assertFalse(location.isPreprocessorExpansion);
			assertEquals(2, location.offset);
			assertEquals(1, location.length);
			assertNull(location.findExistingEditor());
			return null;
		});
	}
}
