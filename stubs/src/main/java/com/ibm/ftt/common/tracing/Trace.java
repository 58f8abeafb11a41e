// Stand-in for IBM FTT's com.ibm.ftt.common.tracing.Trace, written from this plug-in's callers:
// the level for an id is the system property "<id>.trace.level" (0, no tracing, by default).
package com.ibm.ftt.common.tracing;

public class Trace {
	public static int getTraceLevel(String id) {
		return Integer.getInteger(id + ".trace.level", 0);
	}

	public static void trace(Object obj, String id, int level, String message) {
		trace(obj, id, level, message, null);
	}

	public static void trace(Object obj, String id, int level, String message, Throwable t) {
		if (level > 0 && getTraceLevel(id) >= level) {
			System.out.println(id + " " + (obj instanceof Class ? ((Class<?>) obj).getName() : obj.getClass().getName()) + ": " + message);
			if (t != null)
				t.printStackTrace(System.out);
		}
	}
}
