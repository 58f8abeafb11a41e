// Stand-in for RSE's org.eclipse.rse.core.SystemResourceManager, written from this plug-in's callers.
package org.eclipse.rse.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

public class SystemResourceManager {
	/** The workspace project that holds files opened from remote systems */
	public static IProject getRemoteSystemsTempFilesProject() {
		return ResourcesPlugin.getWorkspace().getRoot().getProject("RemoteSystemsTempFiles");
	}
}
