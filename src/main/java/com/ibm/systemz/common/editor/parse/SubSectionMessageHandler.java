package com.ibm.systemz.common.editor.parse;

import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.LPGErrorCodes;
import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.TreeMap;

import lpg.runtime.IMessageHandler;

import org.eclipse.core.runtime.Path;

/**
 * Handles messages for the section from start to end of a sectioned parse stream. It keeps them
 * locally and also reports one summary message, code 18, to the parent stream's handler.
 */
public abstract class SubSectionMessageHandler implements IMessageHandler {

	protected int start;
	protected int end;
	protected SectionedPrsStream prsStream;
	/**
	 * MessageFormat pattern for the forwarded text: {0} is the message, or {0} is the file name
	 * and {1} the message when {1} is present.
	 */
	protected String embeddedErrorMsg = "{0}"; //can be overridden for a general message
	/**
	 * Keys are ordered by element 0, the offset, only. The other location elements play no part in
	 * ordering.
	 */
	protected TreeMap<int[], String[]> messages = new TreeMap<int[], String[]>( new Comparator<int[]>()
	{
	      public int compare( int[] o1, int[] o2 )
	      {
	         // messages at the same offset are all kept, in no particular order
	         return o1[0] != o2[0] ? o1[0]-o2[0] : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
	      }
	} );

	/**
	 * start and end are character offsets in the parent stream, and end is inclusive.
	 */
	public SubSectionMessageHandler(SectionedPrsStream prsStream, int startOffset, int endOffset){
		this.start = startOffset;
		this.end = endOffset;

		this.prsStream = prsStream;
		
	}
	
	/**
	 * Calls {@link #handleMessage(int, int[], int[], String, String[], String)} with a null annotationId
	 */
    public void handleMessage(int errorCode, 
			int[] msgLocation, 
			int[] errorLocation, 
			String filePath, 
			String[] errorInfo) {
		handleMessage(errorCode, msgLocation, errorLocation, filePath, errorInfo, null);
    	
    }
	
	public void handleMessage(int errorCode, 
			int[] msgLocation, 
			int[] errorLocation, 
			String filePath, 
			String[] errorInfo, 
			String annotationId) {    	
    	// errorInfo must be non-null, and errorCode must index LPGErrorCodes.errorMsgText.
    	Object[] errorInfoObjs = new Object[errorInfo.length];
    	for(int i=0;i<errorInfo.length;++i){
    		errorInfoObjs[i] = errorInfo[i]; 
    	}    	
    	String error = MessageFormat.format(LPGErrorCodes.errorMsgText[errorCode], errorInfoObjs);      	
    	// The caller's array itself becomes the key, so changing its element 0 afterwards breaks
    	// the map's ordering.
    	this.messages.put(msgLocation, 
    			new String[] {error, annotationId});   
    	
    	//need string verfications 
    	Trace.trace(this, "com.ibm.systemz.common.editor", 2, "Copybook: "+filePath+":"+
    			start+","+end+" has an error: '"+error+"' at offset "+msgLocation[OFFSET_INDEX]+" line "+msgLocation[START_LINE_INDEX]+
    			" columns "+msgLocation[START_COLUMN_INDEX]+"-"+msgLocation[END_COLUMN_INDEX]); 
    	Trace.trace(this, "com.ibm.systemz.common.editor", 3, "String verification " +
    			"copybookEMBEDDEDERROR: "+embeddedErrorMsg);
    	Trace.trace(this, "com.ibm.systemz.common.editor", 3, "String verification " +
    			"copybookEMBEDDEDERROR w/ Formatting: "+MessageFormat.format(embeddedErrorMsg, error));

    	// add messages to parents message handler
    	// find root message handler, this way it will work with nested copybook
    	// and it will not mess up the current copybook position offset intervals
    	if(prsStream != null && prsStream.getParent()!=null){
    		IMessageHandler parentHandler = prsStream.getParent().getMessageHandler();
    		
    		// check to see if the error code is a copybook specific code
        	if(errorCode != 18){
        		if(filePath != null
        				&& embeddedErrorMsg.indexOf("{1}")>-1){
        			Path p = new Path(filePath);
        			String fileName = p.lastSegment();
        			int dot = fileName.lastIndexOf('.');
        			// dot > 0 strips the extension, so a path ending in COPY1.cpy gives COPY1. A
        			// leading-dot name stays whole.
        			if (dot > 0) {
        				fileName = fileName.substring(0,dot);
        			}
        			error=MessageFormat.format(this.embeddedErrorMsg, fileName, error); 
        		}
        		else
        			error=MessageFormat.format(this.embeddedErrorMsg, error);    
        	}

			// Marks the whole section in the parent's coordinates, as offset, length, start line
			// and column, then end line and column. For start 100 and end 149 the length is 50.
			int[] location = { start, end - start + 1, prsStream.getParent()
					.getILexStream().getLineNumberOfCharAt(start),
					prsStream.getParent().getILexStream().getColumnOfCharAt(start),
					prsStream.getParent().getILexStream().getLineNumberOfCharAt(end),
					prsStream.getParent().getILexStream().getColumnOfCharAt(end) };       	        	
			
			//need to see if parent message handler is SubSectionMessageHandler
			if (parentHandler instanceof SubSectionMessageHandler){
				((SubSectionMessageHandler)parentHandler).handleMessage(18, 
	        			location, 
						location,
						null,
						new String[]{error}, annotationId);
			}
			else if (parentHandler instanceof IMessageHandlerExtension){
				((IMessageHandlerExtension)parentHandler).handleMessage(18, 
	        			location, 
						location,
						null,
						new String[]{error}, annotationId);
			}
			else
				parentHandler.handleMessage(18, 
        			location, 
					location,
					null,
					new String[]{error});
    	}
    }
	
	/*
	 * Set the MessageFormat pattern used for messages passed to the parent handler
	 */
	public void setEmbeddedMessage(String embeddedErrorMsg){
		this.embeddedErrorMsg = embeddedErrorMsg;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	/**
	 * This is the live map, so later messages and clearMessages show through it.
	 */
	public TreeMap<int[], String[]> getMessages(){
		return this.messages;
	}

	/**
	 * Messages already forwarded to the parent handler are not removed.
	 */
	public void clearMessages() {
		messages.clear();
		
	}

}
