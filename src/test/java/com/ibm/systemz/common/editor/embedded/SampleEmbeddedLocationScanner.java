package com.ibm.systemz.common.editor.embedded;

import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.testlang.TestParsersym;

/** EXEC blocks of the test language: EXEC CICS or EXEC followed by a word naming the language. */
public class SampleEmbeddedLocationScanner extends EmbeddedLocationScanner {

	public SampleEmbeddedLocationScanner(BaseParseController parseController, int offset) {
		super(parseController, offset);
	}

	public int getEXEC() {
		return TestParsersym.TK_EXEC;
	}

	public int getEND_EXEC() {
		return TestParsersym.TK_END_EXEC;
	}

	/**
	 * An identifier is accepted so any word after EXEC, such as SQL or sql, names the language.
	 */
	public boolean isEMBEDDED_TYPE(int exec) {
		return exec == TestParsersym.TK_CICS || exec == TestParsersym.TK_IDENTIFIER;
	}
}
