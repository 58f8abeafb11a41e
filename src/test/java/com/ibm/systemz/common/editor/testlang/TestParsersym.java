package com.ibm.systemz.common.editor.testlang;

/** Token kinds of the test language, as an LPG generator would number them. */
public interface TestParsersym {
	/**
	 * Kinds index orderedTerminalSymbols, whose entry 0 is empty, so TK_EOF_TOKEN 12 needs 13
	 * entries.
	 */
	int TK_IDENTIFIER = 1, TK_STRING = 2, TK_DOT = 3, TK_LPAREN = 4, TK_RPAREN = 5, TK_COMMA = 6,
			TK_COMMENT = 7, TK_EXEC = 8, TK_END_EXEC = 9, TK_CICS = 10, TK_COPY = 11, TK_EOF_TOKEN = 12;

	String[] orderedTerminalSymbols = { "", "IDENTIFIER", "STRING", ".", "(", ")", ",", "COMMENT", "EXEC", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			"END-EXEC", "CICS", "COPY", "EOF_TOKEN" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	int numTokenKinds = orderedTerminalSymbols.length;
}
