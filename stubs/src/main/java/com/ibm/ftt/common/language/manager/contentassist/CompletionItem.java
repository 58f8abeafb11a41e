// Stand-in for IBM FTT's CompletionItem, written from this plug-in's callers: a value holder.
package com.ibm.ftt.common.language.manager.contentassist;

public class CompletionItem {
	final int type;
	final String proposed, follow, word;

	public CompletionItem(int type, String proposed, String follow, String word) {
		this.type = type;
		this.proposed = proposed;
		this.follow = follow;
		this.word = word;
	}
}
