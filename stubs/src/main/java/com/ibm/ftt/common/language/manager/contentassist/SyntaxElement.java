// Stand-in for IBM FTT's SyntaxElement, written from this plug-in's callers: a value holder.
package com.ibm.ftt.common.language.manager.contentassist;

public class SyntaxElement {
	private final String value;

	public SyntaxElement(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}
}
