// Stand-in for IBM's LPEX com.ibm.lpex.core.LpexNls, written from this plug-in's callers.
package com.ibm.lpex.core;

public class LpexNls {
	private final LpexView view;

	LpexNls(LpexView view) {
		this.view = view;
	}

	/** EBCDIC DBCS code pages that mix single and double bytes between shift-out/shift-in */
	public static boolean isSosiEncoding(String encoding) {
		return encoding.matches("(Cp|x-IBM)(930|933|935|937|939|1364|1371|1388|1390|1399)");
	}

	/** Arabic and Hebrew code pages */
	public static boolean isBidiEncoding(String encoding) {
		return encoding.matches("(Cp|x-IBM)(420|424|803|856|862|864|867|916|1046|1255|1256|8612|12712|16804)|ISO-?8859[-_][68]|windows-125[56]");
	}

	/** "set ignoreBidiMarks on" in the view */
	public boolean isIgnoringBidiMarks() {
		return view.queryOn("ignoreBidiMarks");
	}
}
