package com.ibm.systemz.common.editor.parse;

/**
 * A lexer of sectioned (copybook-aware) sources.
 */
public interface ISectionedLexer extends ILexer {

	public boolean isChangeQueueEmpty();
}
