/*
 * Drives CustomOpenWithMenu.openEditor on the workbench UI thread to switch one file between the
 * LPEX editor and the default text editor. Each test expects the old editor to be replaced so that
 * one editor reference remains. The first test checks that the text selection carries across; the
 * second checks how an unsaved change is handled. The save prompt is modal, so each answer is
 * scheduled with a display timer before the call that opens it. That timer runs inside the
 * dialog's event loop, presses a button or closes the window, and records the prompt text in a
 * static field for the assertions that follow.
 */
package com.ibm.systemz.common.editor.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.TestWorkbench;

/** The Open With guard between the LPEX editor and another editor. */
public class CustomOpenWithMenuTest {

	/**
	 * Editor ids passed both to IDE.openEditor and to the editor registry's findEditor.
	 */
	private static final String LPEX = "com.ibm.lpex.BasicLpexEditor";
	private static final String TEXT = "org.eclipse.ui.DefaultTextEditor";
	/**
	 * Contents every test file is reset to, so a change saved by an earlier test does not reach
	 * the next one.
	 */
	private static final String SOURCE = "MOVE A TO B.\n";
	/**
	 * Set by press to the last non-empty label it passes while searching a dialog; it stays null
	 * until a dialog has been searched.
	 */
	private static String prompt;

	private static IFile file(String name) throws Exception {
		IProject project = TestWorkbench.openProject("openwith");
		IFile file = project.getFile(name);
		// Both tests share the project, and creating a file that already exists fails, so an
		// existing file is overwritten instead.
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(SOURCE.getBytes()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(SOURCE.getBytes()), true, null);
		}
		return file;
	}

	@Test
	public void switchingEditorsKeepsTheSelection() throws Exception {
		IFile file = file("keep.cbl");
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
			ITextEditor lpex = (ITextEditor) IDE.openEditor(page, file, LPEX);
			// Offset 5, length 1; the text editor opened next must report the same selection.
			lpex.selectAndReveal(5, 1);
			new CustomOpenWithMenu(page, file, lpex).openEditor(registry.findEditor(TEXT), false);
			ITextEditor text = (ITextEditor) page.getActiveEditor();
			assertEquals(TEXT, text.getSite().getId());
			// One reference means the LPEX editor was closed, not left open beside the new one.
			assertEquals(1, page.getEditorReferences().length);
			ITextSelection selection = (ITextSelection) text.getSelectionProvider().getSelection();
			assertEquals(5, selection.getOffset());
			assertEquals(1, selection.getLength());
			// A different range, 7 and 2, shows that the reverse switch carries the current
			// selection rather than the first one.
			text.selectAndReveal(7, 2);
			new CustomOpenWithMenu(page, file, text).openEditor(registry.findEditor(LPEX), false);
			lpex = (ITextEditor) page.getActiveEditor();
			assertEquals(LPEX, lpex.getSite().getId());
			assertEquals(1, page.getEditorReferences().length);
			selection = (ITextSelection) lpex.getSelectionProvider().getSelection();
			assertEquals(7, selection.getOffset());
			assertEquals(2, selection.getLength());
			// Closes without saving so the page is empty for the next test.
			page.closeAllEditors(false);
			return null;
		});
	}

	@Test
	public void dirtyEditorAsksToSaveFirst() throws Exception {
		IFile file = file("dirty.cbl");
		TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
			ITextEditor lpex = (ITextEditor) IDE.openEditor(page, file, LPEX);
			// Inserting X at offset 0 makes the editor dirty without touching the file.
			lpex.getDocumentProvider().getDocument(lpex.getEditorInput()).replace(0, 0, "X");
			// Scheduled before openEditor because the prompt is modal and openEditor does not
			// return until it is answered.
			answer(IDialogConstants.CANCEL_LABEL);
			new CustomOpenWithMenu(page, file, lpex).openEditor(registry.findEditor(TEXT), false);
			// Cancel keeps the LPEX editor active and its change unsaved.
			assertSame(lpex, page.getActiveEditor());
			assertTrue(lpex.isDirty());
			assertEquals("Switching to or from the LPEX Editor closes dirty.cbl, which has unsaved changes. Save them first?", prompt);

			// Closing the dialog window without pressing a button is expected to act like Cancel.
			answer(null);
			new CustomOpenWithMenu(page, file, lpex).openEditor(registry.findEditor(TEXT), false);
			assertSame(lpex, page.getActiveEditor());
			assertTrue(lpex.isDirty());

			// No switches editors without saving, so the text editor shows SOURCE without the X.
			answer(IDialogConstants.NO_LABEL);
			new CustomOpenWithMenu(page, file, lpex).openEditor(registry.findEditor(TEXT), false);
			ITextEditor text = (ITextEditor) page.getActiveEditor();
			assertEquals(TEXT, text.getSite().getId());
			assertEquals(SOURCE, text.getDocumentProvider().getDocument(text.getEditorInput()).get());

			text.getDocumentProvider().getDocument(text.getEditorInput()).replace(0, 0, "Y");
			// Yes saves the Y before switching, so the file afterwards starts with Y.
			answer(IDialogConstants.YES_LABEL);
			new CustomOpenWithMenu(page, file, text).openEditor(registry.findEditor(LPEX), false);
			assertEquals(LPEX, page.getActiveEditor().getSite().getId());
			assertEquals(1, page.getEditorReferences().length);
			assertEquals("Y" + SOURCE, new String(file.getContents().readAllBytes()));
			page.closeAllEditors(false);
			return null;
		});
	}

	/** Presses the button of the confirmation dialog once it is open; closes its window for no label. */
	private static void answer(String label) {
		// The current display belongs to the UI thread, since answer is only called inside
		// TestWorkbench.ui.
		Display display = Display.getCurrent();
		display.timerExec(50, () -> {
			for (Shell shell : display.getShells()) {
				// JFace windows store themselves as their shell's data, which is how the dialog's
				// shell is told apart from the workbench window.
				if (shell.getData() instanceof MessageDialog && label == null) {
					shell.close();
					return;
				} else if (shell.getData() instanceof MessageDialog && press(shell, label)) {
					return;
				}
			}
			// No message dialog is open yet, so the runnable schedules itself again and keeps
			// polling every 50 ms until one appears.
			answer(label);
		});
	}

	private static boolean press(Composite parent, String label) {
		for (Control child : parent.getChildren()) {
			// Labels passed before the matching button are recorded, and the last non-empty one is
			// left in prompt.
			if (child instanceof Label && !((Label) child).getText().isEmpty()) {
				prompt = ((Label) child).getText();
			} else if (child instanceof Button && label.equals(((Button) child).getText())) {
				// A Selection event runs the button's listeners as a click would, giving the
				// dialog that answer.
				child.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (child instanceof Composite && press((Composite) child, label)) {
				return true;
			}
		}
		return false;
	}
}
