package com.ibm.systemz.common.editor.embedded;

import com.ibm.systemz.common.editor.CommonEditor.HostLanguage;

/** Sub-parser of an embedded language: returns its text; reports BAD with a message, ODD without. */
public class SampleEmbeddedParser implements IEmbeddedLanguageParser {

	@Override
	public void setHostLanguage(HostLanguage hostLanguage) {
	}

	@Override
	public Object parse(String text, EmbeddedLanguageMessageHandler messageHandler, IEmbeddedLanguageHelper helper) {
		for (String word : new String[] { "BAD", "ODD" }) {
			int at = text.indexOf(word);
			if (at >= 0) {
				// The end is at + 2, the last letter of a three-letter word; ODD gets an empty
				// message.
				messageHandler.handleSimpleMessage(word.equals("BAD") ? "bad word" : "", at, at + 2, 0, 0, 0, 0);
			}
		}
		return text;
	}
}
