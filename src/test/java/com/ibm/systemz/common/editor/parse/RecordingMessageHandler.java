/*
 * Collects every MessageHandler callback into the public log, which tests compare whole against
 * expected strings; each entry ends with a space, and clearMessages empties the log so a later
 * parse can be checked alone.
 */
package com.ibm.systemz.common.editor.parse;

/** Records groups and messages as text: "[group", "msg@start-end L<line>:<col>-<line>:<col>", "]". */
public class RecordingMessageHandler implements MessageHandler {
	public final StringBuilder log = new StringBuilder();

	public void startMessageGroup(String groupName) {
		log.append('[').append(groupName).append(' ');
	}

	public void endMessageGroup() {
		log.append("] ");
	}

	public void clearMessages() {
		log.setLength(0);
	}

	/**
	 * Offsets come first, then start line:column and end line:column, for example "msg@43-43
	 * L3:3-3:3 ".
	 */
	public void handleSimpleMessage(String msg, int startOffset, int endOffset, int startCol, int endCol, int startLine, int endLine) {
		log.append(msg).append('@').append(startOffset).append('-').append(endOffset).append(" L").append(startLine).append(':')
				.append(startCol).append('-').append(endLine).append(':').append(endCol).append(' ');
	}
}
