package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lpg.runtime.IToken;

import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestIncludeHandler;
import com.ibm.systemz.common.editor.testlang.TestLexer;
import com.ibm.systemz.common.editor.testlang.TestPrsStream;

/** J9: sectioned lexing of a source with an include statement. */
public class SectionedLexerTest {

	@Test
	public void includedTokensFollowTheIncludeAdjunctInOneStream() {
		TestLexer lexer = new TestLexer(new TestIncludeHandler(Map.of("MEM", "C D.\n")));
		List<String> events = new ArrayList<String>();
		lexer.addEventListener((type, info) -> events.add(type));
		lexer.reset("A.\nCOPY MEM.\nB.".toCharArray(), "main");
		TestPrsStream prs = new TestPrsStream(lexer);
		lexer.lexer(new PMMonitor(null), prs);

		assertEquals("[LEXING_STARTED, LEXING_PRE_STAGE1_COMPLETE_internal, LEXING_STAGE1_COMPLETE, LEXING_COMPLETE]",
				events.toString());
		assertEquals("|A|.|C|D|.|B|.|$EOF", tokens(prs));
		assertEquals("[COPY, MEM]", List.of(prs.getFollowingAdjuncts(2)).toString());
		SectionedPrsStream<?> child = prs.getChildren().get(0);
		assertSame(prs, child.getParent());
		assertEquals("MEM", child.getILexStream().getFileName());
		assertSame(child, prs.getTokenAt(3).getIPrsStream());
		assertEquals(1, prs.getTokenAt(3).getTokenIndex());
	}

	static String tokens(SectionedPrsStream<?> prs) {
		StringJoiner joiner = new StringJoiner("|");
		for (int i = 0; i < prs.getSize(); i++) {
			IToken token = prs.getTokenAt(i);
			joiner.add(token.toString());
		}
		return joiner.toString();
	}
}
