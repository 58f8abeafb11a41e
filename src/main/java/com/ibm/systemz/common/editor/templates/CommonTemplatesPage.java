/*
 * Provides a templates page tied to one editor and its source viewer, which inserts a chosen
 * template at the current selection as one compound change; the editor and viewer are kept until
 * dispose clears them.
 */
package com.ibm.systemz.common.editor.templates;

import com.ibm.systemz.common.editor.Tracer;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;
import org.eclipse.ui.texteditor.templates.AbstractTemplatesPage;

public abstract class CommonTemplatesPage extends AbstractTemplatesPage {
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	AbstractDecoratedTextEditor editor;
	ISourceViewer viewer;
	
	protected CommonTemplatesPage(AbstractDecoratedTextEditor editor, ISourceViewer viewer) {
		super(editor, viewer);
		this.editor = editor;
		this.viewer = viewer;
	}
	
	/**
	 * Inserts the text of the template into the current document
	 * at the current selection.
	 */
	@Override
	protected void insertTemplate(Template template, IDocument document) {
		// Stops before building anything if the editor input cannot be modified.
		if (!this.editor.validateEditorInputState())
		return;
		
		// The selection's offset and length set both the context and the replaced region, so any
		// selected text is overwritten by the template.
		ITextSelection selection = (ITextSelection) this.viewer.getSelectionProvider().getSelection();
			
		if (!this.isValidTemplate(document, template, selection.getOffset(), selection.getLength()))
			return;

		TemplateContextType type = getContextTypeRegistry().getContextType(template.getContextTypeId());
		DocumentTemplateContext context = new DocumentTemplateContext(type, document, selection.getOffset(), selection.getLength());
		// Gives the template the selected text under the variable name selection.
		context.setVariable("selection", selection.getText());
		TemplateProposal proposal = new TemplateProposal(template, context, new Region(selection.getOffset(), selection.getLength()), null);
		try
		{
			// The editor is activated before the change begins, and the compound change groups
			// every edit the proposal makes so one undo reverts the insertion.
			editor.getSite().getPage().activate(editor);
			((ITextViewerExtension)viewer).getRewriteTarget().beginCompoundChange();
			proposal.apply(viewer, ' ', 0, selection.getOffset());			
		}
		catch(Exception ex)
		{
			// Errors are traced and printed, not rethrown, and the compound change is still
			// closed.
			Tracer.trace(CommonTemplatesPage.class,1, ex.getLocalizedMessage(), ex);
			ex.printStackTrace();
		}
		finally
		{
			((ITextViewerExtension)viewer).getRewriteTarget().endCompoundChange();
		}
		
	}
	
	public void dispose() {
		super.dispose();
		// Clearing both references after super.dispose lets them be released, so insertTemplate
		// must not run afterwards.
		this.editor = null;
		this.viewer = null;
	}	
}
