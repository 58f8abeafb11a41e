/*
 * Parses an EXEC SQL block with the test language and hands the body's tokens, together with the
 * parsed statement, to EmbeddedLanguageHelper under several language ids. process returns the
 * block text in the form each id's extension gives, or null. Sub-parser messages are recorded with
 * host offsets and line and column positions.
 */
package com.ibm.systemz.common.editor.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.parse.RecordingMessageHandler;
import com.ibm.systemz.common.editor.testlang.TestAst;
import com.ibm.systemz.common.editor.testlang.TestParseController;
import com.ibm.systemz.common.editor.testlang.TestParsersym;

/** An EXEC block handed to the sub-parser of its EmbeddedLanguage extension. */
public class EmbeddedLanguageHelperTest {

	static final String TEXT = "EXEC SQL SELECT A, B * note\n  FROM BAD T ODD END-EXEC.\n";
	/**
	 * A new test instance is made per test, so each test sees only its own messages.
	 */
	private final RecordingMessageHandler log = new RecordingMessageHandler();
	private TestAst statement;

	@Test
	public void subParserGetsTheBlockTextAndReportsOnHostOffsets() {
		EmbeddedLanguageHelper helper = helper("SQL");
		assertEquals("SELECT A, B\n" + " ".repeat(9) + "FROM BAD T ODD", helper.process());
		assertEquals(location("bad word", "BAD") + location("Unexpected input: ODD ", "ODD"), log.log.toString());
	}

	@Test
	public void optionsOfTheExtension() {
		assertEquals("SELECT A, B" + " ".repeat(10) + "FROM BAD T ODD", helper("DLI").process());
		// Arguments evaluate left to right, so statement here is the one set by the DLI call
		// above; each call parses the same text.
		assertEquals(statement.toString(), helper("CICS").process());
		assertNull(helper("TOKENS").process());
		assertNull(helper("NONE").process());
		assertEquals("", log.log.toString());
	}

	private String location(String message, String word) {
		int at = TEXT.indexOf(word);
		return message + "@" + at + "-" + (at + 2) + " L2:" + (at - 27) + "-2:" + (at - 25) + " ";
	}

	private EmbeddedLanguageHelper helper(String language) {
		TestParseController controller = new TestParseController(null);
		controller.initialize(null, null, log);
		statement = ((TestAst) controller.parse(TEXT, new NullProgressMonitor())).getChildren().get(0);
		// Drops the host parse's messages so the log holds only the helper's.
		log.clearMessages();
		IPrsStream stream = controller.getParser().getIPrsStream();
		EmbeddedLanguageHelper helper = new EmbeddedLanguageHelper();
		helper.setLanguageId(language);
		// Tokens 3 to 9 of the stream bound the block body passed to the helper.
		helper.setFirstToken(stream.getTokenAt(3));
		helper.setLastToken(stream.getTokenAt(9));
		helper.setContents(statement);
		helper.setCommaTokenKind(TestParsersym.TK_COMMA);
		helper.setParseStreamHelper(new IParseStreamHelper() {
			public IPrsStream getIPrsStream() {
				return stream;
			}

			public int getTokenIndex(IToken token) {
				return token.getTokenIndex();
			}
		});
		helper.setEmbeddedLanguageMessageHandler(new EmbeddedLanguageMessageHandler() {
			public int getNoMessageCode() {
				return 13;
			}
		});
		return helper;
	}
}
