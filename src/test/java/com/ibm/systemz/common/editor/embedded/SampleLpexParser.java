/*
 * LPEX parser that adds nothing to the common parser except naming its language TESTLANG.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.lpex.core.LpexCommonParser;
import com.ibm.lpex.core.LpexView;

/** LPEX parser of the test language. */
public class SampleLpexParser extends LpexCommonParser {

	public SampleLpexParser(LpexView view) {
		super(view);
	}

	public String getLanguage() {
		return "TESTLANG";
	}
}
