/*
 * Turns the test language's characters into tokens and adjuncts by acting on each rule that
 * TestLexTable reduces. A finished word is checked against the keyword list. A COPY keyword
 * instead hands the source at that offset to the include handler, whose reported end then
 * suppresses every token that starts at or before it. skipTo holds that end and is set back to -1
 * by resetKeywordLexer, so a token at offset 0 is kept.
 */
package com.ibm.systemz.common.editor.testlang;

import java.io.IOException;

import lpg.runtime.ParseTable;

import com.ibm.systemz.common.editor.parse.BaseIncludeStatementHandler;
import com.ibm.systemz.common.editor.parse.SectionedLexer;
import com.ibm.systemz.common.editor.parse.SectionedLpgLexStream;

/**
 * Lexer of the test language: words (letters, digits, '-'), 'strings', '.', '(', ')' as tokens;
 * blanks skipped; '*' to end of line and ',' as adjuncts; EXEC, END-EXEC, CICS keywords;
 * <code>COPY name.</code> handed to the {@link TestIncludeHandler}.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class TestLexer extends SectionedLexer implements TestParsersym {
	private static final ParseTable TABLE = new TestLexTable();
	// Indexed by rule: rules 4 to 7 (string, '.', '(', ')') map to their token kinds, and entries
	// 1 to 3 are not read because those rules take other branches in ruleAction.
	private static final int[] TOKEN_KINDS = { 0, 0, 0, 0, TK_STRING, TK_DOT, TK_LPAREN, TK_RPAREN };
	private final TestIncludeHandler handler;
	private int skipTo;

	public TestLexer(TestIncludeHandler handler) {
		this.handler = handler;
	}

	public ParseTable getParseTable() {
		return TABLE;
	}

	public <T extends SectionedLexer> SectionedLpgLexStream<T> getSectionedLpgLexStream(String filename, int tab,
			BaseIncludeStatementHandler<T, ?> includeStatementHandler) throws IOException {
		// Uses the given include handler when there is one, else the handler this lexer was built
		// with.
		return (SectionedLpgLexStream) new TestLexStream(filename, tab, this, includeStatementHandler != null
				? (BaseIncludeStatementHandler) includeStatementHandler : handler);
	}

	public <T extends SectionedLexer> SectionedLpgLexStream<T> getSectionedLpgLexStream(char[] input_chars, String filename,
			int tab, BaseIncludeStatementHandler<T, ?> includeStatementHandler) {
		return (SectionedLpgLexStream) new TestLexStream(input_chars, filename, tab, this, includeStatementHandler != null
				? (BaseIncludeStatementHandler) includeStatementHandler : handler);
	}

	public void ruleAction(int rule) {
		// Rules above 8 only build up an Ident, White, Comment or string, and rule 2 is
		// whitespace, so none of them makes a token.
		if (rule > 8 || rule == 2 || getLeftSpan() <= skipTo) {
			return;
		}
		if (rule == 1 && keywordLex(getLeftSpan(), getRightSpan()) == TK_COPY) {
			skipTo = handler.parseCpyStmt(lexStream.getInputChars(), getLeftSpan(), this,
					lexStream.getCharsetEncodingCache()).end;
		} else if (rule == 1) {
			checkForKeyWord();
		} else if (rule == 3) {
			makeComment(TK_COMMENT);
		} else if (rule == 8) {
			makeComment(TK_COMMA);
		} else {
			makeToken(TOKEN_KINDS[rule]);
		}
	}

	public void resetKeywordLexer() {
		skipTo = -1;
	}

	public int[] getKeywordKinds() {
		return new int[] { 0, TK_EXEC, TK_END_EXEC, TK_CICS, TK_COPY };
	}

	public int keywordLex(int startOffset, int endOffset) {
		// endOffset is inclusive, and the word is upper-cased, so copy and Copy both match COPY.
		String word = new String(lexStream.getInputChars(), startOffset, endOffset - startOffset + 1).toUpperCase();
		// Relies on EXEC to COPY being the consecutive kinds 8 to 11 in TestParsersym.
		for (int kind = TK_EXEC; kind <= TK_COPY; kind++) {
			if (orderedTerminalSymbols[kind].equals(word)) {
				return kind;
			}
		}
		return TK_IDENTIFIER;
	}

	public int getIDENTIFIER_TOKEN() {
		return TK_IDENTIFIER;
	}
}
