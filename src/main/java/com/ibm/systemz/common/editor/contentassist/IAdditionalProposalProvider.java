package com.ibm.systemz.common.editor.contentassist;

import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Instances come from the providerClass attribute of the extension point. A new one is created for
 * each request.
 */
public interface IAdditionalProposalProvider {
	/**
	 * @param proposals
	 *   the proposals found so far
	 * @param context the proposal context
	 * @return new possible proposals
	 */
	Set<AdditionalProposal> getAdditionalProposals(Set proposals, AdditionalProposalContext context);

	/**
	 * May return null, which callers treat as no proposals.
	 */
	ICompletionProposal[] getCompletionProposals(Set proposals, AdditionalProposalContext context);

}
