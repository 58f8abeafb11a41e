/*
 * Scans a parsed test-language text at an offset with SampleEmbeddedLocationScanner and checks the
 * EXEC block found there. The checks cover its language, its command words, the token at or before
 * the offset and that token's zone. When asked, the scanner also gives the statement text and
 * where the block ends. parse and scan are shared with the other embedded tests.
 */
package com.ibm.systemz.common.editor.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.parse.RecordingMessageHandler;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** The EXEC block around an offset. */
public class EmbeddedLocationScannerTest {

	static final String TEXT = "A.\nEXEC CICS SEND MAP('M1')  MAPSET('S1') END-EXEC.\nexec sql select x end-exec.\nB.";

	static TestParseController parse(String text) {
		TestParseController controller = new TestParseController(null);
		controller.initialize(null, null, new RecordingMessageHandler());
		controller.parse(text, new NullProgressMonitor());
		return controller;
	}

	static EmbeddedLocationScanner scan(TestParseController controller, int offset) {
		EmbeddedLocationScanner scanner = new SampleEmbeddedLocationScanner(controller, offset);
		scanner.scan();
		return scanner;
	}

	@Test
	public void languageCommandTokenAndZoneInsideABlockOnly() {
		TestParseController controller = parse(TEXT);
		EmbeddedLocationScanner inside = scan(controller, TEXT.indexOf("MAP") + 1);
		assertEquals("CICS", inside.getEmbeddedLang());
		assertEquals("[SEND, MAP, (]", inside.getEmbeddedCmd().toString());
		assertEquals("MAP", inside.getEmbeddedToken().toString());
		assertEquals(1, inside.getOffsetZone());
		assertNull(scan(controller, 0).getEmbeddedLang());
		assertNull(scan(controller, TEXT.indexOf("B.")).getEmbeddedLang());
		// Two before the lower-case exec is the period after the first END-EXEC, which lies
		// outside the block.
		assertNull(scan(controller, TEXT.indexOf("exec") - 2).getEmbeddedLang());
		// Offset 11 is the end of a text whose block has no END-EXEC, and it still counts as CICS.
		assertEquals("CICS", scan(parse("A.\nEXEC CICS"), 11).getEmbeddedLang());
	}

	@Test
	public void blanksLanguageWordAndBlockEnd() {
		TestParseController controller = parse(TEXT);
		// The second blank between ) and MAPSET; the expected token is the ) before it.
		EmbeddedLocationScanner blank = new SampleEmbeddedLocationScanner(controller, TEXT.indexOf("  MAPSET") + 1);
		blank.setComputeEndBlock(true);
		blank.setDocument(new Document(TEXT));
		blank.scan();
		assertEquals(")", blank.getEmbeddedToken().toString());
		assertEquals(2, blank.getOffsetZone());
		assertEquals("SEND MAP('M1')  MAPSET('S1') ", blank.getStatement());
		// The end offset is the blank before END-EXEC, and the statement keeps that blank.
		assertEquals(TEXT.indexOf(" END-EXEC"), blank.getEndOffset());
		EmbeddedLocationScanner word = scan(controller, TEXT.indexOf("CICS"));
		assertEquals("CICS", word.getEmbeddedToken().toString());
		assertEquals("[SEND, MAP, (]", word.getEmbeddedCmd().toString());
		EmbeddedLocationScanner sql = scan(controller, TEXT.indexOf("x end"));
		// The language comes back upper-case for a lower-case block, while the command words keep
		// their case.
		assertEquals("SQL", sql.getEmbeddedLang());
		assertEquals("[select, x]", sql.getEmbeddedCmd().toString());
	}
}
