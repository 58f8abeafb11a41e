/*
 * Measures how many bytes characters take in a given code page, and maps byte offsets back to
 * character offsets. The constructor builds an encoder from the code page name and records whether
 * any alias marks it as a SOSI encoding, which wraps double-byte runs in shift-out and shift-in
 * bytes, or as a bidi encoding. getNumberOfBytes sizes one character. getByteLength adds those
 * sizes over a range, plus the shift bytes a SOSI encoding needs. convertByteOffsetToCharOffset
 * reverses that count for one line.
 */
package com.ibm.systemz.common.editor.cache;

import com.ibm.lpex.core.LpexNls;
import com.ibm.systemz.common.editor.Tracer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Iterator;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.services.IDisposable;

public class CharsetEncoding implements IDisposable {
	public static final String copyright = "Licensed Materials - Property of IBM " + "5724T07 "
			+ "(C) Copyright IBM Corp. 2010 All Rights Reserved. "
			+ "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with IBM Corp.";

	/**
	 * Canonical prefix spellings that aliases are rewritten to before LpexNls examines them.
	 */
	private static final String LpexNls_PREFIX_Cp = "Cp";

	private static final String LpexNls_PREFIX_xIBM = "x-IBM";

	private static final String LpexNls_PREFIX_ISO = "ISO";

	private String sourceCodePage = null;

	private boolean isBidiEncoding = false;

	private boolean isSosiEncoding = false;

	/**
	 * Characters skipped by getByteLength, so they add neither bytes nor shift transitions.
	 */
	private char charactersToIgnoreWhenCountingBytes[] = null;

	private CharsetEncoder encoder = null;

	/**
	 * True when the encoder can emit more than one byte per char; while false, byte counts take a
	 * fast path equal to the character count.
	 */
	private boolean containsMultibyteChars = false;

	/**
	 * A null, illegal or unsupported code page leaves the encoder null, so every character counts
	 * as encodable and as one byte.
	 */
	public CharsetEncoding(String sourceCodePage) {
		this.sourceCodePage = sourceCodePage;
		if (sourceCodePage != null) {
			try {
				Charset cs = Charset.forName(sourceCodePage);
				encoder = cs.newEncoder();
				containsMultibyteChars = encoder.maxBytesPerChar() > 1;
				Iterator<String> it = cs.aliases().iterator();
				while (it.hasNext()) {
					String alias = it.next();
					// Normalize the prefix case so LpexNls recognizes the alias
					if (alias.length() > 2
							&& alias.substring(0, 2).equalsIgnoreCase(
									LpexNls_PREFIX_Cp)) {
						alias = LpexNls_PREFIX_Cp + alias.substring(2);
					} else if (alias.length() > 5
							&& alias.substring(0, 5).equalsIgnoreCase(
									LpexNls_PREFIX_xIBM)) {
						alias = LpexNls_PREFIX_xIBM + alias.substring(5);
					} else if (alias.length() > 3
							&& alias.substring(0, 3).equalsIgnoreCase(
									LpexNls_PREFIX_ISO)) {
						alias = LpexNls_PREFIX_ISO + alias.substring(3);
					}
					// Any one alias is enough to set a flag, and flags are never cleared.
					if (LpexNls.isSosiEncoding(alias)) {
						isSosiEncoding = true;
					}
					if (LpexNls.isBidiEncoding(alias)) {
						isBidiEncoding = true;
					}
				}
			} catch (IllegalCharsetNameException e) {
				Tracer.trace(CharsetEncoding.class, 1,e.getLocalizedMessage(),e);
			} catch (UnsupportedCharsetException e) {
				Tracer.trace(CharsetEncoding.class, 1,e.getLocalizedMessage(),e);
			} catch (UnsupportedOperationException e) {
				Tracer.trace(CharsetEncoding.class, 1,e.getLocalizedMessage(),e);
			}
		} else
    		Tracer.trace(CharsetEncoding.class, 2,"No Source Codepage Available");//TODO NLS
	}

	public CharsetEncoding(String sourceCodePage,
			char[] charactersToIgnoreWhenCountingBytes) {
		this(sourceCodePage);
		this.charactersToIgnoreWhenCountingBytes = charactersToIgnoreWhenCountingBytes;
	}

	/**
	 * With no encoder, every character counts as encodable.
	 */
	public boolean canEncode(Character ch) {
		if (encoder == null)
			return true;
		return encoder.canEncode(ch.charValue());
	}

	public boolean canEncode(CharSequence sequence) {
		if (encoder == null)
			return true;
		return encoder.canEncode(sequence);
	}

	/**
	 * The encoder is reset first because charset encoders keep state between calls.
	 */
	public int getNumberOfBytes(Character ch) {
		int retval = 1;
		if (this.encoder != null && containsMultibyteChars) {
			this.encoder.reset();
			try {
				ByteBuffer buffer = this.encoder.encode(CharBuffer
						.wrap(new char[] { ch.charValue() }));
				retval = buffer.limit();
				// For SOSI the result is capped at two data bytes, dropping any shift bytes the
				// encoder wrapped around the single char, because getByteLength counts shifts
				// separately.
				if (isSosiEncoding && retval > 2)
					retval = 2;
			} catch (CharacterCodingException e) {}
		}
		return retval;
	}

	public boolean containsMultipleByteCharacters() {
		return containsMultibyteChars;
	}

	@Override
	public void dispose() {
		// Afterwards the object behaves as if no code page were given, but the SOSI, bidi and
		// multibyte flags keep their values.
		encoder = null;
	}

	public String getSourceCodepage() {
		return this.sourceCodePage;
	}

	public boolean isSosiEncoding() {
		return this.isSosiEncoding;
	}

	public boolean isBidiEncoding() {
		return this.isBidiEncoding;
	}

	/**
	 * Checks for an exact, case-sensitive match in the static Hebrew and Arabic lists, independent
	 * of the LpexNls-based flag the instance holds.
	 */
	public static boolean isBidiEncoding(String encoding) {
		if (isHebrewEncoding(encoding) || isArabicEncoding(encoding)) {
			return true;
		}
		return false;
	}

	private static final String[] hebrewEncodings = { "IBM-803", "Cp803",
			"IBM-424", "Cp424", "Cp856", "Cp862", "Cp867", "Cp1255",
			"ISO8859_8", "MacHebrew" };

	private static boolean isHebrewEncoding(String encoding) {
		if (encoding == null) {
			return false;
		}
		for (int i = 0; i < hebrewEncodings.length; i++) {
			if (encoding.equals(hebrewEncodings[i])) {
				return true;
			}
		}
		return false;
	}

	private static final String[] arabicEncodings = { "IBM-420", "Cp420",
			"Cp420S", "x-IBM420S", "Cp864", "Cp864S", "x-IBM864S", "Cp1046",
			"Cp1046S", "Cp1256", "Cp1256S", "ISO8859_6", "ISO8859_6S",
			"MacArabic", "Cp868", "Cp918", "Cp1006", "Cp1097", "Cp1098" };

	private static boolean isArabicEncoding(String encoding) {
		if (encoding == null) {
			return false;
		}
		for (int i = 0; i < arabicEncodings.length; i++) {
			if (encoding.equals(arabicEncodings[i])) {
				return true;
			}
		}
		return false;
	}

	public void setCharactersToIgnoreWhenCountingBytes(final char[] characters) {
		this.charactersToIgnoreWhenCountingBytes = characters;
	}

	public char[] getCharactersToIgnoreWhenCountingBytes() {
		return this.charactersToIgnoreWhenCountingBytes;
	}

	/**
	 * Counts the bytes in characters[startOffset, endOffset). For SOSI text "aXYb", where X and Y
	 * are double-byte, the data bytes are 1+2+2+1=6, and the two transitions (into and out of
	 * double-byte) add 2, giving 8.
	 */
	public int getByteLength(char[] characters, final int startOffset,
			final int endOffset) {
		int retval = 0;
		int shiftsInAndOut = 0;
		int lastCharByteLength = 1;
		// An out-of-range start or end gives 0, and so does any start on an empty array.
		if (startOffset >= characters.length || endOffset > characters.length)
			return 0;
		for (int j = startOffset; j < endOffset; j++) {
			char next = characters[j];
			// Filter out any characters in the exclude list
			if (this.charactersToIgnoreWhenCountingBytes != null) {
				boolean skipCharacter = false;
				for (char ch : this.charactersToIgnoreWhenCountingBytes) {
					if (next == ch) {
						skipCharacter = true;
						break;
					}
				}
				// A skipped char leaves lastCharByteLength unchanged, so it does not break a
				// double-byte run.
				if (skipCharacter)
					continue;
			}

			int nextCharByteLength = getNumberOfBytes(next);
			if (isSosiEncoding && nextCharByteLength > 1)
				nextCharByteLength = 2;
			if (nextCharByteLength != lastCharByteLength)
				shiftsInAndOut++;
			lastCharByteLength = nextCharByteLength;
			retval += nextCharByteLength;
		}

		// No shifts in or out when using monobyte encoding
		if (isSosiEncoding) {
			retval += shiftsInAndOut;
			// There is a special case where we should add another shift in. This will happen when
			// we start on a single byte character and end on a double byte character
			if (endOffset < characters.length && lastCharByteLength > 1) {
				char next = characters[endOffset];
				int nextCharByteLength = getNumberOfBytes(next);
				if (nextCharByteLength != lastCharByteLength
						&& nextCharByteLength == 1)
					retval++;
			} else if (endOffset == characters.length && lastCharByteLength > 1)
				retval++;
		}
		return retval;
	}

	/**
	 * Consumes each char's bytes, plus shift-out or shift-in bytes at SOSI run edges, until
	 * byteOffset drops to 0 or below. For SOSI "aXb" with byteOffset 4: 'a' leaves 3; X subtracts
	 * 1+1 shift+2, leaving -1 at index 2, so 2 is returned. An offset of 0 returns 0, and an
	 * offset past the line's bytes returns -1.
	 */
	public int convertByteOffsetToCharOffset(char[] characters,
			int byteOffset) {
		int lastCharByteLength = 1;
		// Walk through the line of characters and use byte counts to determine char offset
		int index = 0;
		if (characters != null && characters.length > 0) {
			int lookaheadCharByteLength = getNumberOfBytes(characters[0]);
			while (index < characters.length && byteOffset > 0) {
				int nextCharByteLength = lookaheadCharByteLength;
				lookaheadCharByteLength = (index + 1) < characters.length ? getNumberOfBytes(characters[index + 1])
						: 1;

				// Handle shift in/out offsets
				if (isSosiEncoding) {
					if (nextCharByteLength > lastCharByteLength)
						byteOffset--;
					if (nextCharByteLength > lookaheadCharByteLength)
						byteOffset--;
				}
				byteOffset -= nextCharByteLength;
				lastCharByteLength = nextCharByteLength;
				index++;
			}
		}
		return byteOffset <= 0 ? index : -1;
	}

	// Convenience version that takes an specifc line to use
	public int convertByteOffsetToCharOffset(IDocument document, int lineNumber, int byteOffset) throws BadLocationException {
		// Before doing anything else, get the line's actual content
		int lineOffset = document.getLineOffset(lineNumber);
		int lineLength = document.getLineLength(lineNumber);
		String delimiters = document.getLineDelimiter(lineNumber);
		// Does the line have delimiters.
		lineLength = delimiters == null ? lineLength : lineLength - (delimiters.length());
    	char[] characters = document.get(lineOffset, lineLength).toCharArray();    	

    	return convertByteOffsetToCharOffset(characters, byteOffset);
	}
	
	/**
	 * Single-byte code pages return the character count directly, so the ignore list only applies
	 * to multibyte code pages.
	 */
	public int getByteLength(String string) {
		if (containsMultibyteChars)
			return getByteLength(string.toCharArray(), 0, string.length());
		else
			return string.length();
	}

	public int getByteLength(IDocument document, int lineNumber) throws BadLocationException {
		int lineOffset = document.getLineOffset(lineNumber);
		int lineLength = document.getLineLength(lineNumber);
		String delimiters = document.getLineDelimiter(lineNumber);
		// Does the line have delimiters.
		lineLength = delimiters == null ? lineLength : lineLength - (delimiters.length());
		return getByteLength(document.get(lineOffset, lineLength));
	}
	
	@Override
	public CharsetEncoding clone(){
		CharsetEncoding retval = new CharsetEncoding(this.sourceCodePage, this.charactersToIgnoreWhenCountingBytes);
		return retval;
	}
	
}
