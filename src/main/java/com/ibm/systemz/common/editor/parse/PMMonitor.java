package com.ibm.systemz.common.editor.parse;

import lpg.runtime.Monitor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An LPG monitor cancelled with its progress monitor.
 */
public class PMMonitor implements Monitor {

	private IProgressMonitor monitor;

	public PMMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public boolean isCancelled() {
		return monitor != null && monitor.isCanceled();
	}
}
