/*
 * Keeps a process-wide, synchronized cache of copybook contents keyed by path, plus a table per
 * source file that maps copybook names to those paths. It also notifies listeners of a source file
 * when a copybook that file uses changes in the workspace. Contents are held through weak
 * references registered on a reference queue, so the garbage collector can reclaim them;
 * checkQueue drains that queue and drops the matching entries from the forward and backward maps.
 * The first storeChars call registers a POST_CHANGE workspace listener that walks each delta and
 * evicts changed, added or removed files through innerRemovePath, which then calls the listeners
 * of every source file whose table refers to the evicted path.
 */
package com.ibm.systemz.common.editor.cache;

import com.ibm.ftt.common.tracing.Trace;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;

public class CopybookCache {
	private final static boolean debug = false;


	/**
	 * Registered per source file through addCopybookCacheListener; innerRemovePath calls it with
	 * the evicted path when that path appears in the file's name-to-path table.
	 */
	public static interface ICopybookCacheListener {

		/**
		 * @param path The PDS path of the copybook if it is a pds member, or the full path if it is a USS folder
		 */
		public void copybookModified(IPath path);

	}

	/**
	 * Pairs a path string with its characters; getCopybookData(IPath) fills both fields, and
	 * returns null instead of an instance when nothing is cached.
	 */
	public static class CopybookData {
		protected String path = null;
		protected char[] inputChars = null;

		public CopybookData() {
		}

		public CopybookData(String path, char[] chars) {
			this.path = path;
			this.inputChars = chars;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public char[] getInputChars() {
			return inputChars;
		}

		public void setInputChars(char[] inputChars) {
			this.inputChars = inputChars;
		}

	}

	protected static class CacheUpdateResourceListener implements
			IResourceChangeListener {

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			
			if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
				// Purges reclaimed entries first, so the emptiness test below counts only contents
				// that are still reachable.
				checkQueue();
				// copybookCache is non-null here, because this listener is only created in
				// storeChars after that map is initialised.
				if ( copybookCache.isEmpty())
					return;
				processDelta(event.getDelta());
			}
			
		}

		protected void processDelta(IResourceDelta delta) {
			// Deltas of any other kind are ignored, and their children are not visited either.
			if ((delta.getKind() & (IResourceDelta.CHANGED | IResourceDelta.ADDED | IResourceDelta.REMOVED)) == 0) {
				return;
			}
		
			// Only file nodes are evicted; folders and projects are just walked. Example: editing
			// /P/COPY/A.cpy gives deltas for P, COPY and A.cpy, and only A.cpy reaches
			// innerRemovePath.
			if (delta.getResource().getType() == IResource.FILE) {
				IPath fullPath = delta.getFullPath();
				innerRemovePath(fullPath);
			}
			IResourceDelta[] deltas = delta.getAffectedChildren();
			for (int i = 0; i < deltas.length; i++) {
				processDelta(deltas[i]);
			}
		}
	};

	/**
	 * Per source file, maps a copybook name (member or LIB.member) to the path its contents are
	 * stored under in copybookCache.
	 */
	protected static Hashtable<IFile, Hashtable<String,IPath>> copybookPathCache;
	/**
	 * An entry can outlive its array until checkQueue removes it, so get() on the reference may
	 * return null.
	 */
	protected static Hashtable<IPath, WeakReference<char[]>> copybookCache;
	/**
	 * Keyed by the reference object itself, so a reference polled from refQueue can be traced back
	 * to its path.
	 */
	protected static Hashtable<WeakReference<char[]>, IPath> backwardsLookupCache;
	protected static Hashtable<IFile, ListenerList> copybookCacheListeners;
	protected static ReferenceQueue<char[]> refQueue;
	protected static CacheUpdateResourceListener listener;

	public synchronized static void clearCopybookCache(String fullyQualifiedPDSMemberName) {
		clearCopybookCache(new Path(fullyQualifiedPDSMemberName));
	}

	public synchronized static void clearCopybookCache(IPath path) {
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		clearCopybookCache(file);
	}
	
	public synchronized static void clearCopybookCache(IFile file) {
		try {
			ListenerList listeners = copybookCacheListeners == null ? null : copybookCacheListeners.remove(file);
			if (listeners != null) {
				listeners.clear();
			}
			// Throws NullPointerException when no path table exists for this file, which the catch
			// treats as nothing cached; contents in copybookCache stay in place.
			copybookPathCache.remove(file).clear();
		}
		catch (NullPointerException e) {
			// nothing was cached for this file
		}
		finally {
			checkQueue();
		}
	}	

	public synchronized static void storeChars(String fullyQualifiedPDSMemberName, char[] chars) {
		storeChars(new Path(fullyQualifiedPDSMemberName), chars);
	}
	
	public synchronized static void storeChars(IPath path, char[] chars) {
		if ( path == null) {
			return;
		}
		// The maps, the queue and the workspace listener are created lazily on the first store;
		// until then the read methods return null.
		if (copybookCache == null) {
			copybookCache = new Hashtable<IPath, WeakReference<char[]>>();
		}
		if (backwardsLookupCache == null) {
			backwardsLookupCache = new Hashtable<WeakReference<char[]>, IPath>();
		}
		if (refQueue == null) {
			refQueue = new ReferenceQueue<char[]>();
		}
		if (listener == null) {
			listener = new CacheUpdateResourceListener();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(listener,
					IResourceChangeEvent.POST_CHANGE);
		}
		checkQueue();
		
		// Storing null acts as an eviction and also notifies the listeners of every source file
		// that refers to this path.
		if (chars == null) {
			innerRemovePath(path);
		} else {
			// A new reference replaces the earlier one in copybookCache, but the earlier one stays
			// in backwardsLookupCache until its array is collected; innerRemoveChars checks
			// identity, so the newer entry survives.
			WeakReference<char[]> ref = new WeakReference<char[]>(chars,refQueue);
			
			copybookCache.put(path, ref);
	
			backwardsLookupCache.put(ref, path);
		}
	}
	
	public synchronized static void storePath(IFile srcFile, String copyName, String lib, String path) {
		// Builds LIB.member, or uses the bare name when the library is null or empty. Example: lib
		// "SYSLIB" and copyName "ABC" give "SYSLIB.ABC".
		String copybookFileName = lib != null && !lib.isEmpty() ? lib.concat(".".concat(copyName)) : copyName;
		storePath(srcFile,copybookFileName,new Path(path));
	}
	
	public synchronized static void storePath(IFile srcFile, String fullyQualifiedPDSMemberName, String path) {
		storePath(srcFile,fullyQualifiedPDSMemberName,new Path(path));
	}
	
	public synchronized static void storePath(IFile srcFile, String copyName, String lib, IPath path) {
		storePath(srcFile,lib != null && !lib.isEmpty() ? lib.concat(".".concat(copyName)) : copyName,path);
	}
	
	public synchronized static void storePath(IFile srcFile, String fullyQualifiedPDSMemberName, IPath path) {
		if ( path == null) {
			return;
		}
		if (copybookPathCache == null) {
			copybookPathCache = new Hashtable<IFile, Hashtable<String,IPath>>();
		}
		// With a null source file nothing is recorded; with a null name the file's inner table is
		// created but left empty.
		if (srcFile != null) {
			if ( copybookPathCache.get(srcFile) == null) {
				copybookPathCache.put(srcFile, new Hashtable<String,IPath>());
			}
			
			if (fullyQualifiedPDSMemberName != null)
				copybookPathCache.get(srcFile).put(fullyQualifiedPDSMemberName,path);
		}
	}
	
	public synchronized static CopybookData getCopybookData(IFile srcFile, String copyName, String lib){
		String copybookFileName = lib != null && !lib.isEmpty() ? lib.concat(".".concat(copyName)) : copyName;
		return getCopybookData(srcFile,copybookFileName);
	}
	
	public synchronized static CopybookData getCopybookData(IFile srcFile, String fullyQualifiedPDSMemberName){
		// A known file with an unknown name yields a null path, which the IPath overload also
		// turns into null.
		if ( copybookPathCache == null || srcFile == null || copybookPathCache.get(srcFile) == null || fullyQualifiedPDSMemberName == null) {
			return null;
		}
		return getCopybookData(copybookPathCache.get(srcFile).get(fullyQualifiedPDSMemberName));
	}
	
	public synchronized static char[] getChars(IFile srcFile, String copyName, String lib){
		String copybookFileName = lib != null && !lib.isEmpty() ? lib.concat(".".concat(copyName)) : copyName;
		return getChars(srcFile,copybookFileName);
	}
	
	public synchronized static char[] getChars(IFile srcFile, String fullyQualifiedPDSMemberName){
		// Callers must pass a non-null srcFile and name, because Hashtable.get throws
		// NullPointerException for a null key.
		if ( copybookPathCache == null || copybookPathCache.get(srcFile) == null ) {
			return null;
		}
		return getChars(copybookPathCache.get(srcFile).get(fullyQualifiedPDSMemberName));
	}
	
	public synchronized static CopybookData getCopybookData(IPath path){
		if ( copybookCache == null || path == null) {
			return null;
		}
		CopybookData data = new CopybookData();
		data.inputChars = getChars(path);
		if (data.inputChars == null) {
			return null;
		}
		data.path = path.toString();
		return data;
	}

	public synchronized static char[] getChars(String fullyQualifiedPDSMemberName){
		return fullyQualifiedPDSMemberName == null ? null : getChars(new Path(fullyQualifiedPDSMemberName));
	}
	
	public synchronized static char[] getChars(IPath path){
		if ( copybookCache == null || path == null) {
			return null;
		}
		
		checkQueue();
		
		WeakReference<char[]> ref = copybookCache.get(path);
		
		// get() can return null when the array was collected but its reference is not yet
		// enqueued, so callers must handle null either way.
		return ref == null ? null : ref.get();
	}
	
	protected synchronized static void innerRemoveChars( WeakReference<char[]> ref) {
		IPath path = backwardsLookupCache.remove(ref);
		
		// Removes the forward entry only if it still holds this exact reference, so a path stored
		// again since then keeps its newer contents.
		if (path != null && ref.equals(copybookCache.get(path))) {
			copybookCache.remove(path);
		}
	}
	
	/**
	 * Under the class lock, drops the contents for the path and collects the source files that map
	 * any name to it, then calls their listeners after the block ends; the name-to-path entries
	 * are kept, so later lookups find the path but get null contents.
	 */
	protected static void innerRemovePath(IPath path) {
		List<IFile> filesToNotify = new ArrayList<IFile>();
		synchronized ( CopybookCache.class) {
			WeakReference<char[]> ref = copybookCache.remove(path);
	
			if (ref != null) {
				backwardsLookupCache.remove(ref);
			}
			if ( copybookPathCache != null )
			for ( IFile srcFile : copybookPathCache.keySet() ) {
				if ( copybookPathCache.get(srcFile) != null ) {
					if ( copybookPathCache.get(srcFile).containsValue(path)) {
						filesToNotify.add(srcFile);
					}
				}
			}
		}
		for ( final IFile file : filesToNotify  ) {
			ListenerList fileListeners = copybookCacheListeners == null ? null : copybookCacheListeners.get(file);
			if ( fileListeners != null ) {
				Object[] listeners = fileListeners.getListeners();
				for ( int i=0; i<listeners.length; i++ ) {
					final ICopybookCacheListener listener = (ICopybookCacheListener) listeners[i];
					// SafeRunner passes an exception from one listener to handleException for
					// tracing, and the remaining listeners are still called.
					SafeRunner.run(new ISafeRunnable() {
						
						@Override
						public void handleException(Throwable exception) {
							Trace.trace(CopybookCache.class,
									"com.ibm.systemz.common.editor", 1,
									"Exception caught calling listener for path " + path+" on src File "+file,
									exception);
						}
						
						@SuppressWarnings("synthetic-access")
						@Override
						public void run() throws Exception {
							listener.copybookModified(path);
						}
					});
				}
			}
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private static synchronized void checkQueue() {
		if (refQueue == null)
			return;
		WeakReference<char[]> ref;
		// Polls without blocking until the queue is empty; each reference returned has lost its
		// array.
		while ((ref = (WeakReference<char []>) refQueue.poll()) != null)
			innerRemoveChars(ref);
	}

	public static synchronized void addCopybookCacheListener(IFile srcFile,
			ICopybookCacheListener listener) {
		if ( copybookCacheListeners == null ) {
			copybookCacheListeners = new Hashtable<IFile, ListenerList>();
		}
		if (copybookCacheListeners.get(srcFile) == null) {
			copybookCacheListeners.put(srcFile, new ListenerList() );
		}
		copybookCacheListeners.get(srcFile).add(listener);
	}

	public static synchronized void removeCopybookCacheListener(ICopybookCacheListener listener) {
		if (copybookCacheListeners == null )
			return;
		Collection<ListenerList> listeners = copybookCacheListeners.values();
		// Removes the listener from every source file's list; emptied lists stay in the table
		// until clearCopybookCache drops them.
		for ( ListenerList list : listeners ) {
			list.remove(listener);
		}
	}

}
