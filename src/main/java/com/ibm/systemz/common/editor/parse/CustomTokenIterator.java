/*
 * Walks the tokens of an LPG parse stream that overlap a character range, returning each token's
 * preceding adjuncts before it and replacing each SplitToken with its inner tokens in order. The
 * constructor maps the range to first and last token indexes and loads the adjuncts before the
 * first token. Each next() call first drains the current split token, then any pending in-range
 * adjuncts, then advances one stream token and loads that token's adjuncts. hasNext() reads the
 * same fields to decide whether anything remains.
 */
package com.ibm.systemz.common.editor.parse;

import java.util.Iterator;

import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;

public class CustomTokenIterator implements Iterator<IToken> {
    public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5724T07 " +
            "(C) Copyright Example Vendor 2010 All Rights Reserved. US Government Users " +
            "Restricted Rights - Use, duplication or disclosure restricted by GSA " +
            "ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$
    int firstTokIdx;
    int lastTokIdx;
    int curTokIdx;
    int offset;
    int length;
    IToken[] adjuncts;
    /**
     * A value of -1 means the adjuncts have been used up, or were never loaded because no stream
     * was given.
     */
    int adjunctIdx = -1;
    IPrsStream parseStream = null;
    SplitToken splitToken;
    int splitTokenIndex = -1;

    public CustomTokenIterator(int offset, int length, IPrsStream prsStream) {
        if (prsStream != null) {
            parseStream = prsStream;
            this.offset = offset;
            this.length = length;
            firstTokIdx = getTokenIndexAtCharacter(offset);
            lastTokIdx = getTokenIndexAtCharacter(offset + length - 1);
            // Token index 0 is never returned, even when the range starts before the first real
            // token.
            curTokIdx = Math.max(1, firstTokIdx);
            loadPrecedingAdjuncts();
        }
    }

    private int getTokenIndexAtCharacter(int offset) {
        int result = parseStream.getTokenIndexAtCharacter(offset);
        if (result < 0) {
            // A negative lookup result is decoded as -index-1, so -4 becomes index 3.
            result = -result - 1;
        }
        if (result >= parseStream.getTokens().size()) {
            result = parseStream.getTokens().size() - 1; // Get the EOF token
        }
        return result;
    }

    private void loadPrecedingAdjuncts() {
        adjuncts = parseStream.getPrecedingAdjuncts(curTokIdx);
        adjunctIdx = 0;
        // Skips adjuncts that end before the range starts, so only overlapping ones are returned.
        while (adjunctIdx < adjuncts.length && adjuncts[adjunctIdx].getEndOffset() < offset) {
            adjunctIdx++;
        }
        if (adjunctIdx >= adjuncts.length) {
            adjuncts = null;
        }
    }

    public boolean hasNext() {
        if (parseStream == null) {
            return false;
        }
        // Iteration ends only when the stream tokens are past the range and no inner split tokens
        // remain, unless an in-range adjunct is still pending.
        if (curTokIdx > lastTokIdx && (splitToken == null || splitTokenIndex + 1 >= splitToken.getTokens().size())) {
            if (curTokIdx > lastTokIdx) {
                if (adjunctIdx >= 0 && adjuncts != null) {
                    if (adjunctIdx < adjuncts.length
                            && adjuncts[adjunctIdx].getStartOffset() < offset + length
                            && adjuncts[adjunctIdx].getEndOffset() >= offset) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public IToken next() {
        if (parseStream == null) {
            return null;
        }
        if (splitToken != null) {
            int innerTokens = splitToken.getTokens().size();
            if (splitTokenIndex + 1 < innerTokens) { // If there are more inner tokens left
                return splitToken.getTokens().get(++splitTokenIndex); // Return the next inner token
            }
            splitToken = null; // Else, no longer part of a split token
        }
        if (adjunctIdx >= 0) {
            if (adjuncts != null) {
                if (adjunctIdx < adjuncts.length
                        && adjuncts[adjunctIdx].getStartOffset() < offset + length
                        && adjuncts[adjunctIdx].getEndOffset() >= offset) {
                    return adjuncts[adjunctIdx++];
                }
            }
            adjunctIdx = -1;
        }
        IToken o = (IToken) parseStream.getTokens().get(curTokIdx++);
        // Adjuncts are loaded for the following token here, so they are returned before that token
        // on the next calls.
        loadPrecedingAdjuncts();
        if (o instanceof SplitToken) {
            // The index starts at 0 because inner token 0 is returned right away.
            splitTokenIndex = 0;
            splitToken = (SplitToken) o;
            return splitToken.getTokens().get(0);
        }
        return o;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        throw new UnsupportedOperationException("Unimplemented");
    }

    /**
     * This stays true after the last inner token is returned, until the next call to next() clears
     * splitToken.
     */
    public boolean isPartOfSplitToken() {
        if (splitToken != null) {
            return true;
        }
        return false;
    }
}
