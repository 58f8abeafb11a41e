// Stand-in for IBM's LPEX com.ibm.lpex.core.LpexDocumentLocation, written from this plug-in's callers.
package com.ibm.lpex.core;

public class LpexDocumentLocation {
	/** 1-based line */
	public int element;
	/** 1-based column */
	public int position;

	public LpexDocumentLocation(int element, int position) {
		this.element = element;
		this.position = position;
	}
}
