package com.ibm.systemz.common.editor.embedded;

import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;

/**
 * Access to the token stream holding an embedded language block.
 */
public interface IParseStreamHelper {

	public IPrsStream getIPrsStream();

	/**
	 * @return the index of the token in {@link #getIPrsStream()}
	 */
	public int getTokenIndex(IToken token);
}
