/*
 * Lexes sources with nested COPY members and checks that each token's global index matches its
 * place in the flattened stream and that a source range maps to a global token range. It also
 * checks that terminal kinds are renumbered for a parser. lex builds a stream with a fresh lexer
 * whose include handler serves the given members.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestIncludeHandler;
import com.ibm.systemz.common.editor.testlang.TestLexer;
import com.ibm.systemz.common.editor.testlang.TestParsersym;
import com.ibm.systemz.common.editor.testlang.TestPrsStream;

/** Rules that lexing and parsing rest on: global token indexes across (nested) sections, kinds remapped for a parser. */
public class SectionedPrsStreamTest {

	static TestPrsStream lex(String text, Map<String, String> members) {
		TestLexer lexer = new TestLexer(new TestIncludeHandler(members));
		lexer.reset(text.toCharArray(), "main");
		TestPrsStream prs = new TestPrsStream(lexer);
		lexer.lexer(new PMMonitor(null), prs);
		return prs;
	}

	@Test
	public void globalIndexesAcrossNestedSections() {
		String text = "A.\nCOPY M1.\nB.\nCOPY M2.\nC.";
		// M1 itself copies M2, so "E F ." appears twice: once through M1 at indexes 5 to 7 and
		// once directly at 10 to 12.
		TestPrsStream prs = lex(text, Map.of("M1", "D.\nCOPY M2.\n", "M2", "E F."));

		assertEquals("|A|.|D|.|E|F|.|B|.|E|F|.|C|.|$EOF", SectionedLexerTest.tokens(prs));
		for (int i = 0; i < prs.getSize(); i++) {
			assertEquals(i, prs.getTokenIndex(prs.getTokenAt(i)));
		}
		// The Region holds a first token index and a count: "COPY M1." brings in "D . E F .",
		// indexes 3 to 7, so 3 and 5. B alone with length 0 gives 8 and 1, and toString(8, 9) is
		// the text of tokens 8 through 9.
		assertEquals(new Region(3, 5), prs.getGlogalTokenRange(text.indexOf("COPY"), "COPY M1.".length()));
		assertEquals(new Region(8, 1), prs.getGlogalTokenRange(text.indexOf('B'), 0));
		assertEquals("B.", prs.toString(8, 9));
	}

	@Test
	public void tokensGetTheParserKindsOfRemappedSymbols() throws Exception {
		TestLexer lexer = new TestLexer(new TestIncludeHandler(null));
		lexer.reset("A 'x', * c".toCharArray(), "remap");
		TestPrsStream prs = new TestPrsStream(lexer);
		// The copy swaps the names of two pairs of kinds, and each lexer kind takes the parser
		// index where its name now sits: identifiers get TK_STRING and strings TK_IDENTIFIER, and
		// the comma and comment adjuncts swap likewise.
		String[] parserSymbols = TestParsersym.orderedTerminalSymbols.clone();
		parserSymbols[TestParsersym.TK_IDENTIFIER] = "STRING";
		parserSymbols[TestParsersym.TK_STRING] = "IDENTIFIER";
		parserSymbols[TestParsersym.TK_COMMA] = "COMMENT";
		parserSymbols[TestParsersym.TK_COMMENT] = ",";
		prs.remapTerminalSymbols(parserSymbols, TestParsersym.TK_EOF_TOKEN);
		lexer.lexer(new PMMonitor(null), prs);

		assertEquals(TestParsersym.TK_STRING, prs.getKind(1));
		assertEquals(TestParsersym.TK_IDENTIFIER, prs.getKind(2));
		assertEquals(TestParsersym.TK_COMMENT, prs.getAdjuncts().get(0).getKind());
		assertEquals(TestParsersym.TK_COMMA, prs.getAdjuncts().get(1).getKind());
	}
}
