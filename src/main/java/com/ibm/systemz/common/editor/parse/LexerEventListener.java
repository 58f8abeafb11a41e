package com.ibm.systemz.common.editor.parse;

/**
 * Listens to the events fired by a {@link SectionedLexer}.
 */
public interface LexerEventListener {

	public void event(String eventType, Object eventInfo);
}
