/*
 * Restarts the plug-in bundle and checks what its start does: it makes a new Activator instance,
 * deletes preprocessor map files whose recorded source file no longer exists, fills the image
 * registry, and sets the default CICS access method preference.
 */
package com.ibm.systemz.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.systemz.common.editor.preferences.ElshPreferenceConstants;

/** The plug-in starts. */
public class ActivatorTest {

	@Test
	public void startSetsDefaultImagesPreferencesAndCleansStaleMaps() throws Exception {
		// Kept to prove that the restart creates a different instance.
		Activator first = Activator.getDefault();
		assertNotNull(first);
		IProject project = TestWorkbench.openProject("activator"); //$NON-NLS-1$
		IFile source = project.getFile("kept.cbl"); //$NON-NLS-1$
		if (!source.exists()) {
			source.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		// Map files live in the "preproc" folder of the state location; each written here holds a
		// serialized map followed by a source file's workspace path.
		File preproc = first.getStateLocation().append("preproc").toFile(); //$NON-NLS-1$
		preproc.mkdirs();
		// One map points at the existing kept.cbl and the other at a file that was never created;
		// only the second must be removed.
		File kept = writeMap(preproc, "kept.map", source.getFullPath().toString()); //$NON-NLS-1$
		File stale = writeMap(preproc, "stale.map", "/activator/gone.cbl"); //$NON-NLS-1$ //$NON-NLS-2$

		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		bundle.stop();
		bundle.start();
		Activator started = Activator.getDefault();
		assertNotNull(started);
		assertNotSame(first, started);
		// Cleanup runs on a thread with a known name; joining it for up to 10 seconds makes the
		// checks below wait for it, and if no such thread exists the loop does nothing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (Messages.PREPROCESSOR_CLEANUP_THREAD.equals(thread.getName())) {
				thread.join(10000);
			}
		}
		assertFalse(stale.exists());
		assertTrue(kept.exists());

		// Fetched on the UI thread; every listed image must be present and 16 pixels wide.
		ImageRegistry registry = TestWorkbench.ui(() -> started.getImageRegistry());
		for (String image : Images.imagelist) {
			assertNotNull(registry.get(image), image);
			assertEquals(16, registry.get(image).getBounds().width, image);
		}
		assertEquals(ElshPreferenceConstants.ELSH_ACCESS_METHOD_INSTALLED,
				started.getPreferenceStore().getString(ElshPreferenceConstants.P_CICS_ACCESS_METHOD));
	}

	/**
	 * Writes an empty map and then the source path as two serialized objects.
	 */
	private static File writeMap(File folder, String name, String sourcePath) throws Exception {
		File file = new File(folder, name);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new HashMap<String, String>());
			out.writeObject(sourcePath);
		}
		return file;
	}
}
