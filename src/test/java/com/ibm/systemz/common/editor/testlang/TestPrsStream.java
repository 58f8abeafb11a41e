/*
 * Gives SectionedPrsStream the test language's details: the EOF kind, that a COPY adjunct marks an
 * include, where an include section's child streams are, and each kind's name from TestParsersym.
 */
package com.ibm.systemz.common.editor.testlang;

import java.util.ArrayList;
import java.util.List;

import lpg.runtime.Adjunct;
import lpg.runtime.IToken;

import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

/** Token stream of the test language; sections are {@link TestIncludeHandler.Include}s. */
public class TestPrsStream extends SectionedPrsStream<TestLexer> {

	public TestPrsStream(TestLexer lexer) {
		super(lexer);
	}

	protected int getEOF_TOKEN() {
		return TestParsersym.TK_EOF_TOKEN;
	}

	protected boolean isCopyIncludeKind(Adjunct adjunct, ArrayList<IToken> allAdjuncts) {
		return adjunct.getKind() == TestParsersym.TK_COPY;
	}

	public List<SectionedPrsStream<TestLexer>> getChildrenPrsStreams(Object section) {
		// A null section yields null, not an empty list.
		return section == null ? null : ((TestIncludeHandler.Include) section).streams;
	}

	protected String getTokenKindName(int kind) {
		return TestParsersym.orderedTerminalSymbols[kind];
	}
}
