/*
 * An LPG token that carries its own text, fixed at construction, alongside the stream offsets and
 * kind.
 */
package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IPrsStream;
import lpg.runtime.Token;

public class ReplacedToken extends Token {
    private String text;

    public ReplacedToken(IPrsStream prsStream, int startOffset, int endOffset, int kind, String text) {
        super(prsStream, startOffset, endOffset, kind);
        this.text = text;
    }

    /**
     * Gives the stored text as given, even null, not anything read from the offsets.
     */
    public String toString() {
        return text;
    }
}
