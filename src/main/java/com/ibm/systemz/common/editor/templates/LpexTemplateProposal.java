/*
 * Adapts an Eclipse template to the LPEX content-assist proposal interface. The display string,
 * image, relevance and extra info come from a wrapped TemplateProposal. apply works differently:
 * it evaluates the template against its context and edits the LPEX view directly. It deletes as
 * many characters before the cursor as the constructor's region is long, then inserts the
 * evaluated text in their place.
 */
package com.ibm.systemz.common.editor.templates;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.lpex.alef.LpexTextViewer;
import com.ibm.lpex.alef.contentassist.ICompletionProposal;
import com.ibm.lpex.alef.contentassist.IContextInformation;
import com.ibm.lpex.core.LpexDocumentLocation;
import com.ibm.lpex.core.LpexView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.swt.graphics.Image;

public class LpexTemplateProposal implements ICompletionProposal 
{	
	public static final String copyright = 
	"Licensed Materials - Property of IBM " +
	"5724T07 " +
	"(C) Copyright IBM Corp. 2010 " +
	"All Rights Reserved. " +
	"US Government Users Restricted Rights " +
	"- Use, duplication or disclosure restricted " +
	"by GSA ADP Schedule Contract with IBM Corp.";
	
	private TemplateContext fContext;
	private Template fTemplate;
	private IRegion fRegion;
	private TemplateProposal fProposal;
	
	public LpexTemplateProposal(final Template template, final TemplateContext context, final IRegion region, final Image image, int relevance)
	{
		fContext = context;
		fTemplate = template;
		fRegion = region;
		// Built from the same arguments so that presentation details match the standard template
		// proposal; apply here does not use it.
		fProposal = new TemplateProposal(template, context, region, image, relevance);
	}
	
	@Override
	public void apply(LpexTextViewer viewer) {
		fContext.setReadOnly(false);

		TemplateBuffer templateBuffer;
		try {
			templateBuffer = fContext.evaluate(fTemplate);
		} catch (Exception e) {
			// Evaluation failure is logged and apply returns before any text is deleted, so the
			// document stays unchanged.
			LogUtil.log(IStatus.ERROR, e.getLocalizedMessage(), "com.ibm.systemz.common.editor", e);
			return;
		}

		String templateString;
		templateString = templateBuffer.getString();

		LpexView lpexView = viewer.getLpexView();
		LpexDocumentLocation location;

		// The start of the typed prefix is the cursor's document offset minus the region length;
		// with the cursor at offset 120 and 3 typed characters, this gives offset 117.
		location = viewer.getLpexDocumentLocation(viewer.getDocOffset(lpexView.documentLocation())
				- fRegion.getLength());
		
		// A visible stream block is deleted in place of the prefix, so a selection is replaced by
		// the template; otherwise the prefix is deleted starting at location.
		if (lpexView.queryOn("block.inView") && "stream".equals(lpexView.query("block.type")))
			lpexView.doCommand("block delete");
		else
			lpexView.doCommand(location, "deleteText " + fRegion.getLength());
		lpexView.doCommand("insertText " + templateString);

		TemplateVariable vars[] = templateBuffer.getVariables();
		for (int i = 0; i < vars.length; i++) {
			TemplateVariable var = vars[i];
			// For a cursor variable the cursor jumps to its first offset, measured from location
			// (e.g. 117 plus 5 gives 122). Because location is reassigned, a second cursor
			// variable would be measured from the first jump target.
			if (var.getType().equals("cursor")) {
				int offsets[] = var.getOffsets();
				int varOffset = offsets[0];
				location = viewer.getLpexDocumentLocation(viewer.getDocOffset(location)
						+ varOffset);
				lpexView.jump(location);
			}
		}
		// Redraws the screen after the delete, insert and cursor moves.
		lpexView.doCommand("screenShow");
	}

	@Override
	public String getAdditionalProposalInfo() {
		return fProposal.getAdditionalProposalInfo();
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}

	@Override
	public String getDisplayString() {
		// Templates with no description show only their name; otherwise the wrapped proposal's
		// display string is used.
		if (fTemplate.getDescription() == null || fTemplate.getDescription().equals(""))
			return fTemplate.getName();
		
		return fProposal.getDisplayString();
	}

	@Override
	public Image getImage() {
		return fProposal.getImage();
	}

	@Override
	public int getRelevance() {
		return fProposal.getRelevance();
	}

	public TemplateContext getContext()
	{
		return fContext;
	}
	
	public Template getTemplate()
	{
		return fTemplate;
	}
	
	public IRegion getRegion()
	{
		return fRegion;
	}
	
	public TemplateProposal getProposal()
	{
		return fProposal;
	}
}
