// Stand-in for IBM's LPEX com.ibm.lpex.alef.contentassist.ICompletionProposal, written from this plug-in's callers.
package com.ibm.lpex.alef.contentassist;

import com.ibm.lpex.alef.LpexTextViewer;

import org.eclipse.swt.graphics.Image;

public interface ICompletionProposal {
	void apply(LpexTextViewer viewer);

	String getAdditionalProposalInfo();

	IContextInformation getContextInformation();

	String getDisplayString();

	Image getImage();

	int getRelevance();
}
