package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.IEditorConstants;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

/**
 * Common operations for parse controllers that integrate with Preprocessors where they have copybooks in
 * the same location as the editable source
 *
 */
public class PreprocessorIntegrationUtils implements IEditorConstants {

	/*
	 * Load the map of editor markers replaced earlier that is tied to the parseResource
	 * 
	 * @param parseResource The file that is being worked on in the editor
	 * 
	 * @return A Map with the line number of the marker as the 
	 *   key and the replacement text (if any) that was replaced for the marker
	 */
	public static Map loadMarkerReplaceMap(IResource parseResource){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "loadMarkerReplaceMap");
		Map retval = null;
		if (parseResource != null && parseResource.exists())
		{
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				// Without a recorded name the method returns null and nothing is cleared.
				String indexName = parseResource.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH);
				if (indexName != null){
					File file = Activator.getDefault().getStateLocation().append("preproc").append(indexName).toFile(); //$NON-NLS-1$
					if (file.exists()){
						try {
							fis = new FileInputStream(file);
							ois = new ObjectInputStream(fis);
							Object obj = ois.readObject();
							if (obj instanceof Map){
								retval = (Map)obj;
							}
						} catch (FileNotFoundException e) {
							logException(e);
						} catch (IOException e) {
							logException(e);
						} catch (ClassNotFoundException e) {
							logException(e);
						} finally {
							try {
								// Closing the object stream also closes the file stream, so the
								// file stream is closed directly only when the object stream was
								// never created.
								if (ois != null){
									ois.close();
								} else if (fis != null){
									fis.close();
								}
							} catch (IOException e) {
								logException(e);
							}
						}
						// A null result covers read errors, unknown classes and content that is
						// not a Map. Each of these discards the stored state and both properties.
						if (retval == null){
							Tracer.trace(PreprocessorIntegrationUtils.class, 1, "loadMarkerReplaceMap: corruption occurred");
							clearOutSettings(parseResource);
						}
					} else {
						Tracer.trace(PreprocessorIntegrationUtils.class, 1, "loadMarkerReplaceMap: file missing");
						// A recorded name whose file has gone is treated the same as corruption.
						clearOutSettings(parseResource);
					}
				}
			} catch (CoreException e) {
				Tracer.trace(PreprocessorIntegrationUtils.class, 1, "parseResource is not local or not accessible so doesn't have session properties."); //$NON-NLS-1$
			}
			
		}
		return retval;
	}
	
	/*
	 * Save the map of editor markers replaced earlier that is tied to the editorFile
	 * 
	 * @param editorFile The file that is being worked on in the editor
	 * 
	 * @param editorMarkerReplaces A Map with the line number of the marker as the 
	 *   key and the replacement text (if any) that was replaced for the marker
	 */
	@SuppressWarnings("unchecked")
	public static void saveMarkerReplaceMap(IResource editorFile, Map<Integer, String> editorMarkerReplaces){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "saveMarkerReplaceMap");
		FileOutputStream fos= null;
		ObjectOutputStream oos = null;
		try {
			IPath path = Activator.getDefault().getStateLocation().append("preproc"); //$NON-NLS-1$
			File preproc = path.toFile();
			if (!preproc.exists()){
				preproc.mkdir();
			}
			File index = null;
			String indexName = null;
			try {
				indexName = editorFile.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH);
			} catch (CoreException e) {
				Tracer.trace(PreprocessorIntegrationUtils.class, 1, "Editor file is not local or not accessible so cannot get properties."); //$NON-NLS-1$
			}
			if (indexName != null){
				index = path.append(indexName).toFile();
				if(index.exists()){
					// Reuses the name already recorded for this file, so the property needs no
					// update.
					index.delete();
				}
			} else {
				// A new name comes from the digits of a random double with the dot removed, cut to
				// 8 characters. For example, 0.7318204455 becomes "07318204" and then the file
				// "preproc/07318204". The loop repeats until the name is not already taken in the
				// state folder.
				do {
					indexName = Double.toString(Math.random());
					indexName = indexName.replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if(indexName.length() > 8){
						indexName = indexName.substring(0, 8);
					}
					index = path.append(indexName).toFile();
				}while (index.exists());
				
				try {
					// Only a newly generated name needs recording. A reused name is already
					// stored.
					editorFile.setPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH, index.getName());
				} catch (CoreException e) {
					Tracer.trace(PreprocessorIntegrationUtils.class, 1, "Editor file is not local or not accessible so cannot set properties."); //$NON-NLS-1$
				}
			}
			fos = new FileOutputStream(index);
			oos = new ObjectOutputStream(fos);
			// Two objects are written, in this order: the map, then the workspace path of the
			// source file. loadMarkerReplaceMap reads only the first. cleanUpMarkerReplaceMaps
			// reads the second to decide whether the source still exists, so the order must stay
			// the same.
			oos.writeObject(editorMarkerReplaces);
			oos.writeObject(editorFile.getFullPath().toString());
			oos.flush();
		} catch (IOException ioe) {
			logException(ioe);
		} finally {
			try {
				if (oos != null){
					oos.close();
				} else if (fos != null){
					fos.close();
				}
			} catch (IOException e) {
				logException(e);
			}
		}
	}
	
	public static void cleanUpMarkerReplaceMaps(){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "cleanUpMarkerReplaceMaps");
		IPath path = Activator.getDefault().getStateLocation().append("preproc"); //$NON-NLS-1$
		File preproc = path.toFile();
		if (preproc.exists()){
			File[] list = preproc.listFiles();
			if (list != null){
				for (File file : list){
					boolean sourceFileExists = false;
					FileInputStream fis = null;
					ObjectInputStream ois = null;
					try {
						try {
							fis = new FileInputStream(file);
							ois = new ObjectInputStream(fis);
							// The first object, the map, is skipped. Only the source path that
							// follows it matters here.
							ois.readObject();
							Object sourceFilePathObject = ois.readObject();
							if (sourceFilePathObject != null && sourceFilePathObject instanceof String) {
								IPath sourceFilePath = new Path(sourceFilePathObject.toString());
								IFile preprocessedFile = ResourcesPlugin.getWorkspace().getRoot().getFile(sourceFilePath);
								if (preprocessedFile.exists()){
									sourceFileExists = true;
								}
							}
						} catch (FileNotFoundException e) {
							logException(e);
						} catch (IOException e) {
							logException(e);
						} catch (ClassNotFoundException e) {
							logException(e);
						}
					} finally {
						try {
							if (ois != null){
								ois.close();
							} else if (fis != null){
								fis.close();
							}
							// A file is deleted unless its second object names an existing
							// workspace file, so unreadable or foreign files in the folder are
							// removed too. It is closed before the delete.
							if (!sourceFileExists){
								Tracer.trace(PreprocessorIntegrationUtils.class, 3, "cleanUpMarkerReplaceMaps: deleting map");
								file.delete();
							}
						} catch (IOException e) {
							logException(e);
						}
					}
				}
			}
		}
	}
	
	/*
	 * Delete any preprocessor makers and the content that a preprocessor may have added as a result
	 * of the preprocessor's output
	 * 
	 * @param editor the editor being worked on
	 * @param parseController parseController for the editor
	 * 
	 */
	public static void clearPreprocessorMarkers(ITextEditor editor, SectionedParseController parseController){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "clearPreprocessorMarkers"); //$NON-NLS-1$
		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput){
			IFile file = ((IFileEditorInput)input).getFile();
			if ( file != null && file.exists()){
				try {
					Vector<DocumentEvent> documentEvents = new Vector<DocumentEvent>();
					ResourceMarkerAnnotationModel annotationModel = (ResourceMarkerAnnotationModel)editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
					IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
					IMarker[] existingMarkers = file.findMarkers("com.ibm.systemz.common.editor.jface.editor.preprocessormarker", false, IResource.DEPTH_ONE);
					if (existingMarkers != null){
						for (IMarker marker : existingMarkers){
							// Positions are collected before the markers are deleted, because the
							// annotation model can only report a position for a marker it still
							// holds.
							Position pos = annotationModel.getMarkerPosition(marker);
							if (pos != null){
								// Each event replaces a marker's region with its own current text,
								// so the document is unchanged but the parse controller is told to
								// reprocess that region.
								documentEvents.add(new DocumentEvent(document, pos.getOffset(), pos.getLength(), document.get(pos.getOffset(), pos.getLength())));
							}
						}
					}
					// Only markers of exactly this type are removed, not subtypes, on this file
					// alone.
					file.deleteMarkers("com.ibm.systemz.common.editor.jface.editor.preprocessormarker", false, IResource.DEPTH_ONE);
					for (DocumentEvent event : documentEvents){
						parseController.queueDocumentEvent(event);
					}
				} catch (CoreException e) {
					logException(e);
				} catch (BadLocationException e) {
					logException(e);
				}
			}
			// Runs even when the file does not exist. clearOutSettings returns early only on null.
			clearOutSettings(file);
		}
	}
	
	/**
	 * Run the preprocessor synchronously against the provided editor and integrate the output into the editor 
	 * 
	 * @param editor Editor editor
	 * @param parseController parseController for the editor
	 * @param preprocessor preprocessor copybooks in the same location
	 * @param monitor progress monitor for feedback
	 */
	public static boolean runPreprocessorsAndSynch(ITextEditor editor, SectionedParseController parseController, IPreprocessor preprocessor, IProgressMonitor monitor, PreprocessorIntegrationConfig config){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "runPreprocessorsAndSynch"); //$NON-NLS-1$
		boolean refresh = false;
		if (editor != null && editor.getEditorInput() instanceof IFileEditorInput){
			resetReturnCodes(((IFileEditorInput)editor.getEditorInput()).getFile());
		}
		// The preprocessor runs against the saved file, so a dirty editor is skipped entirely. The
		// return codes are still reset above.
		if (editor != null && (editor.getEditorInput() instanceof IFileEditorInput) && !editor.isDirty()){
			// Two ticks: one for running the preprocessor and one for synchronising the editor.
			SubMonitor subProgress = SubMonitor.convert(monitor, 2);
			subProgress.setTaskName(Messages.PREPROCESSOR_EXECUTION_TASK);
			IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
			// Extensions that report their own behaviour in use mark statements directly, and no
			// output file is recorded.
			if (preprocessor instanceof IPreprocessorExtension && ((IPreprocessorExtension) preprocessor).isPreprocessorBehaviorInUse(input.getFile())){
				MarkPreprocessorStatementsRunnable.synchEditor(editor, parseController, subProgress.newChild(1), (IPreprocessorExtension)preprocessor);
				refresh = true;
			} else {
				IFile outputFile = preprocessor.run(input.getFile(), subProgress.newChild(1));
				if (outputFile != null){
					try {
						Tracer.trace(PreprocessorIntegrationUtils.class, 2, "runPreprocessorsAndSynch:Output file"+outputFile.getFullPath()); //$NON-NLS-1$
						// The output path is stored so that synchWithOtherFile can preselect it
						// the next time.
						input.getFile().setPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH, outputFile.getFullPath().toString());
						MarkPreprocessorStatementsRunnable.synchEditor(editor, parseController, subProgress.newChild(1), config);
						refresh = true;
					} catch (CoreException e) {
						logException(e);
					}
				} else {
					Tracer.trace(PreprocessorIntegrationUtils.class, 1, "runPreprocessorsAndSynch:No preprocessor output file"); //$NON-NLS-1$
				}
			}
			IFile file = ((IFileEditorInput)editor.getEditorInput()).getFile();
			// Checked after both branches, including when no output file was produced.
			openErrorDialog(file);
		}
		return refresh;
	}

	
	/**
	 * Run the preprocessor synchronously against the provided editor and integrate the output into the editor 
	 * 
	 * @param editor Editor editor
	 * @param parseController parseController for the editor
	 * @param preprocessor preprocessor to run
	 * @param config preprocessor integration settings
	 */
	public static boolean runPreprocessorsAndSynch(final ITextEditor editor, final SectionedParseController parseController, final IPreprocessor preprocessor, final PreprocessorIntegrationConfig config){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "runPreprocessorsAndSynch"); //$NON-NLS-1$
		if (editor != null && editor.getEditorInput() instanceof IFileEditorInput){
			if (editor.isDirty()){
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.PREPROCESSOR_SAVE_REQUIRED_TITLE,
						null,
						Messages.PREPROCESSOR_SAVE_REQUIRED_DESCRIPTION,
						MessageDialog.QUESTION,
						new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
						0);
				if (dialog.open() != 0){
					return false;
				} else {
					IAction action = editor.getAction(ITextEditorActionConstants.SAVE);
					if (action == null){
						return false;
					} else {
						action.run();
						// When running on save is configured, this returns right after the save
						// and leaves the run to that setting. Otherwise it falls through with a
						// saved editor, so the inner method's dirty check passes.
						if (config.runPreprocessorsOnSave){
							return true;
						}
					}
				}
			}
			IWorkbench wb = PlatformUI.getWorkbench();
			IProgressService ps = wb.getProgressService();
			try {
				ps.busyCursorWhile(new IRunnableWithProgress() {
					public void run(IProgressMonitor pm) {
						runPreprocessorsAndSynch(editor, parseController, preprocessor, pm, config);
					}
				});
			} catch (InvocationTargetException e) {
				logException(e);
			} catch (InterruptedException e) {
				logException(e);
			}
			// True means a run was started, not that it produced output or succeeded.
			return true;
		}
		return false;
	}
	
	/**
	 * Choose a different output file to synch the provided editor with
	 * 
	 * @param editor Editor editor
	 * @param parseController parseController for the editor
	 */
	public static boolean synchWithOtherFile(final ITextEditor editor, final SectionedParseController parseController, final PreprocessorIntegrationConfig config){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "synchWithOtherFile");
		if (editor.getEditorInput() instanceof IFileEditorInput){
			IFile editorFile = ((IFileEditorInput)editor.getEditorInput()).getFile();
			boolean doSave = false;
			if (editor.isDirty()){
				MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.PREPROCESSOR_SAVE_REQUIRED_TITLE,
						null,
						Messages.PREPROCESSOR_SAVE_REQUIRED_DESCRIPTION,
						MessageDialog.QUESTION,
						new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL},
						0);
				if (dialog.open() != 0){
					return false;
				} else {
					// The save is deferred until a file is chosen, so cancelling the selection
					// dialog leaves the editor unsaved.
					doSave = true;
				}
			}
			final boolean fSave = doSave;
			String initialPath = null;
			try {
				initialPath = editorFile.getPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH);
			} catch (CoreException ce){
				initialPath = null;
				Tracer.trace(PreprocessorIntegrationUtils.class, 1, "editorFile is not local or not accessible so cannot get persistant properties.");
			}
			ElementTreeSelectionDialog etsd = new ElementTreeSelectionDialog(Display.getDefault().getActiveShell(),
					new WorkbenchLabelProvider(),new BaseWorkbenchContentProvider());
			etsd.setTitle(Messages.PREPROCESSOR_SELECT_OTHER_TITLE);
			etsd.setMessage(Messages.PREPROCESSOR_SELECT_OTHER_DESCRIPTION);
			etsd.setAllowMultiple(false);
			etsd.setValidator(new ISelectionStatusValidator() {
				public IStatus validate(Object[] args) {
					// Only a file as the first selection gives an OK status. Folders and projects
					// return ERROR, which keeps OK disabled.
					if (args != null && args.length > 0 && args[0] instanceof IFile){
						return new Status(IStatus.OK, "com.ibm.systemz.common.editor", ""); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						return new Status(IStatus.ERROR, "com.ibm.systemz.common.editor", ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});
			etsd.setInput(ResourcesPlugin.getWorkspace().getRoot());
			// The previous output file is preselected only if it still exists in the workspace.
			if (initialPath != null){
				IFile preprocessedFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(initialPath));
				if (preprocessedFile.exists()){
					etsd.setInitialSelection(preprocessedFile);
				}
			}
			if (etsd.open() != Window.OK) {
				Tracer.trace(PreprocessorIntegrationUtils.class, 1, "synchWithOtherFile: unable to access file"); //$NON-NLS-1$
				return false;
			}
			Object result = etsd.getFirstResult();
			IFile preprocessedFile =null;
			if (result instanceof IFile){
				preprocessedFile = (IFile)result;
				try {
					// The new output path is stored before the save and synch run, and it is kept
					// even if the file no longer exists.
					editorFile.setPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH, preprocessedFile.getFullPath().toString());
				} catch (CoreException ce){
					logException(ce);
				}
			} else {
				return false;
			}
			if (preprocessedFile != null && preprocessedFile.exists()){
				if (fSave){
					IAction action = editor.getAction(ITextEditorActionConstants.SAVE);
					if (action != null){
						action.run();
					}
				}
				IWorkbench wb = PlatformUI.getWorkbench();
				IProgressService ps = wb.getProgressService();
				try {
					ps.busyCursorWhile(new IRunnableWithProgress() {
						public void run(IProgressMonitor pm) {
							MarkPreprocessorStatementsRunnable.synchEditor(editor, parseController, pm, config);
						}
					});
				} catch (InvocationTargetException e) {
					logException(e);
				} catch (InterruptedException e) {
					logException(e);
				}
			}
		}
		return true;
	}
	
	/*
	 * Create a new instance of the systemz preprocessor
	 * 
	 * @return new SystemzPreprocessor object or null if it could not be created
	 */
	public static IPreprocessor createSystemzPreprocessor() {
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "createSystemzPreprocessor"); //$NON-NLS-1$
		IPreprocessor retval = null;

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint("com.ibm.systemz.common.jface.editorAdapterFactory"); //$NON-NLS-1$
		IExtension[] extensions = extensionPoint.getExtensions();
		for(int i=0; i<extensions.length; i++)  {
			IExtension extension = extensions[i];
			IConfigurationElement[] configElements = extension.getConfigurationElements();

			if (extension.getUniqueIdentifier() != null && extension.getUniqueIdentifier().equals("editorAdapterFactory.systemz")){ //$NON-NLS-1$
				for (int j=0; j<configElements.length; j++) {
					IConfigurationElement element = configElements[j];
					
					if (element.getName().equalsIgnoreCase("editorAdapterFactory")) { //$NON-NLS-1$
						try {
							Object adapterFactory = element.createExecutableExtension("class"); //$NON-NLS-1$
							// The class is loaded through the adapter factory's class loader, so
							// it is resolved from the plug-in that contributes the factory.
							Class preprocessorClass = adapterFactory.getClass().getClassLoader().loadClass("com.ibm.systemz.common.jface.systemz.mvs.SystemzPreprocessor"); //$NON-NLS-1$
							retval = (IPreprocessor)preprocessorClass.newInstance();
							// Leaves the element loop on the first successful instance. Null is
							// returned when no matching extension yields one.
							break;
						} catch (CoreException e) {
							logException(e);
						} catch (ClassNotFoundException e) {
							logException(e);
						} catch (IllegalAccessException e) {
							logException(e);
						} catch (InstantiationException e) {
							logException(e);
						}
					}
				}
			}
		}
		return retval;
	}

	/*
	 * Return a list of preprocessor statement locations in the editor using markers input into the editor
	 * during the last time the editor was saved.
	 * 
	 * @param fileResource The file the editor was opened upon
	 * @return TreeMap where the key is the location of the preprocessor statement in text and the 
	 *         value is the string that was used to replace the preprocessor statement in the source
	 */
	public static TreeMap<IRegion, String> getPreprocessorStatementLocationsAtLastSave(IFile fileResource){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "getPreprocessorStatementLocationsAtLastSave"); //$NON-NLS-1$
		TreeMap<IRegion, String> preprocessorStatements;
		preprocessorStatements = new TreeMap<IRegion, String>(
				new Comparator<IRegion>() {

					public int compare(IRegion o1, IRegion o2) {
						// Regions are ordered by offset alone, so two markers at the same offset
						// share one entry and the later value replaces the earlier.
						return o1.getOffset() - o2.getOffset();
					}
				});
		if (fileResource != null){

			Map markerReplaceMap = PreprocessorIntegrationUtils.loadMarkerReplaceMap(fileResource);
			try {
				IMarker[] markers = fileResource.findMarkers("com.ibm.systemz.common.editor.jface.editor.preprocessormarker", false, IResource.DEPTH_ONE);
				for (IMarker marker : markers){
					// These are the character attributes stored on the marker, so they reflect the
					// file as last saved rather than unsaved edits.
					int charStart = MarkerUtilities.getCharStart(marker);
					int charEnd = MarkerUtilities.getCharEnd(marker);
					int lineNumber = MarkerUtilities.getLineNumber(marker);
					String message = ""; //$NON-NLS-1$
					// The map's keys are Integer line numbers. The int is autoboxed, so the lookup
					// matches them. Markers with no stored replacement get "".
					if (markerReplaceMap != null && markerReplaceMap.containsKey(lineNumber)){
						message = (String)markerReplaceMap.get(lineNumber);
					}
					preprocessorStatements.put(new Region(charStart, charEnd - charStart), message);
				}
			} catch (CoreException ce){
				// A marker lookup failure returns null here, while the unsaved-changes variant
				// returns an empty map instead.
				return null;
			}
		}
		return preprocessorStatements;
	}
	
	/*
	 * Return a list of preprocessor statement locations in the editor using markers input into the editor
	 * and adjusting for any unsaved edits made in the editor since then.
	 * 
	 * @param fileResource The file the editor was opened upon
	 * @return TreeMap where the key is the location of the preprocessor statement in text and the 
	 *         value is the string that was used to replace the preprocessor statement in the source
	 */
	public static TreeMap<IRegion, String> getPreprocessorStatementLocationsPlusUnsavedChanges(IFile fileResource){
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "getPreprocessorStatementLocationsPlusUnsavedChanges"); //$NON-NLS-1$
		if (fileResource == null){
			return null;
		}
		IAnnotationModel annotationModel = null;
		FileEditorInput input = new FileEditorInput(fileResource);
		IDocumentProvider provider = DocumentProviderRegistry.getDefault().getDocumentProvider(input);
		if (provider != null){
			annotationModel = provider.getAnnotationModel(input);
		}
		// Only a ResourceMarkerAnnotationModel can map markers to live positions. Any other model
		// falls back to the positions at last save.
		if (annotationModel != null && annotationModel instanceof ResourceMarkerAnnotationModel){
			Map markerReplacementText = loadMarkerReplaceMap(fileResource);
			TreeMap<IRegion, String> preprocessorStatements = new TreeMap<IRegion, String>(
									new Comparator<IRegion>() {
										public int compare(IRegion o1, IRegion o2) {
										return o1.getOffset() - o2.getOffset();
									}});
			try {
				IMarker[] markers = fileResource.findMarkers("com.ibm.systemz.common.editor.jface.editor.preprocessormarker", false, IResource.DEPTH_ONE);
				for (IMarker marker : markers){
					// Annotation positions follow unsaved edits. The line used for the replacement
					// lookup still comes from the marker attribute, matching the keys saved with
					// the map.
					Position pos = ((ResourceMarkerAnnotationModel)annotationModel).getMarkerPosition(marker);
					if (pos != null){
						// A missing line attribute gives -1, which finds no entry and leaves the
						// replacement empty.
						int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
						String message = ""; //$NON-NLS-1$
						if  (markerReplacementText != null && markerReplacementText.containsKey(line)){
							message = (String)markerReplacementText.get(line);
						}
						preprocessorStatements.put(new Region(pos.getOffset(), pos.getLength()), message);
					} else {
						Tracer.trace(PreprocessorIntegrationUtils.class, 2, "Preprocessor marker missing annotation position");
					}
				}
			} catch (CoreException e) {
				preprocessorStatements.clear();
				e.printStackTrace();
			} catch (NumberFormatException nfe){
				preprocessorStatements.clear();
				nfe.printStackTrace();
			}
			return preprocessorStatements;
		}
		else
		{
			// we are dealing with a file that is not currently opened in an editor
			return getPreprocessorStatementLocationsAtLastSave(fileResource);
		}
	}
	
	/*
	 * Determines if an editor content has been through a preprocessor before and that previous work is
	 * still available
	 * 
	 * @param file Resource the editor is opened on
	 * @return true if the file has been through a preprocessor before, otherwise false
	 * 
	 */
	public static boolean hasBeenMappedToPreprocessorOutputFileBefore(IFile file) {
		//have we been mapped to preprocessor output file before
		//and is it still there?
		boolean retval = false;
		try {
			String indexName = file.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH);
			if (indexName != null){
				File preprocFile = Activator.getDefault().getStateLocation().append("preproc").append(indexName).toFile(); //$NON-NLS-1$
				// Only the replacement-map file is checked, not the recorded output path. A stale
				// name clears both properties.
				if (preprocFile.exists()){
					retval = true;
				} else {
					clearOutSettings(file);
				}
			}
			return retval;
		} catch (CoreException ce){
			return false;
		}
	}
	
	public static boolean isTokenLocatedInPreprocessorStream(IToken token){
		// A lex stream with no file name is what marks a token as coming from
		// preprocessor-inserted text.
		if (token.getILexStream().getFileName() == null){
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * Find the preprocessor parse tree in which the given token is contained.
	 * 
	 * @param token an IToken within a preprocessor adjunct parse tree
	 * @return If the given token is contained by a preprocessor adjunct tree then the returned token
	 *    is a preprocessor adjunct that is the parent of the given token.  If the given token is not 
	 *    contained within a preprocessor statement then the returned token is null.
	 */
	public static IToken getPreprocessorAdjunctContainingToken(IToken token){
		IToken retval = null;
		if (token.getILexStream().getFileName() == null){
			if (token.getIPrsStream() instanceof SectionedPrsStream){
				SectionedPrsStream rootParseStream = (SectionedPrsStream)token.getIPrsStream();
				// Climbs to the root stream. A stream that is its own parent ends the walk as well
				// as a null parent, so the loop cannot cycle.
				while (rootParseStream.getParent() != null && rootParseStream.getParent() != rootParseStream){
					rootParseStream = rootParseStream.getParent();
				}
				// Assumes the root stream's lexer is a SectionedLpgLexStream, which holds the
				// adjunct lookup.
				retval = ((SectionedLpgLexStream)rootParseStream.getLexStream()).lookupPreprocessorAdjunct(token.getIPrsStream());
			}
		}
		return retval;
	}
	
	private static void clearOutSettings(IResource parseResource) {
		Tracer.trace(PreprocessorIntegrationUtils.class, 3, "clearOutSettings"); //$NON-NLS-1$
		if (parseResource == null){
			return;
		}
		try {
			// The state file is deleted before the property naming it is removed, because the name
			// is needed to find it.
			if (parseResource != null && parseResource.exists()){
				String indexName = parseResource.getPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH);
				if (indexName != null){
					File file = Activator.getDefault().getStateLocation().append("preproc").append(indexName).toFile(); //$NON-NLS-1$
					if (file.exists()){
						file.delete();
					}
				}
			}
			// Setting a persistent property to null removes it, so both the replacement-map name
			// and the output path are forgotten.
			parseResource.setPersistentProperty(QN_PREPROCESSOR_REPLACEMENTS_PATH, null);
			parseResource.setPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH, null);
		} catch (IllegalStateException e) {
			Tracer.trace(PreprocessorIntegrationUtils.class, 1, "Java application not in the proper state for the requested operation."); //$NON-NLS-1$
		} catch (CoreException e) {
			Tracer.trace(PreprocessorIntegrationUtils.class, 1, "Resource is not local or not accessible so cannot set persistant properties."); //$NON-NLS-1$
		}
	}
	
	private static void logException(Exception e){
	  e.printStackTrace();
	  // Prints the stack trace and traces it at level 1. The trace message itself is empty.
	  Tracer.trace(PreprocessorIntegrationUtils.class, 1, "", e);
	}

	private static void openErrorDialog(IFile file) {
		//Find our session property
		String[] returnCodes = null;
		try {
			returnCodes = (String[]) file.getSessionProperty(new QualifiedName("com.ibm.ftt.core.implRC", "RC")); //$NON-NLS-1$
		} catch (CoreException e) {
			Tracer.trace(PreprocessorIntegrationUtils.class, 1, "File is not local or not accessible so cannot get persistant properties."); //$NON-NLS-1$
		}
		
		//Verify we have our output
		if( returnCodes == null || returnCodes.length != 3){
			return;
		}
		
		//Verify we have our messages
		if( returnCodes[0] == null){
			return;
		}
		
		//Verify we have an error RC
		if ( Integer.valueOf(returnCodes[2]) > 4){
			// Splits on both CRLF and LF, so "A\r\nB" gives two status entries, "A" and "B".
			String[] splitMessages = returnCodes[0].split("\\r?\\n");
			final MultiStatus status = new MultiStatus("com.ibm.systemz.common.editor", IStatus.ERROR, NLS.bind(Messages.Preprocessor_Error_Reason, new Object[] {returnCodes[2]}), null);
			for( String splitMessage : splitMessages){
				status.add(new Status(IStatus.ERROR, "com.ibm.systemz.common.editor", splitMessage));
			}
			
			// The caller may be on a worker thread from busyCursorWhile, so the dialog is opened
			// through the display thread.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					Display display = Display.getDefault();
					Shell shell = (display == null) ? null : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					ErrorDialog.openError(shell, Messages.Preprocessor_Error_Title, Messages.Preprocessor_Error_Message, status);
				}
			});
		}
	}
	
	private static void resetReturnCodes(IFile file) {
		try {
			// Resets the return codes before each run, with "0" as the code so that
			// openErrorDialog can parse it and does not show a previous run's failure again.
			file.setSessionProperty(new QualifiedName("com.ibm.ftt.core.implRC", "RC"), new String[]{"","","0"});
		} catch (CoreException e) {
			Tracer.trace(PreprocessorIntegrationUtils.class, 1, "File is not local or not accessible so cannot set session properties."); //$NON-NLS-1$
		}
	}
}
