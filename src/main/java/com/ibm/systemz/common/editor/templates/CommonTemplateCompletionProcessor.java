/*
 * Builds template content-assist proposals for an editor, as standard JFace proposals and as LPEX
 * proposals. Each entry point first records whether the viewer has a non-empty selection.
 * getTemplates then takes the templates for one context type from the subclass's store, wraps each
 * in CommonTemplate with that flag and sorts them by name. The LPEX path derives a prefix and
 * replacement region from the cursor or selection, stores the selection text and any
 * sequence-number width as context variables, and returns the matching proposals ordered by
 * relevance.
 */
package com.ibm.systemz.common.editor.templates;

import com.ibm.lpex.alef.LpexTextViewer;
import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.parse.BaseParseController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.services.IDisposable;

/**
 * Subclasses supply the template store; the parse controller and edit resource are only held here
 * for callers.
 */
public abstract class CommonTemplateCompletionProcessor extends
		TemplateCompletionProcessor implements IDisposable {
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private BaseParseController parseController;

	/**
	 * Set by configureSelectionPresence and read by getTemplates, so it reflects the viewer state
	 * at the most recent proposal request.
	 */
	protected boolean selectionPresent = false;

	private IResource editResource;

	/**
	 * Initializes the parse controller which stores added template specific elements
	 * @param BaseParseController
	 */
	public void setParseController(BaseParseController parseController) {
		this.parseController = parseController;
	}

	/**
	 * Retrieves the parse controller for the file being edited
	 * @return BaseParseController
	 */
	public BaseParseController getParseController() {
		return parseController;
	}

	/**
	 * Sets the resource with which these templates will be associated
	 * @param IResource
	 */
	public void setEditResource(IResource editResource) {
		this.editResource = editResource;
	}

	/**
	 * Retrieves the resource associated with this templates page
	 * @return IResource
	 */
	public IResource getEditResource() {
		return editResource;
	}

	/**
	 * Returns the template store which contains all of the templates to be completed on
	 * @return TemplateStore
	 */
	protected abstract TemplateStore getTemplateStore();

	/**
	 * This method extracts any necessary prefix from the current location
	 * of the cursor or selections
	 * @param viewer
	 * @param offset
	 * @return String
	 */
	protected String extractPrefix(ITextViewer viewer, int offset) {
		String prefix = "";

		// A non-empty selection is used whole as the prefix, so templates are matched against the
		// selected text rather than the word before the cursor.
		ITextSelection ts = (ITextSelection) viewer.getSelectionProvider()
				.getSelection();
		if (ts.getLength() > 0)
			return ts.getText();

		try {
			// collect the non-whitespace characters before the offset on the same line
			int line = viewer.getDocument().getLineOfOffset(offset);
			int lineOffset = viewer.getDocument().getLineOffset(line);
			// Walks backward from the character before the offset to the line start, prepending
			// each character. For the line "  MOVE X" with the cursor right after "MOVE", the
			// result is "MOVE"; at column zero or just after a space it is empty.
			for (int i = offset - 1; i >= lineOffset; i--) {
				char c = viewer.getDocument().getChar(i);
				if (Character.isWhitespace(c))
					break;
				prefix = c + prefix;
			}
		} catch (BadLocationException ble) {
			Tracer.trace(CommonTemplateCompletionProcessor.class,1, ble.getLocalizedMessage(), ble);
			ble.printStackTrace();
		}

		return prefix;
	}

	/**
	 * Records whether a selection is present, then computes the proposals
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,
			int offset) {
		// Must run before proposals are computed, because getTemplates wraps each template with
		// the selectionPresent value it sets.
		configureSelectionPresence(viewer);
		return super.computeCompletionProposals(viewer, offset);
	}

	public com.ibm.lpex.alef.contentassist.ICompletionProposal[] computeLpexCompletionProposals(ITextViewer viewer,
			int offset) {
		this.configureSelectionPresence(viewer);
		ITextSelection select = (ITextSelection) viewer.getSelectionProvider().getSelection();
		// When the selection starts at the offset, the offset moves to the selection's end before
		// the prefix and region are derived.
		if (select.getOffset() == offset) {
			viewer.setSelectedRange(offset, select.getLength());
			offset = select.getOffset() + select.getLength();
		}
		String prefix = extractPrefix(viewer, offset);
		IRegion region;
		// The replaced region is the selection if there is one. Otherwise it is the prefix just
		// before the offset; for example, offset 20 with prefix "MOVE" gives offset 16, length 4.
		if (select.getLength() > 0)
			region = new Region(select.getOffset(), select.getLength());
		else
			region = new Region(offset - prefix.length(), prefix.length());
		
		final DocumentTemplateContext context = (DocumentTemplateContext) createContext(viewer, region);
		if (context == null)
			return new com.ibm.lpex.alef.contentassist.ICompletionProposal[0];
		
		// convert the selection's line delimiters to the document's default delimiter
		String selection = select.getText();
		// Line breaks in the selected text are rewritten to the document's default delimiter, so
		// the inserted selection does not mix line endings.
		String defaultDocumentEOL = TextUtilities.getDefaultLineDelimiter(viewer.getDocument());
		String selectionTextEOL = TextUtilities.determineLineDelimiter(selection, "");
		if (selectionTextEOL.length() > 0 && !selectionTextEOL.equals(defaultDocumentEOL))
			selection = selection.replace(selectionTextEOL, defaultDocumentEOL);
		
	    context.setVariable("selection", selection); //$NON-NLS-1$
		
		Template[] templates = getTemplates(context.getContextType().getId());
		// When the LPEX view maintains sequence numbers and the setting begins with "1 ", its
		// second token is parsed as a width. For example, "1 6" stores "6" under
		// VARIABLE_LPEX_MISSING_PREFIX, and CommonTemplateContextType.resolve subtracts that from
		// indentation and margins.
		if ("on".equalsIgnoreCase(((LpexTextViewer)viewer).getLpexView().query("maintainSequenceNumbers"))) {
			String sequenceNumbersSetting = ((LpexTextViewer)viewer).getLpexView().query("sequenceNumbers");
			if (sequenceNumbersSetting != null && sequenceNumbersSetting.startsWith("1 ")) {
				StringTokenizer tokens = new StringTokenizer(sequenceNumbersSetting);
				tokens.nextToken();
				int len = Integer.parseInt(tokens.nextToken());
				context.setVariable(CommonTemplateContextType.VARIABLE_LPEX_MISSING_PREFIX, "" + len);
			}
		}

		List<LpexTemplateProposal> matches = new ArrayList<LpexTemplateProposal>();
		// Templates whose pattern fails validation for the context type are skipped silently; the
		// rest become proposals only if they match the prefix and context id.
		for (int i = 0; i < templates.length; i++) {
			try {
				context.getContextType().validate(templates[i].getPattern());
			}
			catch (TemplateException e) {
				continue;
			}
			if (templates[i].matches(prefix, context.getContextType().getId()))
				matches.add((LpexTemplateProposal) createLpexProposal(templates[i], context,
							region, getRelevance(templates[i], prefix)));
		}
		
		
		// Orders proposals by ascending getRelevance value.
		Collections.sort(matches, new Comparator(){
			public int compare(Object o1, Object o2){
				return ((LpexTemplateProposal)o1).getRelevance() - ((LpexTemplateProposal)o2).getRelevance();
			}
		});
		
		return matches.toArray(new com.ibm.lpex.alef.contentassist.ICompletionProposal[matches.size()]);
	}
	
	protected com.ibm.lpex.alef.contentassist.ICompletionProposal createLpexProposal(Template template,
			TemplateContext context, IRegion region, int relevance) {
	        return new LpexTemplateProposal(template, context, region, getImage(template), relevance);
	}
	/**
	 * This method retrieves all templates specific to the editor being used
	 * @return Template[]
	 */
	protected Template[] getTemplates(String contextTypeId) {
		// Keeps only templates whose context type id equals the argument, each wrapped with the
		// current selectionPresent flag, ordered by name ignoring case. An empty store gives an
		// empty array.
		Template[] templates = getTemplateStore().getTemplates();

		List<CommonTemplate> matches = new ArrayList<CommonTemplate>(
				templates.length);
		for (Template template : templates)
			if (template.getContextTypeId().equals(contextTypeId))
				matches.add(new CommonTemplate(template, selectionPresent));

		Collections.sort(matches, new Comparator<CommonTemplate>() {
			public int compare(CommonTemplate object1, CommonTemplate object2) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			}
		});

		return matches.toArray(new CommonTemplate[0]);
	}

	/**
	 * This method retrieves all the images appropriate to the templates being retrieved
	 * @param template
	 * @return image
	 */
	protected Image getImage(Template template) {
		// Every template gets the same registry image, whatever template is passed in.
		ImageRegistry reg = Activator.getDefault().getImageRegistry();
		return reg.get("icons/template_obj.gif");
	}

	/**
	 * Reset the parse controller
	 */
	public void dispose() {
		// After dispose, getParseController returns null until setParseController is called again.
		this.parseController = null;
	}

	/**
	 * Set whether or not a selection is present
	 * @param viewer
	 */
	protected void configureSelectionPresence(ITextViewer viewer){
		// True only when a selection provider exists, it returns a selection, and that selection
		// has positive length.
		this.selectionPresent = (viewer.getSelectionProvider() != null && viewer.getSelectionProvider().getSelection() != null && ((ITextSelection) viewer.getSelectionProvider().getSelection()).getLength() > 0)?true:false;
	}

	public Template[] getSurroundWithTemplates(String contextId) {
		Template[] templates = this.getTemplates(contextId);

		List<Template> matches = new ArrayList<Template>(
				templates.length);
		// Keeps the templates whose pattern contains ${line_selection} or ${word_selection}. Their
		// wrapping flag comes from the last configureSelectionPresence call.
		for (Template template : templates)
			if (template.getPattern().indexOf("${line_selection}") > -1 || template.getPattern().indexOf("${word_selection}") > -1)
				matches.add(template);		

		return matches.toArray(new CommonTemplate[0]);
	}
}
