/*
 * Exercises the common template completion processor through LanguageTemplates. On an LPEX viewer
 * it checks which templates a typed prefix proposes, in both the JFace and LPEX proposal forms. It
 * also checks what applying one inserts, with indentation shaped by the prefix column,
 * sequence-number columns and a line selection. A last case inserts through the templates page
 * into a plain text editor. Each viewer sits on its own shell, which is disposed in finally.
 */
package com.ibm.systemz.common.editor.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.junit.jupiter.api.Test;

import com.ibm.lpex.alef.LpexTextViewer;
import com.ibm.systemz.common.editor.TestWorkbench;

/** Code templates. */
public class CommonTemplateCompletionProcessorTest {

	@Test
	public void prefixGivesTemplatesAndApplyInsertsIndentedText() throws Exception {
		TestWorkbench.ui(() -> {
			Shell shell = new Shell();
			try {
				LpexTextViewer viewer = LanguageTemplates.viewer(shell, "       IF A\n       lo");
				int offset = viewer.getDocument().getLength();
				// The prefix lo matches only loop: list does not start with lo, and lost belongs
				// to another context.
				ICompletionProposal[] proposals = LanguageTemplates.proposals(viewer, offset);
				assertEquals(1, proposals.length);
				assertEquals("loop - Loop", proposals[0].getDisplayString());
				com.ibm.lpex.alef.contentassist.ICompletionProposal[] lpex = LanguageTemplates.lpexProposals(viewer, offset);
				assertEquals(1, lpex.length);
				assertEquals("loop - Loop", lpex[0].getDisplayString());
				lpex[0].apply(viewer);
				// Continuation lines keep the prefix's column 7 plus the template's own indent of
				// 2, so the cursor line holds 9 spaces.
				String expected = "       IF A\n       PERFORM UNTIL cond\n         \n       END-PERFORM";
				assertEquals(expected, viewer.getDocument().get());
				// indexOf finds the newline before that line; +1 reaches the line's start and 9
				// more pass its spaces, which is where ${cursor} leaves the caret.
				assertEquals(expected.indexOf("\n         \n") + 10, viewer.getSelectedRange().x);
			} finally {
				shell.dispose();
			}
			return null;
		});
	}

	@Test
	public void onlyValidTemplatesOfTheContextMatchSortedByName() throws Exception {
		TestWorkbench.ui(() -> {
			Shell shell = new Shell();
			try {
				LpexTextViewer viewer = LanguageTemplates.viewer(shell, "       l");
				ICompletionProposal[] proposals = LanguageTemplates.proposals(viewer, 8);
				com.ibm.lpex.alef.contentassist.ICompletionProposal[] lpex = LanguageTemplates.lpexProposals(viewer, 8);
				// From the prefix l, lost is left out for its context and lbad for its unfinished
				// pattern; list sorts before loop.
				assertEquals(2, proposals.length);
				assertEquals(2, lpex.length);
				for (int i = 0; i < 2; i++) {
					assertEquals(i == 0 ? "list - List" : "loop - Loop", proposals[i].getDisplayString());
					assertEquals(proposals[i].getDisplayString(), lpex[i].getDisplayString());
				}
			} finally {
				shell.dispose();
			}
			return null;
		});
	}

	@Test
	public void sequenceNumbersAndSelectionShapeTheIndent() throws Exception {
		TestWorkbench.ui(() -> {
			Shell shell = new Shell();
			try {
				LpexTextViewer viewer = LanguageTemplates.viewer(shell, "       lo");
				viewer.getLpexView().doCommand("set maintainSequenceNumbers on");
				viewer.getLpexView().doCommand("set sequenceNumbers 1 6");
				LanguageTemplates.lpexProposals(viewer, 9)[0].apply(viewer);
				// With sequence numbers in columns 1 to 6, the continuation indents lose six
				// spaces: 9 becomes 3 on the cursor line, and 7 becomes 1 before END-PERFORM.
				assertEquals("       PERFORM UNTIL cond\n   \n END-PERFORM", viewer.getDocument().get());

				viewer = LanguageTemplates.viewer(shell, "       MOVE A\n       MOVE B\n");
				// Selects both MOVE lines from offset 7 to 27 (6 + 1 + 7 + 6 = 20 characters);
				// with this selection only the line_selection template is offered.
				viewer.setSelectedRange(7, 20);
				com.ibm.lpex.alef.contentassist.ICompletionProposal[] lpex = LanguageTemplates.lpexProposals(viewer, 27);
				assertEquals(1, lpex.length);
				lpex[0].apply(viewer);
				assertEquals("       IF cond\n          MOVE A\n          MOVE B\n       END-IF\n", viewer.getDocument().get());
			} finally {
				shell.dispose();
			}
			return null;
		});
	}

	@Test
	public void templatesPageInsertsIntoTextEditor() throws Exception {
		IProject project = TestWorkbench.openProject("templates");
		IFile file = project.getFile("page.txt");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream("   X\n".getBytes()), true, null);
		}
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			AbstractDecoratedTextEditor editor = (AbstractDecoratedTextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
			try {
				ISourceViewer viewer = (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
				CommonTemplatesPage templates = LanguageTemplates.page(editor, viewer);
				// The caret sits at column 3 after the leading spaces, so the template is indented
				// by 3 and X follows the inserted END-PERFORM.
				editor.selectAndReveal(3, 0);
				IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
				templates.insertTemplate(LanguageTemplates.TEMPLATES[0], document);
				assertEquals("   PERFORM UNTIL cond\n     \n   END-PERFORMX\n", document.get());
			} finally {
				page.closeEditor(editor, false);
			}
			return null;
		});
	}
}
