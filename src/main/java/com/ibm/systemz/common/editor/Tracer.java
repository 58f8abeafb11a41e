/*
 * Forwards trace output to the shared tracing facility under this plug-in's trace id, and tells
 * callers whether a trace level is enabled before they build costly messages.
 */
package com.ibm.systemz.common.editor;

import com.ibm.ftt.common.tracing.Trace;

public class Tracer {

	public static final String copyright = "Licensed Materials - Property of IBM " + "5724T07 "
			+ "(C) Copyright IBM Corp. 2010 All Rights Reserved. "
			+ "US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with IBM Corp.";

	public static final String TRACE_ID = "com.ibm.systemz.common.editor";
	
	public static void trace(Object obj, int i, String s) {
        Trace.trace(obj, TRACE_ID, i, s);
    }
    
    public static void trace(Object obj, int i, String s, Throwable ex) {
        Trace.trace(obj, TRACE_ID, i, s, ex);
    }
    
    /**
     * Level 0 or less is never enabled; with a configured level of 2, levels 1 and 2 return true
     * and level 3 returns false.
     */
    public static boolean checkTraceLevel(int aLevel){
		if(aLevel > 0 && 
				Trace.getTraceLevel(TRACE_ID) >= aLevel) {
			return true;
		}
		return false;
    }
    

}
