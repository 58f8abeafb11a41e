/*
 * Lexical stream of the test language. getKind sorts each character into a TestLexTable class for
 * the lexer. A document change produces a new stream over the whole updated text, keeping the file
 * name, tab, lexer, include handler and message handler.
 */
package com.ibm.systemz.common.editor.testlang;

import java.io.IOException;

import org.eclipse.jface.text.DocumentEvent;

import com.ibm.systemz.common.editor.parse.BaseIncludeStatementHandler;
import com.ibm.systemz.common.editor.parse.SectionedLpgLexStream;

/** Maps characters to the kinds of {@link TestLexTable}. */
public class TestLexStream extends SectionedLpgLexStream<TestLexer> {
	private BaseIncludeStatementHandler<TestLexer, ?> handler;

	public TestLexStream(char[] chars, String filename, int tab, TestLexer lexer, BaseIncludeStatementHandler<TestLexer, ?> handler) {
		super(chars, filename, tab, lexer);
		this.handler = handler;
	}

	public TestLexStream(String filename, int tab, TestLexer lexer, BaseIncludeStatementHandler<TestLexer, ?> handler) throws IOException {
		super(filename, tab, lexer);
		this.handler = handler;
	}

	public int getKind(int i) {
		// Any index at or past the end reads as EOF.
		if (i >= getStreamLength()) {
			return TestLexTable.EOF;
		}
		char c = getCharValue(i);
		switch (c) {
		case ' ': case '\t': case '\r': return TestLexTable.BLANK;
		case '\n': return TestLexTable.NEWLINE;
		case '.': return TestLexTable.DOT;
		case '(': return TestLexTable.LPAREN;
		case ')': return TestLexTable.RPAREN;
		case '\'': return TestLexTable.QUOTE;
		case '*': return TestLexTable.STAR;
		case ',': return TestLexTable.COMMA;
		// '-' and '_' share the LETTER class; any other character that is neither a letter nor a
		// digit is OTHER.
		case '-': case '_': return TestLexTable.LETTER;
		default: return Character.isLetterOrDigit(c) ? TestLexTable.LETTER : TestLexTable.OTHER;
		}
	}

	public String[] orderedExportedSymbols() {
		return TestParsersym.orderedTerminalSymbols;
	}

	public SectionedLpgLexStream<TestLexer> newSectionedLpgLexStream(DocumentEvent e) {
		// The whole document is rescanned; the event's offset and length are not used.
		TestLexStream stream = new TestLexStream(e.getDocument().get().toCharArray(), getFileName(), getTab(), getLexer(), handler);
		stream.setMessageHandler(getMessageHandler()); // the new stream replaces this one under the parse stream
		return stream;
	}

	public BaseIncludeStatementHandler<TestLexer, ?> getBaseIncludeStatementHandler() {
		return handler;
	}
}
