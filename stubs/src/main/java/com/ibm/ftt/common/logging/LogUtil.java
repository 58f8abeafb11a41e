// Stand-in for IBM FTT's com.ibm.ftt.common.logging.LogUtil, written from this plug-in's callers:
// severity is an IStatus severity; the entry goes to the Eclipse log.
package com.ibm.ftt.common.logging;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class LogUtil {
	public static void log(int severity, String message, String pluginId) {
		log(severity, message, pluginId, null);
	}

	public static void log(int severity, String message, String pluginId, Throwable t) {
		Platform.getLog(LogUtil.class).log(new Status(severity, pluginId, message, t));
	}
}
