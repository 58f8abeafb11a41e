/*
 * Gives the ELSH base class offsets, a parse tree and an EXEC scanner for the test language. An
 * offset counts each earlier line plus one newline, which matches the text that getParseController
 * joins with '\n'.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.BaseParseController;

/** ELSH contributor of the test language: parses the view's text, scans with {@link SampleEmbeddedLocationScanner}. */
public class SampleElshContributor extends AbstractElshContributor {

	protected int computeOffset(int line, int position, LpexView lv) {
		for (int i = 1; i < line; i++) {
			position += lv.lineFullText(i).length() + 1;
		}
		return position;
	}

	protected BaseParseController getParseController(LpexView lv) {
		StringBuilder text = new StringBuilder();
		// LPEX lines are numbered from 1, and lineFullText returns null past the last line, which
		// ends the loop.
		for (int line = 1; lv.lineFullText(line) != null; line++) {
			text.append(lv.lineFullText(line)).append('\n');
		}
		return EmbeddedLocationScannerTest.parse(text.toString());
	}

	protected EmbeddedLocationScanner getEmbeddedLocationScanner(BaseParseController parseController, int start) {
		return new SampleEmbeddedLocationScanner(parseController, start);
	}
}
