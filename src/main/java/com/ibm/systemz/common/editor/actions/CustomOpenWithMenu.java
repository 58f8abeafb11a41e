/*
 * An Open With menu that, when the chosen editor or the current editor's site id is one of the
 * listed editor ids, closes the current text editor before reopening its input, and otherwise
 * leaves the standard menu's behaviour unchanged. If that editor has unsaved changes, the user is
 * first asked whether to save. Yes runs the editor's save action, No closes it without saving, and
 * Cancel or dismissal stops the whole operation. The text selection is read before closing and
 * reapplied afterwards when the newly active editor is a text editor.
 */
package com.ibm.systemz.common.editor.actions;

import com.ibm.systemz.common.editor.Messages;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;

/**
 * Before opening the file in the preferred editor, this
 * method is invoked and a prompt is displayed to the user to 
 * save the file before opening it in the preferred editor 
 */
@SuppressWarnings("restriction")
public class CustomOpenWithMenu extends OpenWithMenu {
	public static final String copyright = 
		"Licensed Materials - Property of Example Corp 5724T07 (C) Copyright Example Corp. 2010 All Rights Reserved. " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule " +
		"Contract with Example Corp." ;


	/**
	 * Ids compared against both the target descriptor and the current editor's site id.
	 */
	public static final String[] LPEX_EDITORS = {
			"com.ibm.lpex.BasicLpexEditor",
			"com.ibm.etools.systems.editor",
			"com.ibm.ftt.lpex.systemz.SystemzLpex"}; //$NON-NLS-1$

	private ITextEditor editor;
	/**
	 * Kept for the registry lookup, dialog shell, closing and finding the newly active editor.
	 */
	IWorkbenchPage page;


	public CustomOpenWithMenu(IWorkbenchPage page,IAdaptable file, ITextEditor editor) {
		super(page, file);
		this.editor = editor;
		this.page=page;
	}
	protected void openEditor(IEditorDescriptor editorDescriptor, boolean openUsingDescriptor){
		String editorFound = null;
		for (String id : LPEX_EDITORS){
			 // A match on either side triggers close-and-reopen, so switching to or away from one
			 // of these editors behaves the same; the first matching id is remembered for the
			 // prompt label.
			 if (editorDescriptor.getId().equals(id)||(editor.getSite().getId().equals(id))){
				 editorFound = id;
				 break;
			 }
		}
		if (editorFound != null) {
			if (editor.isDirty()){
				IEditorRegistry registry = page.getWorkbenchWindow().getWorkbench().getEditorRegistry();
				IEditorDescriptor desc1 = registry.findEditor(editorFound);
				MessageDialog dlg = new MessageDialog(page.getActivePart().getSite().getShell(), Messages.OPEN_WITH_CONFIRMATION_TITLE, null,
				NLS.bind(Messages.OPEN_WITH_CONFIRMATION, new String[] { desc1.getLabel(), editor.getEditorInput().getName() }),
						MessageDialog.QUESTION_WITH_CANCEL, new String[] { IDialogConstants.YES_LABEL, 
				IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);

				String saveString = ITextEditorActionConstants.SAVE; 
				// open returns the pressed button's index (0 Yes, 1 No, 2 Cancel) or SWT.DEFAULT
				// when dismissed; No falls through and the unsaved changes are dropped by the
				// close below.
				switch (dlg.open()) {
				case 0: { // Yes
					IAction action = editor.getAction(saveString);
					action.run();
					break;
				}
				case 2: // Cancel
				case SWT.DEFAULT: // closed with Escape or the window's close button
					return;
				}
			}
			// Read before closing, since the selection provider belongs to the editor being
			// closed.
			ISelection selection = editor.getSelectionProvider().getSelection();
			// false suppresses the workbench's own save prompt, which the dialog above replaces.
			page.closeEditor(editor, false);
			super.openEditor(editorDescriptor, openUsingDescriptor);	
			if (selection instanceof ITextSelection) {
				// Relies on the editor just opened by the superclass being the active one.
				IEditorPart newPart = page.getActiveEditor();
				if (newPart instanceof ITextEditor) {
					((ITextEditor) newPart).selectAndReveal(((ITextSelection) selection).getOffset(), ((ITextSelection) selection).getLength());
				}
			}
		}else{
			super.openEditor(editorDescriptor, openUsingDescriptor);
		}

	}
}
