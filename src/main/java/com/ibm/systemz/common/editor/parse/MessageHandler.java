package com.ibm.systemz.common.editor.parse;

/**
 * Receives the messages of a parse, in groups.
 */
public interface MessageHandler {

	public void startMessageGroup(String groupName);

	public void endMessageGroup();

	public void clearMessages();

	/**
	 * @param endOffset offset of the last character of the message range
	 */
	public void handleSimpleMessage(String msg, int startOffset, int endOffset,
			int startCol, int endCol, int startLine, int endLine);
}
