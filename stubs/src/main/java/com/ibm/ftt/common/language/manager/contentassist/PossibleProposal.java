// Stand-in for IBM FTT's PossibleProposal, written from this plug-in's callers: a proposal made from a CompletionItem.
package com.ibm.ftt.common.language.manager.contentassist;

public class PossibleProposal {
	private final CompletionItem item;

	public PossibleProposal(CompletionItem item) {
		this.item = item;
	}

	public int getType() {
		return item.type;
	}

	public String getProposedString() {
		return item.proposed;
	}

	public String getFollow() {
		return item.follow;
	}

	public String getCurrentWord() {
		return item.word;
	}

	public String getDisplayString() {
		return item.proposed;
	}
}
