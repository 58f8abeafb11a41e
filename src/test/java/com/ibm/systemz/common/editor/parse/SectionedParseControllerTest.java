/*
 * Runs TestParseController over a source with a comment, an EXEC block and two syntax errors. It
 * checks the AST, the messages grouped as lexing, parsing and symbol, and the tokens in given
 * regions. Then a queued document event followed by parse with null text reparses the edited text.
 * A second test hands a hand-built PrsStream with a split token and a comment adjunct to
 * getTokenIterator.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;

import lpg.runtime.IToken;
import lpg.runtime.LexStream;
import lpg.runtime.PrsStream;
import lpg.runtime.Token;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestAst;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** Initialize, parse, messages by group, tokens and adjuncts of a region, incremental reparse. */
public class SectionedParseControllerTest {

	@Test
	public void parseGivesAstMessagesAndTokensOfARegion() throws Exception {
		RecordingMessageHandler handler = new RecordingMessageHandler();
		TestParseController controller = new TestParseController(null);
		controller.initialize(null, null, handler);
		String text = "* note\nEXEC CICS SEND MAP('X') END-EXEC.\nA ) B, C.\nD";
		TestAst program = (TestAst) controller.parse(text, new NullProgressMonitor());

		assertEquals(3, program.getChildren().size());
		assertEquals("[Word EXEC, Word CICS, Word SEND, Word MAP, Group, Word END-EXEC]",
				program.getChildren().get(0).getChildren().toString());
		assertEquals("[lexing ] [parsing Unexpected input discarded@43-43 L3:3-3:3 "
				+ ". expected at end of input@51-51 L4:1-4:1 ] [symbol ] ", handler.log.toString());
		assertEquals("* note|EXEC|CICS|SEND|MAP|(|'X'|)|END-EXEC|.|A|)|B|,|C|.|D",
				join(controller.getTokenIterator(new Region(0, text.length()))));
		// B at 45 with length 4 reaches C at 48, so B, the comma and C come back; starting at the
		// comma leaves B out.
		assertEquals("B|,|C", join(controller.getTokenIterator(new Region(text.indexOf('B'), 4))));
		assertEquals(",|C", join(controller.getTokenIterator(new Region(text.indexOf(','), 3))));

		Document document = new Document(text);
		document.replace(51, 1, "D.\nF");
		controller.queueDocumentEvent(new DocumentEvent(document, 51, 1, "D.\nF"));
		handler.clearMessages();
		program = (TestAst) controller.parse(null, new NullProgressMonitor());
		assertEquals(4, program.getChildren().size());
		assertEquals("[lexing ] [parsing Unexpected input discarded@43-43 L3:3-3:3 "
				+ ". expected at end of input@54-54 L5:1-5:1 ] [symbol ] ", handler.log.toString());
	}

	@Test
	public void splitTokenPiecesAndTheCommentAfterThemAreIterated() {
		PrsStream stream = new PrsStream(new LexStream("AB /*c*/ D".toCharArray(), "split"));
		stream.makeToken(0, 0, 0);
		stream.addToken(new SplitToken(stream, 0, 1, 1, List.of(new Token(stream, 0, 0, 1), new Token(stream, 1, 1, 1))));
		stream.makeAdjunct(3, 7, 2);
		stream.makeToken(9, 9, 1);
		stream.makeToken(10, 10, 0);
		stream.setStreamLength();
		TestParseController controller = new TestParseController(null);

		// Pieces of a split token are returned one by one, followed by the comment adjunct, while
		// a region of 0 to 1 stops before the comment.
		assertEquals("A|B|/*c*/|D", join(controller.getTokenIterator(new Region(0, 10), stream)));
		assertEquals("A|B", join(controller.getTokenIterator(new Region(0, 2), stream)));
		Iterator<?> tokens = controller.getTokenIterator(new Region(0, 10), stream);
		// The iterator is read-only.
		assertThrows(UnsupportedOperationException.class, tokens::remove);
	}

	private static String join(Iterator<?> tokens) {
		StringJoiner joiner = new StringJoiner("|");
		while (tokens.hasNext()) {
			joiner.add(((IToken) tokens.next()).toString());
		}
		return joiner.toString();
	}
}
