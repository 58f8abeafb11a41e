package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.LPGErrorCodes;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import lpg.runtime.IMessageHandler;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.LpgLexStream;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;

/**
 * Extension to {@link LpgLexStream} used by {@link SectionedLexer}.
 */
@SuppressWarnings({"rawtypes"})
public abstract class SectionedLpgLexStream<T extends SectionedLexer> extends LpgLexStream {

	
	protected TreeMap<IRegion, String> preprocessorStatements = null;
	protected CharsetEncoding encodingCache = null;
	// Weak keys let entries disappear once a prs stream is no longer referenced. The map is
	// synchronized for access from several threads.
	protected Map<IPrsStream, IToken> preprocessorAdjunctMap = Collections
	.synchronizedMap(new WeakHashMap<IPrsStream, IToken>());
	
	/**
	 * @return the preprocessorStatements
	 */
	public TreeMap<IRegion, String> getPreprocessorStatements() {
		return preprocessorStatements;
	}
	
	/**
	 * @return the preprocessorAdjunctMap
	 */
	public Map<IPrsStream, IToken> getPreprocessorAdjunctMap() {
		return preprocessorAdjunctMap;
	}
	

	public SectionedLpgLexStream(String filename, int tab, T lexer)
			throws IOException {
		super(filename, tab);
		this.lexer = lexer;
	}

	public SectionedLpgLexStream(char[] input_chars, String filename, int tab, T lexer) {
		super(input_chars, filename, tab);
		this.lexer = lexer;
	}
	
	private T lexer;
	
	public T getLexer() {
		return lexer;
	}

	private int marginR = 73; // Right margin column
	protected int leftMargin = 2; // Left margin column

	/* UCC markup characters used by translator that need to be removed before lexing*/
	//LEFT-TO-RIGHT MARK
	protected static final char LRM_MARK = '\u200E';
	//RIGHT-TO-LEFT MARK
	protected static final char RLM_MARK = '\u200F'; 
	
	protected static final char SPACE = ' ';
	// Regex alternation matching either mark.
	private static final String UCC_BIDI_MARKS = LRM_MARK+"|"+RLM_MARK;
	private static final String DOUBLE_QUOTES = "(\\S+?)\"\"";
	private static final String SINGE_QUOTE = "$1\'";
	protected static final String CR= "\r";
	protected static final String LF= "\n";
	protected static final char CR_CHAR= '\r';
	protected static final char LF_CHAR= '\n';
	private static final String D_QUOTE= "\"";
	private static final String S_QUOTE= "'";
	private static final String EMPTY_STRING= "";
	private static final String DOT = ".";
	// Cobol comment character
    protected static final char ASTERISK= '*';
    private static final String QUOTES = ".*['\"].*";

	public int getMarginR() {
		return marginR;
	}

	public int getMarginL() {
		return leftMargin;
	}

	public void setMarginR(int marginR) {
		// This is to prevent restricting the read of characters over the
		// simulated RCOl of 72.
		if (marginR >= 73)
			this.marginR = marginR;
	}

	public abstract SectionedLpgLexStream<T> newSectionedLpgLexStream(DocumentEvent e);

	public abstract BaseIncludeStatementHandler<T,?> getBaseIncludeStatementHandler();

	/**
	 * @param preprocessorStatements the preprocessorStatements to set
	 * 
	 * Allows setting the TreeMap of parsed preprocessor statements onto
	 * the lex stream.
	 * 
	 * TreeMap entries contain:
	 * Key : Indicates the preprocessor statements location in the file
	 * Value : Indicates the preprocessor statement itself, in it's entirety
	 */
	public void setPreprocessorStatements(
			TreeMap<IRegion, String> preprocessorStatements) {
		this.preprocessorStatements = preprocessorStatements;
	}
	
	public IToken lookupPreprocessorAdjunct(final IPrsStream preprocessorPrsStream) {
		return preprocessorAdjunctMap.get(preprocessorPrsStream);
	}	
	
	
	public void makeAdjunct(int startLoc, int endLoc, int kind)
	{
		getIPrsStream().makeAdjunct(startLoc, endLoc, kind);
	}
	
	@Override
	public void reportLexicalError(int errorCode, int left_loc, int right_loc, int error_left_loc, int error_right_loc, String[] errorInfo)
    {
		IMessageHandler messageHandler = getMessageHandler();
		if(messageHandler == null)
		{
	        String locationInfo =  (getFileName() 
	                                + ":"  + getLineNumberOfCharAt(left_loc) 
	                                + ":"  + getColumnOfCharAt(left_loc) 
	                                + ":"  + getLineNumberOfCharAt(right_loc) 
	                                + ":"  + getColumnOfCharAt(right_loc)  
	                                + ":"  + error_left_loc   /* char index position */
	                                + ":"  + error_right_loc  /* char index position */
	                                + ":"  + errorCode
	            							+ ": ");
	        System.out.print("****Error: " + locationInfo);
	        System.out.println(MessageFormat.format(LPGErrorCodes.errorMsgText[errorCode], errorInfo));
		}
		else
			messageHandler.handleMessage(errorCode, getLocation(left_loc, right_loc),
	        		getLocation(error_left_loc, error_right_loc),getFileName(),errorInfo);
    }

	/**
	 * Translates the character position to a byte column
	 */
	public int getByteColumn(int offset) {
		int retval = 1;
		if (encodingCache != null && encodingCache.containsMultipleByteCharacters() ) {
			int lineNumber = getLineNumberOfCharAt(offset);
			int lineOffset = getLineOffset(lineNumber - 1);
			// A line start beyond the stream returns column 1. Otherwise, with multi-byte content,
			// the column is the byte length from the line start to the offset.
			if ( lineOffset + 1 > getStreamLength() ) return 1;
			retval = encodingCache.getByteLength(getInputChars(), lineOffset + 1, offset + 1);
		} else {
			retval = getColumn(offset);
		}
		return retval;
	}
	
	public void setCharsetEncodingCache(CharsetEncoding encodingCache) {
		this.encodingCache = encodingCache;
	}
	
	/*
	 * The base declaration is empty; subclasses may override it to handle
	 * bidirectional ordering.
	 */
	public void setContentWithBidiMarks(StringBuffer inputCharsOrig) {

    }

	public CharsetEncoding cloneCharsetEncodingCache() {
		return (encodingCache == null)?null:encodingCache.clone();
	}
	
	public CharsetEncoding getCharsetEncodingCache() {
		return encodingCache;
	}
	
	/**
	 * @return MBCS (multi-byte character set) or not based on the encoding cache
	 */
	public boolean isMBCS()	{
		if (encodingCache != null && encodingCache.containsMultipleByteCharacters() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes UCC markers and ensures data length is correct
	 * 
	 * @param contents
	 * @return contents without UCC bidirectional markers if found
	 */
    public static String removeBidiMarkers(final String contents) {
    	// Per line comparison
    	// to preserve line length
    	if( contents.indexOf(LF) != -1 ) {
    		final String[] splits = contents.split(LF);
    		final StringBuilder sb = new StringBuilder();
        	for( int i=0; i < splits.length; i++) {
        		if( i > 0) {
        			// add lf for prev line
        			sb.append(LF);
        		}
        		// Only remove bidi markers when not a comment after getting rid of lf
        		if( splits[i].length() > 7 && splits[i].charAt(6) != ASTERISK) {
        			splits[i] = removeBidiMarkersInLine(splits[i]);
        		}
        		sb.append(splits[i]);
        	}
        	// Add the LFs the original content ends with, which split drops.
        	for (int end = contents.length(); end > 0 && LF.equals(contents.substring(end-1, end)); end--) {
        		sb.append(LF);
        	}
        	return sb.toString();
        } else return removeBidiMarkersInLine(contents);
    }

    private static String removeBidiMarkersInLine(final String line) {
    	int len= line.length();
    	// A run of non-space characters followed by "" collapses to a single quote, so AB""
    	// becomes AB'. Then the LRM and RLM marks are removed. Any shortening is made up with
    	// spaces so the line keeps its length.
    	final String newLine= line.replaceAll(DOUBLE_QUOTES, SINGE_QUOTE).replaceAll(UCC_BIDI_MARKS, EMPTY_STRING);
    	int pos = newLine.length();
    	if( pos < len) {
    		// since removal of bidi markers imply a shift of content
    		// LPG has count the real spaces embedded in non-comments.
    		// make up chars at begining of spaces/or end of lines
    		// to ensure good line length
    		char[] fill = new char[len - pos];
    		Arrays.fill(fill, SPACE);
    		// continuation line?
    		String newLine2 = null;
    		pos = newLine.lastIndexOf(DOT);
    		// The last period is used as the padding point only if no quote follows it. The spaces
    		// go right after that period, the first quote found after it, or the last quote of
    		// either kind.
    		pos = ( pos == -1) ? pos : newLine.substring(pos).matches(QUOTES)?-1:pos;
    		if( pos > -1) {
    			// fill before closing . at end of line
    			newLine2 = newLine.substring(0,pos)+DOT+new String(fill)+newLine.substring(pos+1);
    		} else {
    			pos = newLine.lastIndexOf(D_QUOTE);
    			if( pos > -1) {
    				newLine2 = newLine.substring(0,pos)+D_QUOTE+new String(fill)+newLine.substring(pos+1);
    			} else {
    				pos = newLine.lastIndexOf(S_QUOTE);
    				if( pos > -1) {
    					newLine2 = newLine.substring(0,pos)+S_QUOTE+new String(fill)+newLine.substring(pos+1);
    				} else {
    					// just plain code add spaces to right margin
    					if(newLine.charAt(newLine.length()-1) != CR_CHAR)
    						newLine2 = newLine + new String(fill);
    					else
    						newLine2 = newLine.substring(0,newLine.length()-1) + new String(fill) +CR;
    				}
    			}
    		}
    		
    		return newLine2;
    	} else
    		return newLine;
    }
}
