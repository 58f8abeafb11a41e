package com.ibm.systemz.common.editor.parse;

import java.util.List;

import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.Token;

/**
 * One parser token made of several lexical pieces.
 */
public class SplitToken extends Token {
	private List<IToken> tokens;

	public SplitToken(IPrsStream prsStream, int startOffset, int endOffset, int kind, List<IToken> tokens) {
		super(prsStream, startOffset, endOffset, kind);
		this.tokens = tokens;
	}

	/**
	 * @return the pieces, in source order
	 */
	public List<IToken> getTokens() {
		return tokens;
	}
}
