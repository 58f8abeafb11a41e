/*
 * Runs a background parse of an LPEX editor's document and schedules itself again when the
 * document, a copybook or a downloaded copy or include member changes. The constructor builds the
 * parse controller through the subclass factory, sets its code page, resource, marker map and
 * annotation model, and then creates the message handler. The first run initializes the controller
 * with the file's compiler options and the handler and parses the full document text; later runs
 * pass null contents. Each change source queues work on the controller and schedules a run after
 * DELAY milliseconds.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.cache.CopybookCache;

import java.util.List;
import java.util.Set;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.IDocumentProvider;

public abstract class CommonLpexParseJob
extends Job
implements LexerEventListener, CopybookCache.ICopybookCacheListener, IParseControllerProvider, ICopyIncludeAvailAdapter , IDisposable {

	/**
	 * Milliseconds to wait before each scheduled run.
	 */
	public final static long DELAY = 300;
	private LpexTextEditor editor;
	private CommonLpexMessageHandler handler;
	
	/**
	 * Set once the lexer reports LEXING_COMPLETE and never reset.
	 */
	private boolean initialized = false;
	/**
	 * False until a run has initialized the controller; reInitializeParseController sets it back
	 * to false.
	 */
	private boolean parseControllerInitialized = false;
	
	

	private SectionedParseController<?> parseController;

	public CommonLpexParseJob(String name) {
		super(name);
	}
	
	public CommonLpexParseJob(String name,final LpexTextEditor editor) {
		this(name);

		// The controller is created before this.editor is assigned, so getEditor returns null
		// inside createParseController. createMessageHandler runs later, after the editor is set.
		setParseController(createParseController());
		// The editor's CharsetEncoding adapter takes precedence, and the view's
		// current.sourceEncoding is read only when no such adapter exists. An adapter without a
		// source code page leaves the controller's code page unset.
		Object encodingAdapter = editor.getAdapter(CharsetEncoding.class);
		if( encodingAdapter!=null && encodingAdapter instanceof CharsetEncoding ) {
			CharsetEncoding encodingCache = (CharsetEncoding)encodingAdapter;
			if (encodingCache.getSourceCodepage()!=null) {
				parseController.setSourceCodepage(encodingCache.getSourceCodepage(), encodingCache.getCharactersToIgnoreWhenCountingBytes());
			}
		} else {
			String sourceEncoding = editor.getActiveLpexView().query("current.sourceEncoding");          //$NON-NLS-1$
			if(sourceEncoding != null){
				parseController.setSourceCodepage(sourceEncoding, null);
			}
		}
		parseController.setSmartLogical(editor.getActiveLpexView().nls().isIgnoringBidiMarks());

		this.editor = editor;
		
		setMessageHandler(createMessageHandler());
		
		IEditorInput input = editor.getEditorInput();
		// Only workspace file inputs supply a resource and a marker replacement map.
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
				parseController.setParseResource(file);
				parseController.setPreparseMarkerReplaceMap(PreprocessorIntegrationUtils.loadMarkerReplaceMap(file));
		}
		
		IDocumentProvider provider = editor.getDocumentProvider();
		if (provider != null) {
			parseController.setAnnotationModel(provider
					.getAnnotationModel(editor.getEditorInput()));
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Always returns OK, because exceptions are only traced. If initialization throws, the flag
	 * stays false and the next run tries to initialize again.
	 */
	protected IStatus run(IProgressMonitor pm) {
		try {
			/*
			 * On the first run the parse controller is initialized and
			 * the whole file contents are parsed; later runs pass null.
			 */
			String contents = null;
			
			if ( ! parseControllerInitialized ) {
				contents = initializeParseController();
				parseControllerInitialized = true;
			}
			parseController.parse(contents, pm);
		} catch (Exception e) {
			Tracer.trace(this, 1, "Exception caught during ParseJob.run", e); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Registers for copybook changes and reads the whole document text. It then initializes the
	 * controller with the file's path, project and compiler options, each null for a non-file
	 * input, and with this job's handler. Finally it listens on the lexer, which must be a
	 * SectionedLexer.
	 */
	protected String initializeParseController() {
		IFile file = null;
		IEditorInput input = editor.getEditorInput();
		if (input instanceof IFileEditorInput) {
			file = ((IFileEditorInput) input).getFile();
			CopybookCache.addCopybookCacheListener(file,this);
		}
		
		String contents = editor.getDocumentProvider().getDocument(input).get();
		IPath filePath = file == null ? null : file.getFullPath();
		parseController.setPropertyGroupCompilerOptions(getCompilerOptions(file));
		parseController.initialize(filePath, file == null ? null : file.getProject(), handler);
		((SectionedLexer)parseController.getLexer()).addEventListener(this); 
		return contents;
	}
	
	protected abstract String getCompilerOptions(IFile file);

	public LpexTextEditor getEditor() {
		return editor;
	}

	public CommonLpexMessageHandler getMessageHandler() {
		return handler;
	}
	

	protected void setMessageHandler( CommonLpexMessageHandler handler) {
		this.handler = handler;
	}

	protected abstract CommonLpexMessageHandler createMessageHandler();
	
	public SectionedParseController<?> getParseController() {
		return parseController;
	}

	protected void setParseController(final SectionedParseController<?> controller) {
		this.parseController = controller;
	}
	
	protected abstract SectionedParseController<?> createParseController();

	public Object getAst() {
		return parseController == null ? null : parseController.getAst();
	}
	
	public Object getCurrentAst() {
		return parseController == null ? null : parseController.getCurrentAst();
	}

	public void setScanOnly(boolean scanOnly) {
		if( parseController!=null )
			parseController.setScanOnly(scanOnly);
	}
	
	public void setResolve(boolean resolve) {
		if( parseController!=null )
			parseController.setResolve(resolve);
	}

	public void setUseCache(final boolean useCache) {
		if( parseController!=null )
			parseController.setUseCache(useCache);
	}

	/**
	 * Each edit is queued on the controller and a parse is scheduled; edits arriving after dispose
	 * are ignored.
	 */
	public void documentChanged(DocumentEvent event) {
		if( parseController!=null ) {
			parseController.queueDocumentEvent(event);
			schedule(DELAY);
		}
	}

	
	public void event(String eventType, Object eventInfo) {
		// The check uses ==, so it matches only when the caller passes the same String instance,
		// such as the interned literal.
		if (eventType == "LEXING_COMPLETE") { //$NON-NLS-1$
			if (!initialized) {
				initialized = true;
			}
		}
	}

	/**
	 * Queues each section of the last good lex result that came from the changed copybook for
	 * refresh against the current document. Nothing happens if no lex result exists yet.
	 */
	public void copybookModified(IPath path) {
		if( parseController!=null ) {
			SectionedPrsStream strm = parseController.getLastGoodLexResults();
			if(strm != null){
				Set<IToken> adjuncts = strm.getSectionAdjuncts(path);
				
				for (IToken adjunct : adjuncts) {
					strm.queueSectionForRefresh(editor.getDocumentProvider().getDocument(editor.getEditorInput()), adjunct);
				}
	
				schedule(DELAY);
			}
		}
	}

	/**
	 * Queues one replacement event per adjunct, covering its inclusive token range with the token
	 * text; for example, start 100 and end 119 give length 20. A parse is scheduled only if at
	 * least one event was queued. On failure, the exception is traced and logged, and the count
	 * reached so far is returned.
	 */
	public int copyIncludeDownloadAvailable(String copyIncludeName) {

		Tracer.trace(this, 2, "CopyIncludeDownloadAvailable (" + copyIncludeName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		int numEvents = 0;
		
		try {
			SectionedParseController<?> parseController = getParseController();
	
				if( parseController!=null ) {
	
					SectionedPrsStream<?> strm = parseController.getLastGoodLexResults();
	
					if(strm != null){
						List<IToken> adjuncts = strm.getCopyIncludeAdjuncts(copyIncludeName);
		
						IDocument document = getEditor().getDocumentProvider().getDocument(getEditor().getEditorInput());
						for (IToken adjunct : adjuncts) {
							Tracer.trace(this, 2, "CopyIncludeAdjunct "+adjunct.getStartOffset()+":"+(1+adjunct.getEndOffset()-adjunct.getStartOffset())+" = "+adjunct.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							parseController.queueDocumentEvent(new DocumentEvent(document, adjunct.getStartOffset(),1+adjunct.getEndOffset()-adjunct.getStartOffset(), adjunct.toString()));
							++numEvents;
						}
					}
				}
		} catch (Exception e) {
			Tracer.trace(this, 1, "Exception caught in custom copybook download event handler", e); //$NON-NLS-1$
			LogUtil.log(IStatus.ERROR, e.getLocalizedMessage(), "com.ibm.systemz.common.editor", e); //$NON-NLS-1$
		} finally {
			Tracer.trace(this, 2, "CopyIncludeDownloadAvailable ("+copyIncludeName+") -> "+numEvents+ " document events generated."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if(numEvents>0)
			schedule(DELAY);
		return numEvents;
	}

	/**
	 * After the references are nulled, the change listeners find no controller and do nothing.
	 */
	public void dispose() {
		if (handler!=null)
			handler.dispose();
		handler = null;
		editor=null;
		parseController=null;	
	}
	
	/**
	 * The next run reads the document again and repeats the full initialization.
	 */
	public void reInitializeParseController() {
		this.parseControllerInitialized = false;
	}

}
