// Stand-in for RSE's org.eclipse.rse.subsystems.files.core.SystemIFileProperties, written from this plug-in's callers:
// reads the file's persistent properties DIRTY ("true"/"false") and REMOTE_FILE_TIMESTAMP (a long).
package org.eclipse.rse.subsystems.files.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class SystemIFileProperties {
	public static final QualifiedName DIRTY = new QualifiedName("org.eclipse.rse.subsystems.files.core", "dirty");
	public static final QualifiedName REMOTE_FILE_TIMESTAMP = new QualifiedName("org.eclipse.rse.subsystems.files.core", "remoteFileTimeStamp");

	private final IFile file;

	public SystemIFileProperties(IFile file) {
		this.file = file;
	}

	public boolean getDirty() {
		return Boolean.parseBoolean(get(DIRTY));
	}

	public long getRemoteFileTimeStamp() {
		String value = get(REMOTE_FILE_TIMESTAMP);
		return value == null ? 0 : Long.parseLong(value);
	}

	private String get(QualifiedName key) {
		try {
			return file.getPersistentProperty(key);
		} catch (CoreException e) {
			return null;
		}
	}
}
