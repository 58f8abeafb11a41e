/*
 * Turns error reports from an embedded-language parser, whose offsets count from the start of the
 * embedded text, into lexical errors on the host lex stream. The offset field holds the host
 * position where that text begins, and emitError shifts each span by it before reporting.
 * handleSimpleMessage replaces an empty message with the texts of the host tokens inside the span,
 * then goes through emitError. The lex stream and offset must be set, by constructor or setters,
 * before messages arrive.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.parse.MessageHandler;

import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.ParseErrorCodes;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

 /**
 * Handles error types found for all embedded languages.
 * <p>
 * <code>EmbeddedLanguageMessageHandler</code> is an abstract class
 * which needs to be subclassed to produce a working instance.  Each
 * subclass supplies its own code through {@link #getNoMessageCode()}.
 */
public abstract class EmbeddedLanguageMessageHandler implements MessageHandler
{
	private ILexStream environment;
	/**
	 * Host-stream position added to every embedded offset; while it stays 0, spans are reported
	 * unshifted.
	 */
	private int offset = 0;
	public int getOffset()
	{
		return this.offset;
	}

	public EmbeddedLanguageMessageHandler()
	{
	}
	
	/**
	 * Constructor for EmbeddedLanguageMessageHandler.
	 */
	public EmbeddedLanguageMessageHandler(ILexStream lexStream, int offset)
	{
		super();
		this.environment = lexStream;
		this.offset = offset;
	}
	
	public void setLexStream(ILexStream lexStream)
	{
		environment = lexStream;
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	public void emitError(int errorCode, int startOffset, int endOffset, String message)
	{
		// Example: with offset 100, the span 3..7 becomes 103..107 in the host stream.
		startOffset += offset;
		endOffset += offset;
		try
		{
			environment.reportLexicalError(errorCode, startOffset, endOffset, 0, 0, new String[] {message});
		}
		catch (Exception e)
		{
			// A failed report is only logged, so parsing carries on.
			LogUtil.log(IStatus.ERROR,
					NLS.bind(Messages.COULD_NOT_EMIT_ANNOTATION, new Object[] { message, new Integer(startOffset)}),
					"com.ibm.systemz.common.editor", e);
		}
    }
 	public abstract int getNoMessageCode();
	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.parse.MessageHandler#startMessageGroup(java.lang.String)
	 */
	public void startMessageGroup(String name)
	{
	}
	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.parse.MessageHandler#endMessageGroup()
	 */
	public void endMessageGroup()
	{
	}
	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.parse.MessageHandler#clearMessages()
	 */
	public void clearMessages()
	{
	}
	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.parse.MessageHandler#handleSimpleMessage(java.lang.String, int, int, int, int, int, int)
	 */
	public void handleSimpleMessage(String msg, int left, int right, int leftColumn, int rightColumn, int leftLine, int rightLine)
	{
		Trace.trace(this, "com.ibm.systemz.common.editor", 2, "EmbeddedLanguageMessageHandler.handleSimpleMessage" +
								"(" + msg +", startOffset=" + left + ", endOffset= " + right + 
								", startCol=" + leftColumn + ", endCol=" + rightColumn + ", startLine = " + leftLine + ", endLine = " + rightLine +
								")");
		if ("".equals(msg))
		{
			StringBuffer badTokens = new StringBuffer(Messages.EmbeddedLanguageMessageHandler_UNEXPECTED_INPUT);
			IPrsStream stream = environment.getIPrsStream();
			// Scans token indices 1 to size minus 2, so the stream's first and last tokens are
			// never listed.
			for (int i = 1; i < environment.getIPrsStream().getSize() - 1; i++)
			{
				// A token is listed only if its whole span lies inside the shifted span: with
				// offset 100 and span 3..7, a token starting at 104 with length 3 ends at 106 and
				// is included.
				if (stream.getStartOffset(i) >= left + offset &&
					stream.getStartOffset(i) + stream.getTokenLength(i) - 1 <= right + offset)
				{
					badTokens.append(stream.getTokenText(i));
					badTokens.append(" ");
				}
			}
			msg = badTokens.toString();

			Trace.trace(this, "com.ibm.systemz.common.editor", 2, "Fixed error message is: " + msg);
		}
		// The unshifted left and right are passed because emitError adds the offset itself.
		emitError(ParseErrorCodes.NO_MESSAGE_CODE, left, right, msg);        
	}
}
