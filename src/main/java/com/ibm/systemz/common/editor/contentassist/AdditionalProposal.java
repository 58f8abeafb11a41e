package com.ibm.systemz.common.editor.contentassist;

import com.ibm.ftt.common.language.manager.contentassist.CompletionItem;
import com.ibm.ftt.common.language.manager.contentassist.PossibleProposal;
import com.ibm.ftt.common.language.manager.contentassist.SyntaxElement;

public abstract class AdditionalProposal extends PossibleProposal{
	private AdditionalProposalContext context;
	public void setContext(AdditionalProposalContext context){this.context = context;}
	public AdditionalProposalContext getContext(){return this.context;}
	/**
	 * @param type as in PossibleProposal
	 * @param proposedString viewable text - should be unique
	 * @param proposal  supplies the follow text and the current word
	 * @param context the proposal context
	 */
	public AdditionalProposal(int type, String proposedString, PossibleProposal proposal, AdditionalProposalContext context){
		super(new CompletionItem(type,proposedString, proposal.getFollow(), proposal.getCurrentWord()));
		setContext(context);
	}
	/**
	 * Creates a proposal of type 1 for the string value of the element.
	 */
	public AdditionalProposal(SyntaxElement element, String follow,String word, AdditionalProposalContext context){
		super(new CompletionItem(1,element.getStringValue(), follow, word));
		setContext(context);
	}
	/**
	 * @param type
	 * @param proposedString
	 * @param word
	 * @param context
	 */
	public AdditionalProposal(int type,String proposedString, String word, AdditionalProposalContext context){
		super(new CompletionItem(type,proposedString, null, word));
		setContext(context);
	}
	/**
	 * Copies the type, string, follow text and current word of the given proposal.
	 */
	public AdditionalProposal(PossibleProposal proposal, AdditionalProposalContext context){
		super(new CompletionItem(proposal.getType(),proposal.getProposedString(), proposal.getFollow(), proposal.getCurrentWord()));
		setContext(context);
	}

	public String getAdditionalProposalInfo(){return "";}
	abstract public String getTypeString();
	@Override
	public String toString(){
		return getDisplayString()+" ("+getTypeString()+")";
	}
}
