package com.ibm.systemz.common.editor.embedded;

import com.ibm.systemz.common.editor.CommonEditor;

/**
 * Parser of an embedded language.
 */
public interface IEmbeddedLanguageParser {

	public void setHostLanguage(CommonEditor.HostLanguage hostLanguage);

	/**
	 * @param text the embedded language text
	 * @param messageHandler receives the errors, on offsets relative to <code>text</code>
	 * @return the parse result
	 */
	public Object parse(String text, EmbeddedLanguageMessageHandler messageHandler, IEmbeddedLanguageHelper helper);
}
