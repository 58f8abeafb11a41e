package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IToken;

import org.eclipse.jface.text.IRegion;

/**
 * A parse stream whose tokens may come from several sections.
 */
public interface ISectionedPrsStream {

	/**
	 * @return the index of the token in this stream
	 */
	public int getTokenIndex(IToken token);

	public void dumpTokens(IRegion region);
}
