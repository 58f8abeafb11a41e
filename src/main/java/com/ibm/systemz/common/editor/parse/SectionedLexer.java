package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Tracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.LexParser;
import lpg.runtime.Monitor;
import lpg.runtime.ParseTable;
import lpg.runtime.RuleAction;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract implementation of SectionedLexer that can be used to adapt LPG lexer
 * (which extend LexParser) to work with the Rational environment.
 */
@SuppressWarnings({"restriction","nls","rawtypes"})
public abstract class SectionedLexer implements ISectionedLexer,
		IJobChangeListener, RuleAction {

	protected SectionedLpgLexStream lexStream;
	protected Monitor monitor;
	private boolean useCache = false;
	protected int marginR = 73; // Right margin column
	protected int marginL = 2;
	private boolean backgroundCopybook = true;
	protected int state;
	protected boolean isIncremental = true;
	protected Vector<DocumentEvent> changeQueue = new Vector<DocumentEvent>();
	
	public static final int INITIALIZED          = 0x0;
	public static final int LEXING_FILE          = 0x1;
	public static final int LEXING_COPYBOOKS     = 0x2;
	public static final int LEXING_INCREMENTAL   = 0x4;
	public static final int LEXING_COMPLETE      = 0x8;
	public static final int CANCELLED			 = 0x10;

	public int getState() {
		return state;
	}
	
	// The argument may be several flags OR-ed together. For example, stateMatches(LEXING_FILE |
	// LEXING_COPYBOOKS) is true in either state. INITIALIZED is 0, so it never matches here.
	public boolean stateMatches(int state) {
		if( (this.state & state) != 0)
			return true;
		return false;
	}

	public boolean isBackgroundCopybook() {
		return backgroundCopybook;
	}

	public void setBackgroundCopybook(boolean backgroundCopybook) {
		this.backgroundCopybook = backgroundCopybook;
	}

	public int getMarginR() {
		return marginR;
	}
	
	public int getMarginL() {
		return marginL;
	}

	public void setMarginR(int marginR) {
		this.marginR = marginR;
		if (lexStream != null)
			lexStream.setMarginR(marginR);
	}

	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public Monitor getMonitor() {
		return monitor;
	}
	
	public abstract ParseTable getParseTable();
	
	public abstract <T extends SectionedLexer> SectionedLpgLexStream<T> getSectionedLpgLexStream(String filename, int tab, BaseIncludeStatementHandler<T,?> includeStatementHandler) throws IOException;
	public abstract <T extends SectionedLexer> SectionedLpgLexStream<T> getSectionedLpgLexStream(char[] input_chars, String filename, int tab, BaseIncludeStatementHandler<T,?> includeStatementHandler);

	private LexParser lexParser = new LexParser();

	boolean printTokens;

	/**
	 * Utility method for actions to get access to the LPG LexParser object
	 * 
	 * @return current LexParser
	 */
	public LexParser getParser() {
		return lexParser;
	}

	/**
	 * @return the value of the specified (by 'i') token from the LexParser
	 *         object
	 */
	public int getToken(int i) {
		return lexParser.getToken(i);
	}

	/**
	 * @return the value of the first token of the specified (by 'i') rule or
	 *         token from the LexParser object
	 */
	public int getRhsFirstTokenIndex(int i) {
		return lexParser.getFirstToken(i);
	}

	/**
	 * @return the value of the last token of the specified (by 'i') rule or
	 *         token from the LexParser object
	 */
	public int getRhsLastTokenIndex(int i) {
		return lexParser.getLastToken(i);
	}

	/**
	 * @return the left position of the current token from the LexParser
	 *         object
	 */
	public int getLeftSpan() {
		return lexParser.getToken(1);
	}

	/**
	 * @return getLastToken() from the LexParser object
	 * 
	 */
	public int getRightSpan() {
		return lexParser.getLastToken();
	}

	private static final int ECLIPSE_TAB_VALUE = 4;

	public abstract void resetKeywordLexer();

	public <T extends SectionedLexer> void reset(String filename, int tab, BaseIncludeStatementHandler<T,?> includeStatementHandler)
			throws IOException {
		lexStream = getSectionedLpgLexStream(filename, tab, includeStatementHandler);
		lexParser.reset(lexStream, getParseTable(), this);
		resetKeywordLexer();
	}

	public <T extends SectionedLexer> void reset(char[] input_chars, String filename, BaseIncludeStatementHandler<T,?> includeStatementHandler) {
		// The tab width defaults to 1.
		reset(input_chars, filename, 1, includeStatementHandler);
	}

	/**
	 * Replaces the lex stream with a new one over the given characters,
	 * detaching the previous parse stream's listener first.
	 */
	public <T extends SectionedLexer> void reset(char[] input_chars, String filename, int tab,
			BaseIncludeStatementHandler<T,?> includeStatementHandler) {
		state = INITIALIZED;
		// The old prs stream is detached from the old lexer before the stream is replaced, so it
		// stops receiving that lexer's events.
		if(lexStream != null && lexStream instanceof SectionedLpgLexStream) {
			if(lexStream.getIPrsStream() != null &&
			    lexStream.getIPrsStream() instanceof SectionedPrsStream) {
			    	lexStream.getLexer().removeEventListener((SectionedPrsStream)lexStream.getIPrsStream());
			}
		}
		lexStream = getSectionedLpgLexStream(input_chars, filename, tab, includeStatementHandler);
		lexParser.reset(lexStream, getParseTable(), this);
		resetKeywordLexer();
	}

	public ILexStream getILexStream() {
		return lexStream;
	}

	public void setLexStream( SectionedLpgLexStream<?> lexStream )
	{
	    this.lexStream = lexStream;
	}

	/**
	 * Attach the prsStream to the lex stream and add the leading bad token.
	 */
	private void initializeLexer(IPrsStream prsStream, int start_offset, int end_offset) {
		if (lexStream.getInputChars() == null)
			throw new NullPointerException("LexStream was not initialized");

		lexStream.setPrsStream(prsStream);
		lexStream.setMarginR(marginR);
		// Token kind 0 is the bad token that must occupy index 0.
		prsStream.makeToken(start_offset, end_offset, 0); // Token list must
		// start with a bad
		// token
	}

	private void addEOF(SectionedPrsStream<?> prsStream, int end_offset) {
		prsStream.makeToken(end_offset,
				end_offset, prsStream.EOF_TOKEN);
	}


	/**
	 * Top level call for the editor Lexer section, run without a monitor.
	 */
	public void lexer(IPrsStream prsStream) {
		lexer(null, prsStream);
	}

	public void handleDocumentEvent(DocumentEvent e){
		
		Tracer.trace(this, 3, "handleDocumentEvent( " + e.toString());
		changeQueue.add(e);
		// Beyond 1000 pending events the queue is merged, so it cannot grow without bound while
		// lexing lags behind.
		if(changeQueue.size() > 1000) {
			Tracer.trace(this, 1,  "handleDocumentEvent event queue backed up; consolidating "); //$NON-NLS-1$
			consolidateChangeQueue();
		}
	}
	
	public <T extends SectionedLexer> void  doCancel(SectionedPrsStream<T> prsStream) {
		state = CANCELLED;
		SectionedPrsStream<?> tPrsStream = prsStream;
		// The root prs stream's lexer is the key under which the copybook job is registered, so
		// cancellation targets that job even when called on a child lexer.
		while(tPrsStream.getParent() != null) {
			tPrsStream = tPrsStream.getParent();
		}
		SectionedLexer tLexer = tPrsStream.lexer;
		getCopyFiles().clear();
	    lexStream.getBaseIncludeStatementHandler().cancelCopybookLexerJob(tLexer);
		fireEvent("LEXING_CANCELED", null);
	}
	
	public <T extends SectionedLexer> void  doPreStage1Complete(SectionedPrsStream<T> prsStream) {
		// The EOF token is placed at the current stream index, after all tokens from the main
		// file.
		addEOF(prsStream, lexStream.getStreamIndex());
		state = LEXING_COPYBOOKS;
		fireEvent("LEXING_PRE_STAGE1_COMPLETE_internal", null);
	}
	
	public <T extends SectionedLexer> void doStage1Complete(SectionedPrsStream<T> prsStream) {
		fireEvent("LEXING_STAGE1_COMPLETE", null);
	}
	
	public <T extends SectionedLexer> void  doComplete(SectionedPrsStream<T> prsStream) {
		// The stream length is set to the token count at completion.
		prsStream.setStreamLength(prsStream.getSize());
		state = LEXING_COMPLETE;
		fireEvent("LEXING_COMPLETE", null);
	}
	
	/**
	 * Process an individual DocumentEvent through the incremental lexing
	 * process.
	 * 
	 * @param e
	 * 
	 */
	public void doIncrementalLex(final DocumentEvent e) {
		fireEvent("INCREMENTAL_LEXNIG_STARTED", e);
		SectionedLpgLexStream tempLexStream = lexStream.newSectionedLpgLexStream(e);

		SectionedPrsStream prsStream = (SectionedPrsStream) lexStream
				.getIPrsStream();
		IRegion region = null;
		try{
			// The prs stream is prepared against the old lex stream before the new stream is
			// swapped in. The finally block always ends the incremental lex and fires the complete
			// event. If prepareIncrementalLex throws, the region in that event is null.
			region = prsStream.prepareIncrementalLex(e);
			lexStream = tempLexStream;
	
			lexStream.setPrsStream(prsStream);
	
			lexParser.reset(lexStream);
			resetKeywordLexer();
	
			// If the change was past the end of the input, lex something real.
			if (region.getOffset() + region.getLength() - 1 >= lexStream
					.getStreamLength()) {
				region = new Region(region.getOffset(), region.getLength() - 1);
			}
			
			Tracer.trace(this, 2,  "Incremental lex of chars " + region.getOffset() +  "-" //$NON-NLS-1$ //$NON-NLS-2$
					+ (region.getOffset() + region.getLength() - 1) + " : '" //$NON-NLS-1$
					+ tempLexStream.toString(region.getOffset(), region.getOffset() + region.getLength() - 1)
					+ "'"); //$NON-NLS-1$
			// The end offset passed here is inclusive, so offset + length - 1 is the last
			// character lexed.
			lexParser.parseCharacters(monitor, region.getOffset(),
					region.getOffset() + region.getLength() - 1);
		} finally {
			prsStream.endIncrementalLex(e);
			fireEvent("INCREMENTAL_LEXNIG_COMPLETE", region);
		}
	}

	/** Walk the change queue processing all the changes and then return */
	public void incrementalLexer() {
		// Returns without changing state when nothing is queued or the monitor is cancelled.
		if (changeQueue.isEmpty() || (getMonitor() != null && getMonitor().isCancelled()))
			return;

		state = LEXING_INCREMENTAL;
		
		while (!changeQueue.isEmpty() && (getMonitor() == null || !getMonitor().isCancelled())) {
			// The queue is merged again on each pass, so edits that arrive while one event is
			// being lexed are combined before the next incremental lex.
			consolidateChangeQueue();
			doIncrementalLex(changeQueue.remove(0));
		}
		return;
	}

	// Merges all queued edits into one event. It works on a clone, so edits added by other threads
	// during the merge do not disturb it. Only the swap back into the queue is done under the
	// queue lock. If merging throws BadLocationException, the queue is left as it was.
	private void consolidateChangeQueue() {
		if (changeQueue.size() > 1) {
			@SuppressWarnings("unchecked")
			Vector<DocumentEvent> workingCopy = (Vector<DocumentEvent>) changeQueue
					.clone();
			try {
				DocumentEvent temp = TextUtilities
						.mergeProcessedDocumentEvents(workingCopy);
				synchronized (changeQueue) {
					int start = changeQueue.indexOf(workingCopy.get(0));
					int end = start + workingCopy.size() - 1;
					// As long as no more changes were added to the tail of the
					// que, just slice and dice the head.
					// If there were additional changes added, leave them there
					// to be processed later.
					if (end < changeQueue.size() && (changeQueue.get(end)).equals(workingCopy.get(workingCopy.size() - 1)))
						for (; end >= start; end--)
							changeQueue.remove(end);
					else
						changeQueue.removeAll(workingCopy);
					// indexOf gives -1 if the first cloned event is no longer queued. In that case
					// the merged event goes to the head.
					changeQueue.add(Math.max(start, 0), temp);
				}
			} catch (BadLocationException e) {
			}
			
		}
	}

	public void lexer(Monitor monitor, IPrsStream prsStream) {
		this.monitor = monitor;
		// Cancellation requested before any work goes straight to doCancel, without lexing or
		// changing the token list.
		if (getMonitor() != null && getMonitor().isCancelled() ) {
			doCancel((SectionedPrsStream) prsStream);
			return;
		}
		assert prsStream instanceof SectionedPrsStream;
		
		SectionedPrsStream<?> tPrsStream = (SectionedPrsStream) prsStream;
		while(tPrsStream.getParent() != null) {
			tPrsStream = tPrsStream.getParent();
		}
		
		// With incremental lexing off, pending edits are dropped and never replayed.
		if( !isIncremental ) { //clear change queue and fallback to full lex
			changeQueue.clear();
		}
		
		SectionedLexer tLexer = tPrsStream.lexer;
		
		/*
		 * Checks to see if the prsStream already has any tokens in it. If it
		 * does, then this won't bother doing a full lex. It will go directly to
		 * the incremental lex step.
		 */
		if (prsStream.getTokens() == null || prsStream.getTokens().size() < 1) {
			state = LEXING_FILE;
			fireEvent("LEXING_STARTED", null);
			// The -1 end offset makes the leading bad token cover no characters.
			initializeLexer(prsStream, 0, -1);
			lexParser.parseCharacters(monitor);
	
			// If the user cancels the lexing, clear the file list & return
			if (monitor != null && monitor.isCancelled()) {
				if(this == tLexer) {
					copyFiles.clear();
				}
				// doCancel also clears the root lexer's copy file list.
				doCancel((SectionedPrsStream)prsStream);
				return;
			}
			
			doPreStage1Complete((SectionedPrsStream)prsStream);
			doStage1Complete((SectionedPrsStream)prsStream);
		}

		if( isIncremental ) {
			incrementalLexer();
		}
		
		// Only the root lexer waits for the copybook job. A child lexer registers for job events
		// and returns, and its completion or cancellation is reported later from done().
		BaseIncludeStatementHandler.CopybookLexerJob job = lexStream.getBaseIncludeStatementHandler().getCopybookLexerJob(tLexer, false);
		if(job != null) {
			if(this != tLexer ) {
				job.addJobChangeListener(this);
				return;
			} else {
				//need to block
				try {
					job.schedule();
					// The join is repeated while the job is still WAITING, the job manager is
					// suspended and this is not the UI thread.
					do {
						job.join();
					} while(job.getState() == Job.WAITING && Job.getJobManager().isSuspended() && Display.getCurrent() == null);
					if(job.getResult() != null && job.getResult().matches(IStatus.CANCEL)) {
						doCancel((SectionedPrsStream)prsStream);
						return;
					}
				} catch (InterruptedException e) {
					Tracer.trace(this, 1, "caught in join", e);
					// Restores the interrupt flag cleared by join before cancelling.
					Thread.currentThread().interrupt();
					doCancel((SectionedPrsStream)prsStream);
					return;
				}
			}
		}
		
		// sectionLengths holds two entries per child stream. A mismatch is only traced; lexing
		// still completes.
		if(((SectionedPrsStream)prsStream).getChildren().size() != ((SectionedPrsStream)prsStream).sectionLengths.size()/2) {
			Tracer.trace(this, 1, "<" + hashCode() + "> has unequal children(" + ((SectionedPrsStream)prsStream).getChildren().size()  + ") and sectionLengths(" + ((SectionedPrsStream)prsStream).sectionLengths.size()/2 + ")");
		}
		
		doComplete((SectionedPrsStream<?>)prsStream);
	}

	public void reportLexicalError(int startLoc, int endLoc)
	{
	    IPrsStream prs_stream = lexStream.getIPrsStream();
	    if (prs_stream != null)
	    {
	        //
		// Remove the tokens that were generated for the incorrect
		// line.
		//
		for (int i = prs_stream.getSize() - 1; i > 0; i--)
		    if (prs_stream.getStartOffset(i) < startLoc)
		        break;
		    else prs_stream.removeLastToken();

		//
		// Issue a bad token that corresponds to the incorrect line.
		//
		prs_stream.makeToken(startLoc, endLoc, 0);
	    }
	    else lexStream.reportLexicalError(startLoc, endLoc);
	}

	public abstract int[] getKeywordKinds();

	public void initialize(char[] content, String filename) {
		reset(content, filename, 1, null);
	}

	public void reset(char[] input_chars, String filename) {
		reset(input_chars, filename, null);
	}

	/**
	 * Utility method to make a new token from the current scanner of the
	 * derived Lexer object based on the left token, right token, and the kind
	 * of that token.
	 * 
	 * @param left_token
	 *            the left token
	 * @param right_token
	 *            the right token
	 * @param kind
	 *            the kind of token the scanner should return
	 */

	protected void makeToken(int left_token, int right_token, int kind) {
		lexStream.makeToken(left_token, right_token, kind);
		if (printTokens) {
			printValue(left_token, right_token);
		}
	}

	/**
	 * Utility method to make a new token from the current scanner of the
	 * derived Lexer object based on the kind of that token.
	 * 
	 * @param kind
	 *            the kind of token the scanner should return
	 */
	protected void makeToken(int kind) {
		int startOffset = getLeftSpan(), endOffset = getRightSpan();

		makeToken(startOffset, endOffset, kind);
	}

	/**
	 * Utility method to make a new adjunct from the current scanner of the
	 * derived Lexer object based on the kind of that token.
	 * 
	 * @param kind
	 *            the kind of token the scanner should return
	 */
	protected void makeComment(int kind) {
		int startOffset = getLeftSpan(), endOffset = getRightSpan();

		lexStream.makeAdjunct(startOffset, endOffset, kind);
	}

	protected void skipToken() {
		if (printTokens)
			printValue(getLeftSpan(), getRightSpan());
	}

	public abstract int keywordLex(int startOffset, int endOffset);

	public abstract int getIDENTIFIER_TOKEN();

	protected void checkForKeyWord() {
		int startOffset = getLeftSpan(), endOffset = getRightSpan();
		int kwKind = keywordLex(startOffset, endOffset);
		lexStream.makeToken(startOffset, endOffset, kwKind);
		if (printTokens)
			printValue(startOffset, endOffset);
	}

	protected void checkForKeyWord(int defaultKind) {
		int startOffset = getLeftSpan(), endOffset = getRightSpan();

		int kwKind = keywordLex(startOffset, endOffset);
		// A keyword lookup that yields a plain identifier is replaced by the caller's default
		// kind.
		if (kwKind == getIDENTIFIER_TOKEN())
			kwKind = defaultKind;
		lexStream.makeToken(startOffset, endOffset, kwKind);
		if (printTokens)
			printValue(startOffset, endOffset);
	}

	protected final void printValue(int startOffset, int endOffset) {
		// endOffset is inclusive. Offsets 5 to 7 print 3 characters.
		String s = new String(lexStream.getInputChars(), startOffset,
				endOffset - startOffset + 1);
		System.out.print(s);
	}
	
	private ListenerList listenerList = new ListenerList();
	private LexerEventListener copybookNotFoundListener;

	public void fireEvent(String eventType, Object eventInfo) {
		final Object[] listeners = listenerList.getListeners();
		for( int i = 0; i < listeners.length; ++i ) {
			try {
				((LexerEventListener)listeners[i]).event(eventType, eventInfo);
			} catch( RuntimeException e) {
				//don't kill lexer if a exception occurs in a listener
				Tracer.trace(this, 1, "Unexpected exception in listener", e); //$NON-NLS-1$
				// A listener that throws is removed permanently. The loop works on a snapshot
				// array, so the remaining listeners are still notified.
				listenerList.remove(listeners[i]); //remove from now until eternity
			}
		}
	}

	public void addEventListener(LexerEventListener l) {
		listenerList.add(l);
	}

	public void removeEventListener(LexerEventListener l) {
		listenerList.remove(l);
	}

	public void setCopybookNotFoundListener(LexerEventListener l) {
		copybookNotFoundListener = l;
	}
	
	public LexerEventListener getCopybookNotFoundListener() {
		return copybookNotFoundListener;
	}

	private List<String> copyFiles = new ArrayList<String>();

	public List<String> getCopyFiles() {
		return copyFiles;
	}
	
    public void aboutToRun(IJobChangeEvent event) {
    }

	public void awake(IJobChangeEvent event) {
    }

	
	public void done(IJobChangeEvent event) {
		IPrsStream prsStream = getILexStream().getIPrsStream();

		// On cancel, the stream length is fixed to the tokens produced so far before cancelling.
		// The listener removes itself at the end, so each job reports only once.
		if (event.getResult().matches(IStatus.CANCEL)) {
			prsStream.setStreamLength(prsStream.getSize());
			doCancel((SectionedPrsStream) prsStream);
		} else {
			doComplete((SectionedPrsStream) prsStream);
		}

		event.getJob().removeJobChangeListener(this);
	}
    
	public void running(IJobChangeEvent event) {
    }
	
	public void scheduled(IJobChangeEvent event) {
    }

	public void sleeping(IJobChangeEvent event) {
    }
	
	@Override
	public boolean isChangeQueueEmpty() {
		return changeQueue.isEmpty();
	}
}
