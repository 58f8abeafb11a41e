/*
 * Drives TestLexer directly: first a full lex of a source whose COPY statement pulls in a member,
 * then edits reported through handleDocumentEvent. Those edits only queue changes until the next
 * lexer call applies them incrementally. Streams are compared through tokens, which joins every
 * token's text with bars, including the empty text at index 0 and the closing $EOF. One test swaps
 * the change queue for a subclass so an edit arrives at the moment the queue is copied.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.Vector;

import lpg.runtime.IToken;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestIncludeHandler;
import com.ibm.systemz.common.editor.testlang.TestLexer;
import com.ibm.systemz.common.editor.testlang.TestPrsStream;

/** Sectioned lexing of a source with an include statement; incremental re-lex, with and without a monitor. */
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
		// The member's tokens "C D ." sit inline after "A .", while the COPY MEM tokens become
		// adjuncts after token 2; token 3 lives in the child stream for MEM, where its local index
		// is 1.
		assertEquals("|A|.|C|D|.|B|.|$EOF", tokens(prs));
		assertEquals("[COPY, MEM]", List.of(prs.getFollowingAdjuncts(2)).toString());
		SectionedPrsStream<?> child = prs.getChildren().get(0);
		assertSame(prs, child.getParent());
		assertEquals("MEM", child.getILexStream().getFileName());
		assertSame(child, prs.getTokenAt(3).getIPrsStream());
		assertEquals(1, prs.getTokenAt(3).getTokenIndex());
	}

	@Test
	public void queuedEditIsLexedOnNextCallShiftingLaterOffsets() throws Exception {
		Document document = new Document("A.\nCOPY MEM.\nB C.");
		TestLexer lexer = new TestLexer(new TestIncludeHandler(Map.of("MEM", "D.")));
		lexer.reset(document.get().toCharArray(), "main");
		TestPrsStream prs = new TestPrsStream(lexer);
		lexer.lexer(new PMMonitor(null), prs);
		List<Object> events = new ArrayList<Object>();
		lexer.addEventListener((type, info) -> events.add(type));
		// B is at offset 13 in the unedited text.
		int b = document.get().indexOf('B');
		// Replacing A with ZZ only queues the change: the tokens stay as they were until the lexer
		// runs again.
		document.replace(0, 1, "ZZ");
		lexer.handleDocumentEvent(new DocumentEvent(document, 0, 1, "ZZ"));
		assertEquals("|A|.|D|.|B|C|.|$EOF", tokens(prs));
		// In the edited text b + 2 is right after B, which has moved to b + 1; the next lexer call
		// applies both queued edits at once.
		document.replace(b + 2, 0, " X");
		lexer.handleDocumentEvent(new DocumentEvent(document, b + 2, 0, " X"));
		lexer.lexer(new PMMonitor(null), prs);

		assertEquals("|ZZ|.|D|.|B|X|C|.|$EOF", tokens(prs));
		// B is at 14 = b + 1, and after " X" is inserted C moves to 18 = b + 5; the COPY adjunct
		// moves from 3 to 4, and the member's message handler spans the statement from 4 to 12.
		assertEquals(b + 1, prs.getTokenAt(5).getStartOffset());
		assertEquals(b + 5, prs.getTokenAt(7).getStartOffset());
		assertEquals(4, prs.getAdjuncts().get(0).getStartOffset());
		SubSectionMessageHandler handler = (SubSectionMessageHandler) prs.getChildren().get(0).getMessageHandler();
		assertEquals(4, handler.getStart());
		assertEquals(12, handler.getEnd());
		assertTrue(events.contains("INCREMENTAL_LEXNIG_COMPLETE"), events.toString());
		assertTrue(lexer.isChangeQueueEmpty());

		// The lexer call without a monitor applies queued edits as well.
		document.replace(0, 2, "Q");
		lexer.handleDocumentEvent(new DocumentEvent(document, 0, 2, "Q"));
		lexer.lexer(prs);
		assertEquals("|Q|.|D|.|B|X|C|.|$EOF", tokens(prs));
	}

	@Test
	@SuppressWarnings("serial")
	public void editQueuedWhileEarlierEditsAreMergedIsLexedAfterThem() throws Exception {
		// All three edits are made to the document first, giving "XY.\nB Z C.", but only the first
		// two are handed to the lexer.
		Document document = new Document("A.\nB C.");
		TestLexer lexer = new TestLexer(new TestIncludeHandler(null));
		lexer.reset(document.get().toCharArray(), "main");
		TestPrsStream prs = new TestPrsStream(lexer);
		lexer.lexer(new PMMonitor(null), prs);
		document.replace(0, 1, "X");
		document.replace(1, 0, "Y");
		document.replace(5, 0, " Z");
		DocumentEvent late = new DocumentEvent(document, 5, 0, " Z");
		// The override fires when the lexer copies the queue. The copy is taken before the late
		// edit is added to the live queue, so the test expects the lexer to apply it after the
		// copied edits within the same call.
		lexer.changeQueue = new Vector<DocumentEvent>() {
			public synchronized Object clone() {
				Object copy = super.clone();
				if (!contains(late)) {
					add(late); // typed while the queued edits are merged
				}
				return copy;
			}
		};
		lexer.handleDocumentEvent(new DocumentEvent(document, 0, 1, "X"));
		lexer.handleDocumentEvent(new DocumentEvent(document, 1, 0, "Y"));
		lexer.lexer(new PMMonitor(null), prs);

		assertEquals("|XY|.|B|Z|C|.|$EOF", tokens(prs));
		// C starts at offset 8 in "XY.\nB Z C.".
		assertEquals(8, prs.getTokenAt(5).getStartOffset());
	}

	@Test
	public void bidiMarkerRemovalKeepsTrailingBlankLines() {
		// Trailing blank lines must come through marker removal unchanged.
		assertEquals("A.\n\n\n", SectionedLpgLexStream.removeBidiMarkers("A.\n\n\n"));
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
