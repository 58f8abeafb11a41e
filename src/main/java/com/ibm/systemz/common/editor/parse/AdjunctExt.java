package com.ibm.systemz.common.editor.parse;

import lpg.runtime.Adjunct;
import lpg.runtime.IPrsStream;

/**
 * An adjunct with flags. Flag 5 joins it to the next adjunct, flag 6 to the
 * previous one, for the range of an incremental lex.
 */
public class AdjunctExt extends Adjunct {
	private int flags;

	/**
	 * @param flags bit set; flag <code>n</code> is bit <code>1 &lt;&lt; n</code>
	 */
	public AdjunctExt(IPrsStream prsStream, int startOffset, int endOffset, int kind, int flags) {
		super(prsStream, startOffset, endOffset, kind);
		this.flags = flags;
	}

	public boolean isFlag(int flag) {
		return (flags & (1 << flag)) != 0;
	}
}
