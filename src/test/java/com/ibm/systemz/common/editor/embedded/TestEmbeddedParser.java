package com.ibm.systemz.common.editor.embedded;

import com.ibm.systemz.common.editor.CommonEditor.HostLanguage;

/** Sub-parser of an embedded language: returns its text and reports the word BAD as an error. */
public class TestEmbeddedParser implements IEmbeddedLanguageParser {

	@Override
	public void setHostLanguage(HostLanguage hostLanguage) {
	}

	@Override
	public Object parse(String text, EmbeddedLanguageMessageHandler messageHandler, IEmbeddedLanguageHelper helper) {
		int bad = text.indexOf("BAD");
		if (bad >= 0) {
			messageHandler.handleSimpleMessage("bad word", bad, bad + 2, 0, 0, 0, 0);
		}
		return text;
	}
}
