/*
 * Exercises CopybookCache, which maps a source file plus copybook name and library to a copybook
 * path, and maps that path to the copybook's characters. The tests change, delete and re-create
 * workspace files, then check two things: the characters for the affected path are evicted, and
 * listeners registered for the source are told the path. Other files and other sources' listeners
 * must stay untouched. All tests share one project that is re-created before them, and some first
 * set the class's static fields to null.
 */
package com.ibm.systemz.common.editor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The copybook cache and its eviction on workspace changes. */
public class CopybookCacheTest {

	/**
	 * Shared by all tests, so each test uses its own file names; file() fails on a name that
	 * already exists.
	 */
	private static IProject project;

	@BeforeAll
	public static void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("copybookcache");
		if (project.exists()) {
			// Deleting first removes files a previous run left behind, so file() can create them
			// again.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
	}

	private static IFile file(String name) throws CoreException {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		return file;
	}

	private static char[] store(IFile source, IFile copybook) {
		char[] chars = "       01 A PIC X.".toCharArray();
		// Maps the source, name COPYA and library SYSLIB to the copybook's path; storeChars then
		// caches the text under that path, which getChars(source, name, library) follows.
		CopybookCache.storePath(source, "COPYA", "SYSLIB", copybook.getFullPath().toString());
		CopybookCache.storeChars(copybook.getFullPath(), chars);
		return chars;
	}

	@Test
	public void storesAndEvictsOnChangeAddAndRemove() throws CoreException {
		IFile source = file("PROG.cbl");
		IFile copybook = file("COPYA.cpy");
		List<IPath> modified = new ArrayList<>();
		CopybookCache.addCopybookCacheListener(source, modified::add);

		char[] chars = store(source, copybook);
		assertSame(chars, CopybookCache.getChars(source, "COPYA", "SYSLIB"));
		// The same path is expected under the single key SYSLIB.COPYA, library and name joined by
		// a period.
		assertEquals("/copybookcache/COPYA.cpy", CopybookCache.getCopybookData(source, "SYSLIB.COPYA").getPath());
		assertSame(chars, CopybookCache.getCopybookData(source, "COPYA", "SYSLIB").getInputChars());

		copybook.setContents(new ByteArrayInputStream("changed".getBytes()), true, false, null);
		// A content change evicts the characters and reports the copybook path to the source's
		// listener.
		assertNull(CopybookCache.getChars(source, "COPYA", "SYSLIB"));
		assertEquals(List.of(copybook.getFullPath()), modified);

		store(source, copybook);
		// Deletion and then re-creation each evict again, which together with the change above
		// makes 3 notifications.
		copybook.delete(true, null);
		assertNull(CopybookCache.getChars(copybook.getFullPath()));
		store(source, copybook);
		// Re-creates the deleted file, which reaches the cache as a workspace addition.
		file("COPYA.cpy");
		assertNull(CopybookCache.getChars(copybook.getFullPath()));
		assertEquals(3, modified.size());

		store(source, copybook);
		// After clearing, the source's path entry is gone and its listener is no longer told of
		// changes, so the count stays 3.
		CopybookCache.clearCopybookCache(source);
		assertNull(CopybookCache.getCopybookData(source, "COPYA", "SYSLIB"));
		copybook.setContents(new ByteArrayInputStream("again".getBytes()), true, false, null);
		assertEquals(3, modified.size());
	}

	@Test
	public void otherFilesAndSourcesAreLeftAlone() throws CoreException {
		IFile source = file("MAIN.cbl");
		IFile other = file("OTHER.cbl");
		IFile copybook = file("COPYB.cpy");
		List<IPath> modified = new ArrayList<>();
		List<IPath> otherModified = new ArrayList<>();
		// A listener that throws is registered first, and the listener after it is still expected
		// to be called.
		CopybookCache.addCopybookCacheListener(source, path -> {
			throw new IllegalStateException("listener fails");
		});
		CopybookCache.addCopybookCacheListener(source, modified::add);
		CopybookCache.addCopybookCacheListener(other, otherModified::add);
		char[] chars = "       01 B PIC X.".toCharArray();
		// Stored with a null library; it is read back below with an empty library and with none,
		// and both are expected to match.
		CopybookCache.storePath(source, "COPYB", null, new Path("/copybookcache/COPYB.cpy"));
		CopybookCache.storeChars("/copybookcache/COPYB.cpy", chars);

		// Changing a file no source refers to keeps COPYB cached and notifies no listener.
		file("UNRELATED.cpy").setContents(new ByteArrayInputStream("x".getBytes()), true, false, null);
		assertSame(chars, CopybookCache.getChars(source, "COPYB", ""));
		assertEquals(List.of(), modified);

		copybook.setContents(new ByteArrayInputStream("x".getBytes()), true, false, null);
		assertNull(CopybookCache.getChars(source, "COPYB"));
		assertEquals(List.of(copybook.getFullPath()), modified);
		// The other source's listener hears nothing, as COPYB is stored only for MAIN.cbl.
		assertEquals(List.of(), otherModified);
	}

	@Test
	public void copybooksCachedByPathOnlyAreAllEvictedInOneOperation() throws CoreException {
		// Starts with the static copybookPathCache field null; the copybooks below are stored by
		// path only, with no source.
		CopybookCache.copybookPathCache = null;
		IFile first = file("PATH1.cpy");
		IFile second = file("PATH2.cpy");
		char[] firstChars = "       01 C PIC X.".toCharArray();
		char[] secondChars = "       01 D PIC X.".toCharArray();
		CopybookCache.storeChars(first.getFullPath(), firstChars);
		CopybookCache.storeChars(second.getFullPath(), secondChars);
		// workspace.run batches both changes into one resource change event, and that single delta
		// must evict both paths.
		ResourcesPlugin.getWorkspace().run(monitor -> {
			first.setContents(new ByteArrayInputStream("x".getBytes()), true, false, null);
			second.setContents(new ByteArrayInputStream("y".getBytes()), true, false, null);
		}, null);
		assertNull(CopybookCache.getChars(first.getFullPath()));
		assertNull(CopybookCache.getChars(second.getFullPath()));
	}

	@Test
	public void clearingASourceWithoutListenersForgetsItsPaths() throws CoreException {
		// With the listener map null, clearing must still drop the source's stored paths.
		CopybookCache.copybookCacheListeners = null;
		IFile source = file("NOLISTENER.cbl");
		store(source, file("COPYN.cpy"));
		CopybookCache.clearCopybookCache(source);
		assertNull(CopybookCache.getCopybookData(source, "COPYA", "SYSLIB"));
	}

	@Test
	public void deltasOfOtherKindsAreSkipped() {
		IFile copybook = project.getFile("COPYK.cpy");
		char[] chars = "       01 K PIC X.".toCharArray();
		CopybookCache.storeChars(copybook.getFullPath(), chars);
		// Proxy delta of kind ADDED_PHANTOM, with the copybook as its resource; every other method
		// returns an empty IResourceDelta array.
		IResourceDelta phantom = (IResourceDelta) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IResourceDelta.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getKind" -> IResourceDelta.ADDED_PHANTOM;
					case "getResource" -> copybook;
					case "getFullPath" -> copybook.getFullPath();
					default -> new IResourceDelta[0];
				});
		// A delta of this kind is expected to leave the cached characters in place.
		new CopybookCache.CacheUpdateResourceListener().processDelta(phantom);
		assertSame(chars, CopybookCache.getChars(copybook.getFullPath()));
	}
}
