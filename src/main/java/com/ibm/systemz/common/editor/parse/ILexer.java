/*
 * Declares a lexer that exposes its lex stream and keyword kinds, and lexes against a monitor and
 * a parse stream.
 */
package com.ibm.systemz.common.editor.parse;

import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.Monitor;

/**
 * A lexer feeding a parse stream.
 */
public interface ILexer {

	public ILexStream getILexStream();

	public void lexer(Monitor monitor, IPrsStream prsStream);

	public int[] getKeywordKinds();
}
