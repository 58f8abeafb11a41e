package com.ibm.systemz.common.editor.embedded;

/**
 * Token kind tests of an embedded language.
 */
public interface IEmbeddedLanguageParserUtilities {

	public boolean isKeywordType(int kind);

	public boolean isComment(int kind);
}
