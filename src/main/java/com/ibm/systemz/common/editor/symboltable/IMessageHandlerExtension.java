package com.ibm.systemz.common.editor.symboltable;

/**
 * Message handler that keeps messages in named groups and can clear
 * them by range or by group.
 */
public interface IMessageHandlerExtension {

	/**
	 * Like {@link lpg.runtime.IMessageHandler#handleMessage(int, int[], int[], String, String[])}
	 * with the annotation type of the message.
	 */
	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation,
			String filename, String[] errorInfo, String annotationType);

	/**
	 * Clears the messages of the group in the given range.
	 */
	public void clearMessages(int startOffset, int length, boolean canStartBefore,
			boolean canEndAfter, String group);

	public void clearMessageGroup(String group);

	/**
	 * Drops the messages added since the group was started.
	 */
	public void resetMessageGroup();
}
