package com.ibm.systemz.common.editor;

import com.ibm.etools.common.navigator.extensionpoints.IAutoSaveController;
import com.ibm.ftt.common.logging.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rse.core.SystemResourceManager;
import org.eclipse.rse.subsystems.files.core.SystemIFileProperties;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Controller to support autosave - and auto-recovery of editor contents.
 * </p>
 * The Autosave controller runs in a background daemon thread, and walks the list
 * of open editors.  For each dirty (i.e. unsaved changes) editor, its contents
 * are saved to a long-term file location (data area), so that the change may
 * be recoverable in case Workbench terminates unexpectedly before the file can
 * be saved.</p>
 * The controller is also responsible for deleting the backup files
 * when the corresponding editor is closed. </p>
 * The controller supports the following preferences.
 * <ul>
 *   <li>switch to enable/disable the Autosave function</li>
 *   <li>integer to define the frequency, in minutes, that editor contents are saved.</li>
 * </ul>
 * </p>
 * Changes to these preferences are processed at the next iteration,
 * i.e. changes take effect at the next activation of the controller.
 */
public abstract class AbstractAutosaveController implements  IAutoSaveController {

	public static final String COPY_RIGHT = "  Licensed Materials - Property of IBM, 5724-T07, Copyright IBM Corp. 2001, 2006 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	/**
	 * Root of backup file tree.
	 * </p>
	 * Derived from the backup location, plus "/autosave/".
	 * </p>
	 * Note: backup files are identified relative to this root, and the "name" of
	 * the backup file is the full file name associated with the source editor.
	 */
	private String _root;  
	
    /**
     * Frequency at which dirty compilation units are saved to backup, expressed in milliseconds</p> 
     * Default is every five minutes.  Can be modified by user.
     */
	private int _frequency;
	
    /**
     * List of open editors that are supported by that controller.
     */
	private List<IEditorPart> _editors = new CopyOnWriteArrayList<IEditorPart>();
	
	/**
	 * Daemon thread used to perform the autosave operations.
	 */
	private AutosaveThread _thread;
	
    /**
     *  Listener added to be notified when an editor is closed.
     */
	private IPartListener _partListener;
	
    /**
     *  Listener added to be notified when a Workbench page is opened.
     */
	private IPageListener _pageListener;
    
    /**
     * Instantiates an autosave controller.
     * </p>
     * In addition to this constructor, implementor must provide the following.
     * <ul>
     *   <li>the editor preference store<li>
     *   <li>client-local path for backup files</li>
     * </ul>
     * </p>
     */
	public AbstractAutosaveController() {
		// Preferences are read before the root so the frequency is set first. Both steps call the
		// abstract hooks from this constructor, so subclass implementations must not depend on
		// their own instance fields.
		initializePreferences();
		initializeRoot();
	}
	
    /**
     * Sets up preference store defaults.
     */
	private void initializePreferences() {
		IPreferenceStore store = getEditorPreferenceStore();
		// These defaults apply only while the user has set no value: autosave on, every 5 minutes.
		store.setDefault("com.ibm.systemz.common.editor.pref_autosave", true);
		store.setDefault("com.ibm.systemz.common.editor.pref_autosave_freq", 5);
		int freq = store.getInt("com.ibm.systemz.common.editor.pref_autosave_freq");
		setFrequency(freq);
	}

	/**
	 * Returns the <i>Enabled</i> flag from the preference store.
	 * 
	 * @return boolean true if Autosave enabled in preferences
	 */
	private boolean autoSave() {
		IPreferenceStore store = getEditorPreferenceStore();
		return store.getBoolean("com.ibm.systemz.common.editor.pref_autosave");
	}

     /**
     * Initializes the location of backup files.
     */
	private void initializeRoot() {
		// Root is the backup location plus separator, "autosave" and separator. For example
		// "/data" gives "/data/autosave/". The trailing separator lets file paths and
		// "timestamps.properties" be appended directly.
		StringBuffer buffer = new StringBuffer(getBackupLocation());
		buffer.append(File.separatorChar );
		buffer.append("autosave");		
		buffer.append(File.separatorChar);
		_root = buffer.toString();
	}
	
	
	/**
     * Adds the specified editor to the list of edditors that are managed by the controller.
     * <p>
     * This method starts the daemon thread on its first invocation.
     * <p>
     * Invoked when an editor is opened.
     * </p>
     * @param editor - editor to be added
     */
    public synchronized void addEditor(IEditorPart editor) {
    	// Each editor is recorded once. startDaemon does nothing while a thread is running or
    	// autosave is off, so in practice only the first added editor starts it.
    	if (editor == null) return;
    	
    	if (!_editors.contains(editor)) {
    		_editors.add(editor);
    		startDaemon(editor.getEditorSite().getPage());
    	}
    }
    
	/**
     * Returns the backup file that corresponds to the specified local compilation unit.
     * <p>
     * The backup location is derived from the complete path to
     * the original compilation unit, appended to the backup root.
     * </p>
     * @param file to be checked
     * @return file backup file, may be non-existent
	 */
	public File getBackupFile(IFile file) {		
		// The workspace full path is appended to the root, so the backup tree mirrors the
		// workspace tree, e.g. "/P/src/a.cbl" under the autosave root.
		return new File(_root  + String.valueOf(file.getFullPath()));
	}
	
    /**
     * Deletes backup file for the file referenced by the speficied editor.
     * </p>
     * @param editor editor being closed
     */
	public void deleteBackup(IEditorPart editor) {
    	IEditorInput editorInput = editor.getEditorInput();
    	if (editorInput == null) return;
		if(editorInput instanceof FileEditorInput){
    		FileEditorInput feInput = (FileEditorInput)editorInput;
    		deleteBackup(feInput.getFile());
     	}		
    }
    
    
	/**
     * Deletes backup file for the specified file.
     * </p>
     * This method is called when an editor is closed.
     * </p>
     * Note: the backup data is <i>only</i> deleted when the local compilation unit
     * is not dirty (flag in properties).
     * </p>
     * @param file whose backup data is to be deleted
     */
	public void deleteBackup(IFile file) {
		if (file == null) return;

		SystemIFileProperties properties = new SystemIFileProperties(file);
		// A resource flagged dirty in its properties keeps its backup, so its unsaved changes stay
		// recoverable.
		if (properties.getDirty()) return;

        File backup = getBackupFile(file);
        if (backup.exists()) {
        	try {
				backup.delete();
				
				// go up through parents, delete empties				
				backup = backup.getParentFile();
				// Walks upward, deleting each directory left empty. It stops at any directory
				// named "autosave", which keeps the root and its timestamps file.
				while (backup != null && backup.list().length == 0 && !backup.getName().equals("autosave")) {
					backup.delete();
					backup = backup.getParentFile();
				}
				
			} catch (Exception e) {
				LogUtil.log(IStatus.ERROR, "Error deleting autosave bacukp: ", Activator.PLUGIN_ID, e);
			}
            // The timestamp entry is dropped and the file rewritten whenever a backup existed,
            // even if deleting it threw.
            getTimetsamps().remove(file.getFullPath().toString());
            saveTimestamps();
        }
	}
    
    /**
     * Updates the preferences maintained by the Autosave controller.
     * <p>
     * Preferences are <i>Enabled</i> and <i>Freq</i>.
     * </p>
     * @param autosave Autosave enabled
     * @param freq frequency in minutes that changes are saved</p>
     */
	public void applyPreferenceUpdates(boolean autosave, int freq) {		
		/*
		 * enabled and not running? -> start
		 * disabled and running?  -> stop
		 */
		if (_thread != null && autosave == false) {
			// The thread is interrupted first, so it schedules no further autosave job while the
			// backups are being removed.
			stopDaemon();
			for (int i = 0; i < _editors.size(); i++) {
				deleteBackup(_editors.get(i));
			}
			_editors.clear();
		}
		else if (_thread == null && autosave == true) {
			// The list is rebuilt rather than reused, so editors opened while autosave was off are
			// picked up. The daemon starts only if at least one editor is open, and it uses the
			// first editor's page.
			_editors = new CopyOnWriteArrayList<IEditorPart>(getOpenSystemTextEditors());
			if (_editors.size() > 0) {
				startDaemon(_editors.get(0).getEditorSite().getPage());
			}
		}
		
		
		// Applied in every case. A running thread reads the new value only at its next sleep, so
		// the current wait finishes with the old period.
		setFrequency(freq);
    }
    
	/**
	 * Sets the frequency at which Autsave data is stored.
	 * </p>
	 * Note: Argument is in minutes, internal storge units are milliseconds. 
	 * </p>
	 * @param minutes numeric
	 */
	private void setFrequency(int minutes) {
		// Minutes to milliseconds: 5 gives 300000.
		_frequency = minutes * 60 * 1000;
	}
    
	/**
     * Starting daemon to perform autosaves and creates Part/Page listeners.
     * @param  page workbench page of the editor being added
     */
    private synchronized void startDaemon(IWorkbenchPage page) {

    	// At most one thread exists at a time, and none while the preference is off. The part
    	// listener goes on every existing page.
    	if (_thread == null && autoSave()) {
	        _thread = new AutosaveThread();
	        _thread.start();
	
	        IPartListener listener = getPartListener();
	        List pages = getWorkbenchPages();
	        for (int i = 0; i < pages.size(); i++) {
	            ((IWorkbenchPage)pages.get(i)).addPartListener(listener);
	        }
	        
	        IWorkbench workbench = PlatformUI.getWorkbench();
	        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
	        for(int i = 0; i < windows.length; i++) {
	            // Windows get the page listener so that pages opened later also receive the part
	            // listener.
	            windows[i].addPageListener(getPageListener());
	        }
    	}
    }
    
    /**
     * @return IPartListener listener which tracks closing of editors.
     */
    private IPartListener getPartListener() {
        // One lazily created instance is shared, so removePartListener in stopDaemon removes the
        // same object that was added.
        if (_partListener == null) {
            _partListener = new IPartListener() {
	                public void partActivated(IWorkbenchPart part) {}
	                public void partBroughtToTop(IWorkbenchPart part) {}    
	                public void partClosed(IWorkbenchPart part) {
	                    // Only editors tracked here are handled. The daemon stops with the last
	                    // one, and a closed editor's backup is deleted only if it was not dirty.
	                    if (_editors.remove(part)) {
	                        if (_editors.isEmpty()) stopDaemon();
	                    	if (part instanceof ITextEditor && !((ITextEditor)part).isDirty()) {
	                    		deleteBackup((ITextEditor)part);
	                    	}
	                	}
	                }
	                public void partDeactivated(IWorkbenchPart part) {}
	                public void partOpened(IWorkbenchPart part) {}	                    	        
	            };
        }
        return _partListener;
    }
    
    /**
     * Creates page listener used to track opening of new windows in the Workbench.
     * @return IPageListener listener
     */    
    private IPageListener getPageListener() {
        if (_pageListener == null) {
            _pageListener = new IPageListener() {
                public void pageActivated(IWorkbenchPage page) {}
                public void pageClosed(IWorkbenchPage page) {}
                public void pageOpened(IWorkbenchPage page) {page.addPartListener(getPartListener());}                
            };
        }
        return _pageListener;
    }
    
	private synchronized void stopDaemon() {
		
        // Part listeners are removed from all pages, but the page listener stays on the windows.
        IPartListener listener = getPartListener();
		List pages = getWorkbenchPages();
		for (int i = 0; i < pages.size(); i++) {
            ((IWorkbenchPage)pages.get(i)).removePartListener(listener);
        }
		
		if (_thread != null) {
			_thread.interrupt();
			
			try {
				// Waits at most one second. The reference is dropped even if the thread is still
				// running, so a later start creates a new thread.
				_thread.join(1000);
			} catch (InterruptedException e) {
				LogUtil.log(IStatus.ERROR, "AutosaveController.applyPreferenceUpdates: Exception waiting for thread to join", Activator.PLUGIN_ID, e);
			}
			
			_thread = null;
		}		
	}
	
	protected List<IWorkbenchPage> getWorkbenchPages() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
        List<IWorkbenchPage> pageList = new ArrayList<IWorkbenchPage>(5);
		for(int i = 0; i < windows.length; i++) {
            IWorkbenchPage[] pages =  windows[i].getPages();
            for (int j = 0; j < pages.length; j++) {
                IWorkbenchPage workbenchPage = pages[j];
                pageList.add(workbenchPage);
            }
        }
		return pageList;  
	}
    
	/**
	 * Timestamps of the backup files, keyed by full file path.
	 */
	private Properties _timestamps;
	
	/**
	 * Loaded lazily from the root's "timestamps.properties". An unreadable file is logged and
	 * deleted, so the next save writes it afresh.
	 */
	private Properties getTimetsamps() {
		if (_timestamps == null) {
			_timestamps = new Properties ();
			File file = new File(_root  + "timestamps.properties");
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					_timestamps.load(in);
				} catch (IOException e) {
					LogUtil.log(IStatus.ERROR, "Error reading timestamps file ", Activator.PLUGIN_ID, e);
					file.delete();
				}
			}
		}
		return _timestamps;
	}

    /**
     * Persists timestamp properties to disk.
     */
	private void saveTimestamps() {
		// Nothing is written when the timestamps were never loaded.
		if (_timestamps != null) {
			File file = new File(_root  + "timestamps.properties");
			try (FileOutputStream out = new FileOutputStream(file)) {
				_timestamps.store(out, "Editor autosave timestamps");	
			} catch (IOException e) {
				LogUtil.log(IStatus.ERROR, "Error saving timestamps file ", Activator.PLUGIN_ID, e);
			}
		}
	}
    
    private long getTimestamp(IFile file) {
    	// remote temp files use the remote timestamp, others the local modification stamp
    	if (file.getProject().getName().equals(SystemResourceManager.getRemoteSystemsTempFilesProject().getName())) {
    		SystemIFileProperties properties = new SystemIFileProperties(file);
    		return properties.getRemoteFileTimeStamp();
    	}
    	else return file.getModificationStamp();
    }
    
    /**
     * True when the source changed since its backup was written. A missing entry is logged and
     * counts as not stale.
     */
    public boolean isAutosaveStale(IFile file) {
    	 String storedTimestamp = getTimetsamps().getProperty(file.getFullPath().toString());
		 if (storedTimestamp == null) {
			 LogUtil.log(IStatus.ERROR, "AutosaveController: stored timestamp not found for file: " + file.getFullPath(), Activator.PLUGIN_ID);
			 return false;
		 }
		 long currentTimestamp = getTimestamp(file);
		 // A malformed stored value makes Long.parseLong throw NumberFormatException.
		 if (currentTimestamp != Long.parseLong(storedTimestamp)) return true;
		 else return false;
    }
    
	protected abstract String getBackupLocation();
	protected abstract IPreferenceStore getEditorPreferenceStore();
	protected abstract List<IEditorPart> getOpenSystemTextEditors();
	
	
    class AutosaveThread extends Thread {
    	
       	AutosaveJob job;
    	
        public AutosaveThread() {
        	super("Autosave Thread");
        	job = new AutosaveJob();
        	// A daemon thread never keeps the JVM alive at shutdown.
        	setDaemon(true);
        }
        public void run() {
    		try {
				while(true) {
					
					// Sleeping first means the first autosave happens one full period after start.
					// An interrupt during the sleep or the join ends the thread.
					sleep(_frequency);
					
					try {
						job.schedule();
						// Joining keeps runs from overlapping, and the next period counts from the
						// end of this one.
						job.join();
					} catch (InterruptedException e) {
						LogUtil.log(IStatus.ERROR, "Exception while autosaving", Activator.PLUGIN_ID, e);
						return;
					}
				}        	
    		}catch (InterruptedException e) {
				return;
    		}
        }
    }
    
    class AutosaveJob extends Job {

		public AutosaveJob() {
			super(Messages.AUTOSAVE_JOBNAME);
		}

		/* 
		 * Scans the list of open editors, and for each dirty
		 * editor, does the following:
		 * - obtains the local IFile of the current editor input
		 * - copies the contents of the editor to the backup file corresponding to
		 *    the IFile.
		 * 
		 */
        protected IStatus run(IProgressMonitor monitor) {
            monitor.beginTask("", _editors.size());
           
            String taskname = Messages.AUTOSAVE_PROGRESS;
            
            // _editors is copy-on-write, so this loop sees a snapshot and is unaffected by editors
            // added or closed meanwhile.
            for (IEditorPart editor : _editors) {
               if (editor.isDirty()) {
                    Tracer.trace(this, 1, "Autosave of " + editor.getTitle() + " started.");
                    
                    String msg = NLS.bind(taskname, editor.getEditorInput().getName());
                    monitor.subTask(msg);
                    autosave(editor);
                    monitor.worked(1);
                    
                    Tracer.trace(this, 1, "Autosave of " + editor.getTitle() + " completed.");
                }
            }
            // Timestamps are persisted once per run, after all editors.
            saveTimestamps();
            monitor.done();
            return Status.OK_STATUS;
        }
	}
    
	public void autosave(IEditorPart editor){

		// Locking on the editor keeps two autosaves of the same editor from writing its backup at
		// once.
		synchronized (editor) {
			
			IEditorInput editorInput = editor.getEditorInput();
			if(!(editorInput instanceof FileEditorInput))
				return;
			
			IDocumentProvider docProvider = null;
			Document doc = null;
			PrintStream out = null;
			
			try {			
				IFile file = ((FileEditorInput)editorInput).getFile();
				File outFile = null;			
				String contents;
				Properties timestamps = null;
				
				if(editor instanceof ITextEditor){
					ITextEditor textEditor = (ITextEditor) editor;
					docProvider = textEditor.getDocumentProvider();
					if(docProvider != null){
						// A provider returning a non-Document IDocument throws here; the catch
						// below logs it.
						doc = (Document)docProvider.getDocument(editor.getEditorInput());
						
						outFile = getBackupFile(file);					
						File parentFile = outFile.getParentFile();
						if(!parentFile.exists())
							parentFile.mkdirs();			
						// Contents are always written as UTF-8, and the existing backup is
						// truncated.
						out = new PrintStream( new BufferedOutputStream( new FileOutputStream (outFile)), true, "UTF-8");
						contents = doc.get();
						out.print(contents);
						
						timestamps = getTimetsamps();
						// Records the source stamp at backup time; isAutosaveStale compares
						// against this value.
						timestamps.setProperty(file.getFullPath().toString(), String.valueOf(getTimestamp(file)));

					}
					
				}
			}
			catch (Exception e) {
				LogUtil.log(IStatus.ERROR, "Error autosaving " + editor.getTitle(), Activator.PLUGIN_ID, e);
			}
			
			finally{					
				// Closing flushes the buffered stream, including when writing failed.
				if(out != null)
					out.close();
			}
			
		}
	}

}
