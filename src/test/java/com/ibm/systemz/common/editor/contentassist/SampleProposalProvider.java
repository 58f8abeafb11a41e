/*
 * Test provider that proposes one word, taken from its extension's initialization data, both as an
 * additional proposal and as a completion inserted at the context's offset.
 */
package com.ibm.systemz.common.editor.contentassist;

import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/** Proposes one word: the extension's data. */
public class SampleProposalProvider implements IAdditionalProposalProvider, IExecutableExtension {

	private String name;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// Initialization data must be a String here; any other type fails the cast.
		name = (String) data;
	}

	@Override
	public Set<AdditionalProposal> getAdditionalProposals(Set proposals, AdditionalProposalContext context) {
		return Set.of(new AdditionalProposal(1, name, context.getFilterWord(), context) {
			@Override
			public String getTypeString() {
				return "test";
			}
		});
	}

	@Override
	public ICompletionProposal[] getCompletionProposals(Set proposals, AdditionalProposalContext context) {
		// Inserts name at the offset, replacing nothing, and leaves the cursor after it.
		return new ICompletionProposal[] { new CompletionProposal(name, context.getOffset(), 0, name.length()) };
	}
}
