/*
 * Drives a concrete autosave controller and its preference page in a live workbench. Each test
 * creates a fresh file in its own project and opens it in a text editor made dirty by an inserted
 * prefix. It then polls the backup tree the controller writes under its backup location. The
 * static `AutosaveTestController.instance` is what the test page uses to apply its settings, and
 * what `closeEditors` uses to switch autosave off after every test, so each test assigns it before
 * backups start or the page opens.
 */
package com.ibm.systemz.common.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.rse.subsystems.files.core.SystemIFileProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.preferences.AbstractAutosavePreferencePage;
import com.ibm.systemz.common.editor.preferences.Messages;

/** Autosave backups of dirty editors and the autosave preference page. */
public class AbstractAutosaveControllerTest {

	/**
	 * Keys of the autosave switch and of the backup frequency in minutes; tests write them
	 * straight into the shared store, so they must match the keys the page and controller read.
	 */
	private static final String AUTOSAVE = "com.ibm.systemz.common.editor.pref_autosave";
	private static final String FREQUENCY = "com.ibm.systemz.common.editor.pref_autosave_freq";

	/**
	 * Deletes any file left by an earlier run before creating it, so the content and modification
	 * stamp always start from the given text.
	 */
	private static IFile file(String project, String name, String text) throws CoreException {
		IProject p = TestWorkbench.openProject(project);
		IFile file = p.getFile(name);
		if (file.exists()) {
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return file;
	}

	/**
	 * Runs on the UI thread and inserts "unsaved " at offset 0 without saving: for "saved text"
	 * the buffer becomes "unsaved saved text" while the workspace file is unchanged, and that
	 * difference is what a backup must show.
	 */
	private static ITextEditor openDirty(IFile file) throws Exception {
		return TestWorkbench.ui(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).replace(0, 0, "unsaved ");
			return editor;
		});
	}

	/**
	 * Polls every 50 ms and fails with "timed out" once 20 seconds pass; the condition is tested
	 * first, so one that already holds returns without sleeping.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Gives null instead of throwing while the backup does not exist yet, so polling conditions
	 * can compare contents safely.
	 */
	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Closes without saving so dirty buffers never reach the workspace, then switches autosave off
	 * so no backup thread carries into the next test.
	 */
	@AfterEach
	public void closeEditors() throws Exception {
		TestWorkbench.ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		if (AutosaveTestController.instance != null) {
			AutosaveTestController.instance.applyPreferenceUpdates(false, 5);
		}
	}

	@Test
	public void backsUpDirtyEditorsUntilThePageTurnsAutosaveOff() throws Exception {
		IFile file = file("autosavetest", "a.txt", "saved text");
		// Defaults are loaded first so keys the test does not set still hold the page's default
		// values.
		AbstractAutosavePreferencePage.initDefaults(AutosaveTestController.STORE);
		AutosaveTestController.STORE.setValue(AUTOSAVE, true);
		AutosaveTestController.STORE.setValue(FREQUENCY, 0); // no wait between backups
		// Assigned to the static field before anything else, so the page's update and the
		// after-each cleanup reach this controller.
		AutosaveTestController controller = AutosaveTestController.instance = new AutosaveTestController();
		File backup = controller.getBackupFile(file);
		// Backups sit under an "autosave" folder that mirrors project and file path, as the next
		// assertion checks for a.txt.
		File root = new File(controller.getBackupLocation(), "autosave");
		assertEquals(new File(root, "autosavetest/a.txt"), backup);
		File timestamps = new File(root, "timestamps.properties");
		// Removing both files first means the wait below can succeed only on a backup written by
		// this test.
		backup.delete();
		timestamps.delete();
		ITextEditor editor = openDirty(file);
		controller.addEditor(editor);

		// The timestamps file must map the file's workspace path to its modification stamp;
		// String.valueOf turns a missing file's null into "null" so contains does not throw.
		waitFor(() -> "unsaved saved text".equals(read(backup))
				&& String.valueOf(read(timestamps)).contains("/autosavetest/a.txt=" + file.getModificationStamp()));

		TestWorkbench.ui(() -> {
			// Opened without blocking, so this same UI runnable can drive the page's widgets and
			// press OK.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.systemz.common.editor.test.autosave", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// The first checkbox is the autosave switch and must show the stored true; the
			// selection event is sent by hand because setSelection alone notifies no listeners.
			Button check = (Button) TestWorkbench.find((Composite) page.getControl(), c -> (c.getStyle() & SWT.CHECK) != 0);
			assertTrue(check.getSelection());
			check.setSelection(false);
			check.notifyListeners(SWT.Selection, new Event());
			Text minutes = (Text) TestWorkbench.find((Composite) page.getControl(), c -> c instanceof Text);
			// "0", "61" and "x" must each make the page invalid with the frequency error, and
			// typing "3" afterwards must clear it; KeyUp is the event that triggers validation.
			for (String invalid : new String[] { "0", "61", "x" }) {
				minutes.setText(invalid);
				minutes.notifyListeners(SWT.KeyUp, new Event());
				assertFalse(page.isValid(), invalid);
				assertEquals(Messages.preferencePage_AutosaveFreqError, page.getErrorMessage());
				minutes.setText("3");
				minutes.notifyListeners(SWT.KeyUp, new Event());
				assertTrue(page.isValid());
				assertNull(page.getErrorMessage());
			}
			// Presses OK by finding the control whose data is the OK id, which stores the values
			// and applies them through the page to the controller.
			TestWorkbench.find(dialog.getShell(), c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData())).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertFalse(AutosaveTestController.STORE.getBoolean(AUTOSAVE));
		assertEquals(3, AutosaveTestController.STORE.getInt(FREQUENCY));
		// With autosave off, a backup deleted after any running one ends must not come back within
		// the next half second.
		Thread.sleep(500); // a backup already running may end
		backup.delete();
		Thread.sleep(500);
		assertFalse(backup.exists());
	}

	@Test
	public void staleCheckRemoteTimestampsAndDelete() throws Exception {
		IFile file = file("autosavestale", "b.txt", "text");
		// A file in RemoteSystemsTempFiles carries a remote timestamp, which decides its staleness
		// below instead of its local content.
		IFile remote = file("RemoteSystemsTempFiles", "r.txt", "remote");
		remote.setPersistentProperty(SystemIFileProperties.REMOTE_FILE_TIMESTAMP, "100");
		AutosaveTestController controller = AutosaveTestController.instance = new AutosaveTestController();
		assertFalse(controller.isAutosaveStale(file));
		// autosave writes a backup directly, without the autosave switch or thread; closing the
		// editors afterwards keeps the backups.
		controller.autosave(openDirty(file));
		controller.autosave(openDirty(remote));
		closeEditors();
		assertEquals("unsaved text", read(controller.getBackupFile(file)));
		assertFalse(controller.isAutosaveStale(file));
		// Changing the local content after the backup makes it stale.
		file.setContents(new ByteArrayInputStream("changed".getBytes()), true, false, null);
		assertTrue(controller.isAutosaveStale(file));

		remote.setContents(new ByteArrayInputStream("changed".getBytes()), true, false, null);
		// For the remote copy a content change alone is not enough; only moving the remote
		// timestamp from 100 to 101 makes it stale.
		assertFalse(controller.isAutosaveStale(remote));
		remote.setPersistentProperty(SystemIFileProperties.REMOTE_FILE_TIMESTAMP, "101");
		assertTrue(controller.isAutosaveStale(remote));

		// While the file is marked dirty deleteBackup keeps the backup; once it is not dirty, the
		// backup goes with its emptied project folder, the remote backup stays, and a file without
		// a backup is not stale.
		file.setPersistentProperty(SystemIFileProperties.DIRTY, "true");
		controller.deleteBackup(file);
		assertTrue(controller.getBackupFile(file).exists());
		file.setPersistentProperty(SystemIFileProperties.DIRTY, "false");
		controller.deleteBackup(file);
		assertFalse(controller.getBackupFile(file).getParentFile().exists());
		assertTrue(controller.getBackupFile(remote).exists());
		assertFalse(controller.isAutosaveStale(file));
	}

	@Test
	public void stoppingWhileABackupRunsEndsTheThread() throws Exception {
		IFile file = file("autosavestop", "c.txt", "text");
		AbstractAutosavePreferencePage.initDefaults(AutosaveTestController.STORE);
		AutosaveTestController.STORE.setValue(AUTOSAVE, true);
		AutosaveTestController.STORE.setValue(FREQUENCY, 0);
		AutosaveTestController controller = AutosaveTestController.instance = new AutosaveTestController();
		ITextEditor editor = openDirty(file);
		// Thread snapshot taken before addEditor, so the new AutosaveThread is found as one that
		// was absent before.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Thread thread;
		synchronized (editor) { // holds the backup job inside autosave(editor)
			controller.addEditor(editor);
			thread = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
					&& t instanceof AbstractAutosaveController.AutosaveThread).findFirst().get();
			// Waits until the job is running, that is blocked on the editor lock, so stopping
			// happens mid-backup.
			waitFor(() -> ((AbstractAutosaveController.AutosaveThread) thread).job.getState() == Job.RUNNING);
			controller.applyPreferenceUpdates(false, 5);
		}
		// Once the lock is released the job can finish, and the thread must then end within five
		// seconds.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
