/*
 * Checks CharsetEncoding's byte counts and byte-to-character offset conversion for a single-byte
 * page, a page that wraps double-byte runs in SO and SI bytes, and bidirectional pages. It also
 * covers characters set to be ignored and names that are unknown or null.
 */
package com.ibm.systemz.common.editor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;

/** Byte counting for host code pages. */
public class CharsetEncodingTest {

	private static final String DBCS = "A\u3042\u3044B"; // A SO xx xx SI B

	@Test
	public void countsBytesOfSingleByteDbcsAndBidiCodePages() throws Exception {
		CharsetEncoding ebcdic = new CharsetEncoding("Cp037");
		assertEquals(5, ebcdic.getByteLength("HELLO"));
		assertFalse(ebcdic.isSosiEncoding() || ebcdic.isBidiEncoding() || ebcdic.containsMultipleByteCharacters());
		assertTrue(ebcdic.canEncode("MOVE A TO B"));
		assertFalse(ebcdic.canEncode(Character.valueOf('\u3042')));

		// The double-byte checks below need the JRE to provide this page.
		assertTrue(Charset.isSupported("Cp930"));
		CharsetEncoding dbcs = new CharsetEncoding("Cp930");
		assertTrue(dbcs.isSosiEncoding());
		assertFalse(dbcs.isBidiEncoding());
		assertEquals(DBCS.getBytes("Cp930").length, dbcs.getByteLength(DBCS));
		assertEquals(8, dbcs.getByteLength(DBCS));
		char[] chars = DBCS.toCharArray();
		assertEquals(1, dbcs.getByteLength(chars, 0, 1));
		// Arguments are start and end index: 1 to 3 covers the two double-byte characters, so 2
		// times 2 bytes plus SO and SI gives 6.
		assertEquals(6, dbcs.getByteLength(chars, 1, 3)); // SO and SI counted
		// Byte layout is A=0, SO=1, first character 2-3, second 4-5, SI=6, B=7; so byte 4 maps to
		// character 2, byte 7 to 3, byte 8 (the end) to 4, and byte 9 to -1.
		assertEquals(0, dbcs.convertByteOffsetToCharOffset(chars, 0));
		assertEquals(1, dbcs.convertByteOffsetToCharOffset(chars, 1));
		assertEquals(2, dbcs.convertByteOffsetToCharOffset(chars, 4));
		assertEquals(3, dbcs.convertByteOffsetToCharOffset(chars, 7));
		assertEquals(4, dbcs.convertByteOffsetToCharOffset(chars, 8));
		assertEquals(-1, dbcs.convertByteOffsetToCharOffset(chars, 9));
		Document document = new Document("AB\r\n" + DBCS + "\n\u3042");
		assertEquals(2, dbcs.getByteLength(document, 0));
		assertEquals(8, dbcs.getByteLength(document, 1));
		assertEquals(4, dbcs.getByteLength(document, 2));
		assertEquals(3, dbcs.convertByteOffsetToCharOffset(document, 1, 7));
		assertEquals(-1, dbcs.convertByteOffsetToCharOffset(document, 0, 3));

		CharsetEncoding bidi = new CharsetEncoding("Cp420");
		assertTrue(bidi.isBidiEncoding());
		assertFalse(bidi.isSosiEncoding());
		assertEquals(3, bidi.getByteLength("\u0627\u0644\u0645"));
		assertTrue(new CharsetEncoding("Cp424").isBidiEncoding());
		assertTrue(CharsetEncoding.isBidiEncoding("Cp424") && CharsetEncoding.isBidiEncoding("Cp420"));
		assertFalse(CharsetEncoding.isBidiEncoding("Cp037"));
	}

	@Test
	public void ignoredCharactersUnknownCodePagesAndRangeEdges() {
		CharsetEncoding ignoring = new CharsetEncoding("x-IBM930", new char[] { '\u3044' });
		assertTrue(ignoring.isSosiEncoding());
		assertEquals(6, ignoring.getByteLength(DBCS)); // A SO xx SI B
		// An empty range, 4 to 4, and one whose end, 5, lies past the 4 characters both count 0.
		assertEquals(0, ignoring.getByteLength(DBCS.toCharArray(), 4, 4));
		assertEquals(0, ignoring.getByteLength(DBCS.toCharArray(), 0, 5));
		assertEquals(4, ignoring.clone().getByteLength("\u3042"));

		// Unsupported and null names are expected to accept any character and count one byte per
		// character.
		for (String codePage : new String[] { "NO-SUCH-PAGE", "bad name!", null }) {
			CharsetEncoding unknown = new CharsetEncoding(codePage);
			assertTrue(unknown.canEncode("\u3042"));
			assertEquals(2, unknown.getByteLength("\u3042\u3044"));
			assertEquals(-1, unknown.convertByteOffsetToCharOffset(new char[0], 1));
		}
	}
}
