/*
 * Turns each LPG message callback into one formatted message for the wrapped handler. It picks the
 * pattern by error code, fills it with the error info, and converts offset plus length into an
 * inclusive end offset.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.LPGErrorCodes;

import java.text.MessageFormat;

import lpg.runtime.IMessageHandler;

/**
 * Passes the messages of LPG to a {@link MessageHandler}.
 */
public class MessageHandlerAdapter implements IMessageHandler {

	private MessageHandler handler;

	public MessageHandlerAdapter(MessageHandler handler) {
		this.handler = handler;
	}

	public void handleMessage(int errorCode, int[] msgLocation,
			int[] errorLocation, String filename, String[] errorInfo) {
		// The cast passes errorInfo as the varargs array itself, so its strings fill {0}, {1} and
		// so on in order.
		String msg = MessageFormat.format(LPGErrorCodes.errorMsgText[errorCode], (Object[]) errorInfo);
		int offset = msgLocation[OFFSET_INDEX];
		// The end offset is inclusive: offset 10 with length 5 gives 14, the last character of the
		// range.
		handler.handleSimpleMessage(msg, offset, offset + msgLocation[LENGTH_INDEX] - 1,
				msgLocation[START_COLUMN_INDEX], msgLocation[END_COLUMN_INDEX],
				msgLocation[START_LINE_INDEX], msgLocation[END_LINE_INDEX]);
	}
}
