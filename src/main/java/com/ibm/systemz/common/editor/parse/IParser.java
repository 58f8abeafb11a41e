package com.ibm.systemz.common.editor.parse;

import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.Monitor;

/**
 * A parser over the tokens of a lexer.
 */
public interface IParser {

	public int numTokenKinds();

	public String[] orderedTerminalSymbols();

	public IPrsStream getIPrsStream();

	/**
	 * @return the AST, or null if the parse failed
	 */
	public Object parser(Monitor monitor, int error_repair_count);

	public void reset(ILexStream lexStream);
}
