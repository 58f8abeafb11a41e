package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.Tracer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lpg.runtime.Adjunct;
import lpg.runtime.ErrorToken;
import lpg.runtime.ILexStream;
import lpg.runtime.IMessageHandler;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.LexStream;
import lpg.runtime.NullExportedSymbolsException;
import lpg.runtime.NullTerminalSymbolsException;
import lpg.runtime.PrsStream;
import lpg.runtime.Token;
import lpg.runtime.UndefinedEofSymbolException;
import lpg.runtime.UnimplementedTerminalsException;
import lpg.runtime.UnknownStreamType;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * A token stream that uses a sectioned input source
 */
public abstract class SectionedPrsStream<T extends SectionedLexer> extends
        PrsStream implements LexerEventListener, ISectionedPrsStream {

    /**
     * The lexer tasked with locating the tokens in the input source.
     */
    public T lexer;

    /**
     * Optimistic "LOCK RULES"<br/>
     * 1. Lexing has its own object in the process of being
     * lexed.<br/>
     * 2. No other object's tokens can be held while a lex is in
     * progress.<br/>
     * 3. Tokens can be added to the output whole and not built up
     * from smaller parts.<br/>
     * 4. The tokens resulting from a lex are not available until it
     * is complete.<br/>
     * 5. Holding a tokensWriteLock should be sufficient to set/change tokens.
     * Holding a sectionWriteLock sets/changes sections.<br/>
     * 6. WARNING: tokenReadLock -> sectionWriteLock should be avoided.<br/>
     */
    protected class LockManager {

        protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        protected ReentrantReadWriteLock sectionLock = new ReentrantReadWriteLock();

        public void sectionWriteLock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(7);
            }

            // The uncontended path takes the lock without touching token locks. When it is
            // contended, every token hold of this thread is given up before blocking and taken
            // back afterwards. So a thread never waits for the section lock while holding a token
            // lock that the section holder may need. Callers must not assume the token lists are
            // unchanged across this call, since other threads can write them in that gap. Do not
            // call it while holding the section read lock: ReentrantReadWriteLock cannot upgrade a
            // read hold.
            if( ! sectionLock.writeLock().tryLock() ) {
                int count = 0;
                // getReadHoldCount counts only this thread's holds, and each one must be released
                // before the lock is really free. The same number is re-acquired afterwards.
                if( (count = lock.getReadHoldCount()) > 0 ) {
                	for ( int i=0; i<count; i++ )
                		tokenReadUnlock();
                	// The recursive call sees no token holds, so it falls through to the blocking
                	// lock below.
                	sectionWriteLock();
                	for ( int i=0; i<count; i++ )
                		tokenReadLock();
                } else if ( lock.isWriteLockedByCurrentThread() ) {
                	// Nested write holds are all released and then re-taken to the same depth.
                	count = lock.getWriteHoldCount();
               		for ( int i=0; i<count; i++ )
               			tokenWriteUnlock();
                	sectionWriteLock();
               		for ( int i=0; i<count; i++ )
               			tokenWriteLock();
                } else {
                	sectionLock.writeLock().lock();
                }
            } 

            if (isTracing){
                exitCheck(in, 7);
            }
        }

        public void sectionWriteUnlock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(5);
            }

            sectionLock.writeLock().unlock();

            if (isTracing){
                exitCheck(in, 5);
            }
        }

        public void sectionReadLock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(6);
            }

            // Same hand-off as sectionWriteLock. A thread that holds the section write lock gets
            // the read lock from tryLock at once, since ReentrantReadWriteLock lets a writer also
            // read.
            if( ! sectionLock.readLock().tryLock() ) {
                int count = 0;
                if( (count = lock.getReadHoldCount()) > 0 ) {
                  	for ( int i=0; i<count; i++ )
                   		tokenReadUnlock();
                   	sectionReadLock();
                   	for ( int i=0; i<count; i++ )
                   		tokenReadLock();
                } else if ( lock.isWriteLockedByCurrentThread() ) {
                  	count = lock.getWriteHoldCount();
                   	for ( int i=0; i<count; i++ )
                   		tokenWriteUnlock();
                   	sectionReadLock();
                    for ( int i=0; i<count; i++ )
                    	tokenWriteLock();
                } else {
                	sectionLock.readLock().lock();
                }
            } 

            if (isTracing){
                exitCheck(in, 6);
            }
        }

        public void sectionReadUnlock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(4);
            }

            sectionLock.readLock().unlock();

            if (isTracing){
                exitCheck(in, 4);
            }
        }

        public void tokenWriteLock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(3);
            }

            // Blocks while any thread holds a token read lock, including this one, because a read
            // hold cannot be upgraded.
            lock.writeLock().lock();

            if (isTracing){
                exitCheck(in, 3);
            }
        }

        public void tokenWriteUnlock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(1);
            }

            lock.writeLock().unlock();

            if (isTracing){
                exitCheck(in, 1);
            }
        }

        public boolean tokenReadTryLock() {
            long in = 0l;
            if (isTracing){
                in = entryCheck(10);
            }

            boolean success = lock.readLock().tryLock();

            if (isTracing){
                exitCheck(in, success ? 10 : 8);
            }

            return success;
        }

        public void tokenReadLock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(2);
            }

            lock.readLock().lock();

            if (isTracing){
                exitCheck(in, 2);
            }
        }

        public void tokenReadUnlock() {
            long in = 0L;
            if (isTracing){
                in = entryCheck(0);
            }

            lock.readLock().unlock();

            if (isTracing){
                exitCheck(in, 0);
            }
        }

        /////// TRACING /////

        public final boolean isTracing = Tracer.checkTraceLevel(1);
        private final int traceLevel  = 1;
        private final int LOCK_WAIT_WARNING_MSEC = 1500; // more than 1.5 seconds is considered problematic

        /**
         * Action codes are built from these bits: bit 0 is write, bit 1 acquire rather than
         * release, bit 2 section rather than token, and bit 3 try. For example, sectionWriteLock
         * is 4 + 2 + 1 = 7 and tokenReadUnlock is 0. tokenReadTryLock reports 10 on success and 8
         * on failure.
         */
        private final int TRYLOCK     = 1 << 3;
        private final int SECTIONLOCK = 1 << 2;
        private final int LOCKACTION  = 1 << 1;
        private final int WRITELOCK   = 1 << 0;

        /**
         * Indexed by action code, so the 16 entries cover every combination of the four bits.
         * Unused codes have empty names.
         */
        private final String[] actionDesc = {
                "tokenReadUnlock",
                "tokenWriteUnlock",
                "tokenReadLock",
                "tokenWriteLock",
                "sectionReadUnlock",
                "sectionWriteUnlock",
                "sectionReadLock",
                "sectionWriteLock",
                "tokenReadTryLock",
                "",
                "tokenReadTryLock",
                "",
                "",
                "",
                "",
                "",
        };

        // Local data for computing some metrics shared between the entry and exit code
        private long[] lockedAt      = new long[2];
        private long[] lockingthread = new long[2];
        private int[]  loopWhileHoldingWritelock = new int[2];
        private final int MAX_TRACE_REPEAT = 5;

        /**
         * Runs before the lock operation. For acquires it warns that the call will block on
         * another thread's write hold. For releases it notes queued threads, printing at most
         * MAX_TRACE_REPEAT such lines per outermost write hold. For write releases it reports a
         * hold longer than LOCK_WAIT_WARNING_MSEC, measured from lockedAt.
         */
        private long entryCheck(int actionType){
            // Start timing this operation
            long timeIn = System.currentTimeMillis();

            // Determine which lock the action applies to
            int lockIndex = (actionType & SECTIONLOCK) == SECTIONLOCK ? 1 : 0;   // 0 is token, 1 is section
            ReentrantReadWriteLock thisLock = lockIndex == 1 ? sectionLock : lock;

            if( (actionType & LOCKACTION) == LOCKACTION ){
                if( thisLock.isWriteLocked() && ! thisLock.isWriteLockedByCurrentThread() ){
                    Exception ee = new Exception( actionDesc[actionType] + "() warning: will block; write locked by another thread" );
                    Tracer.trace(this,traceLevel,"***** WARNING: Cannot " + actionDesc[actionType] + "() yet; write lock is locked by another thread #" + lockingthread[lockIndex] + getLockStats(thisLock), ee );
                }
            } else {
                // Issue a message if we see any threads waiting to get the lock
                if( thisLock.hasQueuedThreads() ){
                    // *** This is pretty inaccurate as we can release and get the writeLock again quite quickly; but we can live with mis identified events
                    if( (actionType & WRITELOCK) == 0 && thisLock.isWriteLockedByCurrentThread() || thisLock.getWriteHoldCount() > 1 )
                        loopWhileHoldingWritelock[lockIndex]++;
                    if( loopWhileHoldingWritelock[lockIndex] <= MAX_TRACE_REPEAT )
                        Tracer.trace(this,traceLevel,"***** INFO: " + actionDesc[actionType] + "() has threads waiting " + getLockStats( thisLock ) );
                }

                // Trace out an error if the writeLock has been held for too long
                if( (actionType & WRITELOCK) == WRITELOCK ){
                    long heldFor = timeIn - lockedAt[lockIndex];
                    if( heldFor > LOCK_WAIT_WARNING_MSEC ){
                        Tracer.trace(this,traceLevel,"***** ERROR: " + actionDesc[actionType] + "() held a write lock too long: " + (heldFor / 1000.0) + " sec.");
                    }
                    // Trace out a summary when the outermost write lock is released
                    if( thisLock.getWriteHoldCount() == 1 ){
                         // The hold count is read before the unlock, so 1 means this release ends
                         // the outermost write hold. The loop counter restarts only there.
                         if( loopWhileHoldingWritelock[lockIndex] > MAX_TRACE_REPEAT )
                             Tracer.trace(this,traceLevel,"***** INFO: " + actionDesc[actionType] + "() looped " + loopWhileHoldingWritelock[(actionType & SECTIONLOCK) / SECTIONLOCK] + " times on read lock while holding the write lock" );
                         loopWhileHoldingWritelock[lockIndex] = 0; // reset valid for unlock only!
                    }
                }
            }

            return timeIn;
        }

        private String getLockStats(ReentrantReadWriteLock thisLock) {
            return " queue length: " + thisLock.getQueueLength()
            + " read hold count: " + thisLock.getReadHoldCount()
            + " read lock count: " + thisLock.getReadLockCount()
            + " write hold count: " + thisLock.getWriteHoldCount();
        }

        /**
         * Runs after the lock operation. A successful write acquire stamps lockedAt and the owning
         * thread id, which entryCheck reads on release. A wait longer than LOCK_WAIT_WARNING_MSEC
         * is traced as an error on thread id 1, which the message calls the UI thread, and as a
         * warning on other threads.
         */
        private void exitCheck(long timeIn, int action){
            // End timing this operation
            long timeOut = System.currentTimeMillis();
            long elapsed = timeOut - timeIn;

            // Trace a warning message for the exit
            int lockIndex = (action & SECTIONLOCK) == SECTIONLOCK ? 1 : 0;   // 0 is token, 1 is section
            if( (action & LOCKACTION) == LOCKACTION ){
                if( (action & WRITELOCK ) == WRITELOCK ){
                    lockedAt[lockIndex] = timeOut;
                    lockingthread[lockIndex] = Thread.currentThread().getId();
                }
                if( elapsed > LOCK_WAIT_WARNING_MSEC ){
                    Tracer.trace(this,traceLevel,"***** " + (Thread.currentThread().getId()==1 ? "ERROR: ":"WARNING: ") + actionDesc[action] + " waited too long to lock: " + ( elapsed / 1000.0 ) + " sec. " + ((Thread.currentThread().getId()==1) ? "***** UI THREAD STARVED *****" : ""));
                }
            } else if( (action & TRYLOCK) == TRYLOCK ){
                // Only code 8, a failed tokenReadTryLock, reaches here. tryLock does not wait, so
                // the elapsed time is that of the attempt itself.
                Tracer.trace(this,traceLevel,"***** WARNING: " + actionDesc[action] + " timed out trying to lock: " + ( elapsed / 1000.0 ) + " sec. " + (Thread.currentThread().getId()==1 ? "***** UI thread avoiding starvation" : "") );
            }
        }
    }

    /**
     * Checks to see if tokens can be read. Should only be needed if caller has discovered
     * tokens cannot be returned.
     * @return boolean the value returned from tryLock of the inner concurrency object
     */
    public boolean canReadTokens() {
        // On true the caller now holds a token read lock and must release it with
        // doneReadingTokens. On false nothing is held.
        return lockManager.tokenReadTryLock();
    }

    /**
     * Lets the PrsStream know that reading the tokens is no
     * longer necessary, and any lock being held can be given up.
     */
    public void doneReadingTokens() {
        // Releases one token read hold. Calling it without a hold throws
        // IllegalMonitorStateException from ReentrantReadWriteLock.
        lockManager.tokenReadUnlock();
    }

    protected int EOF_TOKEN = -1;  // Set in the constructor

    protected SectionedPrsStream<T>.LockManager lockManager = new LockManager();

    public static final Map<Integer,Integer> updateSectionCountMap = new HashMap<Integer,Integer>();

    /**
     * sectionLengths and sectionIndexCorrections are parallel lists that splice each child stream
     * into one global index space. Entry t of sectionLengths is the exclusive global end of
     * section t. Even entries are runs of this stream's own tokens, and child k owns entry 2k+1.
     * For an even t, a global index in section t minus sectionIndexCorrections[t] gives the local
     * index. For an odd t it gives the child's index minus one, because the child's leading token
     * is skipped. Example: 10 own tokens, with an include adjunct on token 3 and a child of size
     * 6, give lengths [4, 8, 14] and corrections [0, 4, 4]. Globals 0-3 are local 0-3, globals 4-7
     * are child tokens 1-4, and globals 8-13 are local 4-9. After ensureLatestSection the list
     * size is odd and the last entry is the total size.
     */
    protected ArrayList<Integer> sectionLengths;
    protected ArrayList<Integer> sectionIndexCorrections;
    /**
     * Positions in sectionLengths whose child run was removed before addSection reached it, so
     * addSection skips them.
     */
    protected ArrayList<Integer> alreadyRemovedSections;
    /**
     * Keys are include adjuncts ordered by adjunct index, so iterating gives stream order. Values
     * are the section objects passed to getChildrenPrsStreams.
     */
    protected SortedMap<IToken, Object> adjunctToObject;


    /**
     * Hierarchical token stream structure
     */
    protected ArrayList<SectionedPrsStream<T>> children = new ArrayList<SectionedPrsStream<T>>();

    /**
     * Some streams will need to know who their parent is
     */
    private WeakReference<SectionedPrsStream<T>> parent;

    /**
     * Set when the calculated section information is up to date.
     */
    protected boolean finalized = false;

    /**
     * Set when the lexer reports that lexing is complete.
     */
    protected boolean lexComplete = false;

    /**
     * The location in the token stream output buffer to place the next token
     */
    protected int targetTokenLocation;

    /**
     * The location in the adjunct stream output buffer to place the next token
     */
    protected int targetAdjunctLocation;

    /**
     * The location that the incremental lex is starting at
     */
    protected int firstIncrementalToken;

    // Consistency check section management
    private static final boolean checkConsistency = false;

    private static final boolean dumpAdjuncts    = true;


    /**
     * Obtain a reference to the LPG Lex Stream
     */
    private SectionedLpgLexStream<T> lexStream;

    public ArrayList<SectionedPrsStream<T>> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<SectionedPrsStream<T>> children) {
        this.children = children;
    }

    public SectionedPrsStream<T> getParent() {
        return parent == null? null: parent.get();
    }

    public void setParent(SectionedPrsStream<T> parent) {
        // Held weakly so a child does not keep its parent alive. getParent returns null once the
        // parent is collected, and callers treat that as having no parent.
        this.parent = new WeakReference<SectionedPrsStream<T>>(parent);
    }

    /**
     * Construct a load the parser stream from a lex stream
     * @param lexerStream
     */
    public SectionedPrsStream(ILexStream lexerStream) {
        // The assert runs only with assertions enabled. Without them, a stream of another type
        // fails at the cast instead.
        assert lexerStream instanceof SectionedLpgLexStream;
        this.lexStream = (SectionedLpgLexStream<T>) lexerStream;
        if (lexStream != null)
            lexStream.setPrsStream(this);
        EOF_TOKEN = getEOF_TOKEN();
        resetTokenStream();
        // False only for a null stream, since any other type already failed the cast; lexer then
        // stays null.
        if( lexStream instanceof SectionedLpgLexStream ){
            lexer = lexStream.getLexer();
            // Registering lets event() see LEXING_COMPLETE, which updateSections needs before it
            // can mark the tables final.
            lexer.addEventListener( this );
        } else {
            Tracer.trace(this,1,"Failed to find lexer");
            Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.systemz.common.editor",Messages.ERROR_FINDING_LEXER));
        }
    }

    /**
     * Construct a load the parser stream from a lexer
     * @param lexer
     */
    public SectionedPrsStream(T lexer) {
        assert lexer != null && lexer.getILexStream() instanceof SectionedLpgLexStream;
        this.lexStream = (SectionedLpgLexStream<T>) lexer.getILexStream();
        if (lexStream != null)
            lexStream.setPrsStream(this);
        EOF_TOKEN = getEOF_TOKEN();
        resetTokenStream();
        this.lexer = lexer;
        this.lexer.addEventListener(this);
    }

    protected abstract int getEOF_TOKEN();

    private int computeStreamLength(){
        updateSections();
        try {
            lockManager.sectionReadLock();
            return sectionLengths.get(sectionLengths.size() - 1).intValue();
        } finally {
            lockManager.sectionReadUnlock();
        }
    }

    /**
     *
     * Lexer related attributes
     *
     */
    private int[] kindMap = null;

    /*
     *
     * Token related members
     *
     */
    protected ArrayList<IToken> tokens = new ArrayList<IToken>();
    protected ArrayList<IToken> adjuncts = new ArrayList<IToken>();

    private int index = 0;
    private int len = 0;
    private int preIncrementalAdjunctLen;
    private int preIncrementalTokenLen;
    private int preIncrementalErrorTokensRemoved;

    public String[] orderedExportedSymbols() { return null; }

    /**
     * A PrsStream is associated with a LexStream. There is a one-to-one correspondence
     * between them. Both interface classes have methods that give access to the ordered
     * array of exported terminal symbol names. In some cases, the (generated) parser may
     * expect a different set of ordered terminals than the ones used in the lex stream.
     * Thus, the parser must call this method in order to construct a mapping (see below)
     * from one set to the other. For instance, if the input to your program include
     * preprocessor directives as well as a grammar for a language (with its own lexer),
     * if a generated parser is expected to parse programs with those directives processed,
     * then the parser will expect a different set of terminal symbols than those that
     * the lexer exports because, presumably, the lexer does not handle the directives.
     */
    public void remapTerminalSymbols(String[] ordered_parser_symbols, int eof_symbol)
        throws UndefinedEofSymbolException,
               NullExportedSymbolsException,
               NullTerminalSymbolsException,
               UnimplementedTerminalsException {

        if (lexStream == null) {
            throw new NullPointerException("lpg.runtime.PrsStream.remapTerminalSymbols(..):  lexStream is null");
        }

        String[] ordered_lexer_symbols = lexStream.orderedExportedSymbols();

        if (ordered_lexer_symbols == null) {
            throw new NullExportedSymbolsException();
        }

        if (ordered_parser_symbols == null) {
            throw new NullTerminalSymbolsException();
        }

        //
        // Check to see whether any terminal is unimplemented.
        //
        ArrayList unimplemented_symbols = new ArrayList();

        // The same array object means lexer and parser share one symbol order, so no map is built
        // and kinds pass through unchanged.
        if (ordered_lexer_symbols != ordered_parser_symbols) {
            kindMap = new int[ordered_lexer_symbols.length];
            HashMap terminal_map = new HashMap();
            for (int i = 0; i < ordered_lexer_symbols.length; i++) {
                terminal_map.put(ordered_lexer_symbols[i], new Integer(i));
            }

            for(int i = 0; i < ordered_parser_symbols.length; i++) {
                Integer k = (Integer) terminal_map.get(ordered_parser_symbols[i]);
                if (k != null) {
                    // kindMap is indexed by lexer kind and yields parser kind. Lexer symbols the
                    // parser does not list keep the default 0.
                    kindMap[k.intValue()] = i;
                }
                else if (i == eof_symbol) {
                    // A missing end-of-file symbol fails at once. Other missing terminals are
                    // collected and reported together below.
                    throw new UndefinedEofSymbolException();
                }
                else {
                    unimplemented_symbols.add(new Integer(i));
                }
            }
        }

        if (unimplemented_symbols.size() > 0) {
            throw new UnimplementedTerminalsException(unimplemented_symbols);
        }

        return;
    }

    /**
     * Note: the attributes being created should be identical to the attributes
     *       created in the constructor
     *
     */
    public void resetTokenStream() {
    	// The token lock is taken first and then the section lock, and they are released in
    	// reverse. getTokenAt uses the same order.
    	try {
	    	lockManager.tokenWriteLock();
	    	lockManager.sectionWriteLock();
	        tokens = new ArrayList<IToken>();
	        index = 0;
	        targetAdjunctLocation = 0;
	        targetTokenLocation = 0;
	        adjuncts = new ArrayList<IToken>();
	        sectionLengths = new ArrayList<Integer>();
	        sectionIndexCorrections = new ArrayList<Integer>();
	        alreadyRemovedSections = new ArrayList<Integer>();
	        adjunctToObject = new TreeMap<IToken, Object>(new Comparator<IToken>() {
	
				// Orders adjuncts by adjunct index so map iteration follows the stream. Distinct
				// adjuncts with the same index are separated by hash code, since a result of 0
				// would make the TreeMap treat them as one key.
				public int compare(IToken object1, IToken object2) {
					// It is valid for two adjuncts to compare 0 iff they are the same object
					return object1.getAdjunctIndex() == object2.getAdjunctIndex() ?
							object1.hashCode() - object2.hashCode() :
							object1.getAdjunctIndex() - object2.getAdjunctIndex();
				}
	        });
	        children.clear();
	        finalized = false;
	        lexComplete = false;
    	} finally {
	    	lockManager.sectionWriteUnlock();
	    	lockManager.tokenWriteUnlock();
    	}
    }

    /**
     * Set the lex stream
     */
    public void setLexStream(ILexStream lexStream) {
        assert lexStream instanceof SectionedLpgLexStream;
        this.lexStream = (SectionedLpgLexStream<T>) lexStream;
    }

    public void resetLexStream(LexStream lexStream) {

        assert lexStream instanceof SectionedLpgLexStream;
        this.lexStream = (SectionedLpgLexStream<T>) lexStream;
        if (lexStream != null)
            lexStream.setPrsStream(this);
    }


    /*
     *
     * Token related methods
     *
     */

    /**
     *  createToken - this routine creates a Token
     *  and returns a reference to that Token.
     *
     */
    public void makeToken(int startLoc, int endLoc, int kind) {
    	try {
        	lockManager.tokenWriteLock();
	        // kindMap is non-null only after remapTerminalSymbols built a mapping. The token goes
	        // at targetTokenLocation, which during an incremental lex lies inside the list rather
	        // than at its end.
	        Token token = new Token(this, startLoc, endLoc, kindMap == null ? kind : kindMap[kind]);
	        token.setTokenIndex(targetTokenLocation);
	        tokens.add(targetTokenLocation++, token);
	        // The adjuncts that follow this token will start at the current adjunct target.
	        token.setAdjunctIndex(targetAdjunctLocation);
    	} finally {
        	lockManager.tokenWriteUnlock();
    	}
    }

    /*
     * This method removes the last token added to the PrsStream.
     */
    public void removeLastToken() {
    	try {
    		lockManager.tokenWriteLock();
	        // remove last added non-adjunct token
	        int last_index = --targetTokenLocation;
	
	        // remove all adjuncts connected with current token
	    	int adjuncts_index = targetAdjunctLocation-1;
	    	// Adjuncts attached to the removed token are the last ones added, so scanning back
	    	// from the adjunct target removes exactly those.
	    	while (adjuncts_index >= 0 && adjuncts.get(adjuncts_index).getTokenIndex() == last_index) {
	    		adjuncts.remove(adjuncts_index--);
	    		--targetAdjunctLocation;
	    	}
	
	        // remove last added token
	        tokens.remove(last_index);
    	} finally {
    		lockManager.tokenWriteUnlock();
    	}
    }

    /**
     * This is the unparseable / error handling routine.
     */
    public int makeErrorToken(int firsttok, int lasttok, int errortok, int kind) {
    	try {
    		lockManager.tokenWriteLock();
	        Token token = new ErrorToken(getIToken(firsttok), getIToken(lasttok), getIToken(errortok), getStartOffset(firsttok), getEndOffset(lasttok), kind);
	
	        // The return value for this function has to match the values sent to reportLexicalError. This means that
	        // where the token should be placed and the token index returned by this function should be offset by the
	        // ErrorToken that was removed from the input token stream for incremental lexing.
	        IToken lastLanguageToken = null;
	        // Scans back, down to index 1, for the last token that is neither an error token nor
	        // end of file. Index 0 is not examined.
	        for (int i = tokens.size()-1; i > 0; i--) {
	            lastLanguageToken = tokens.get(i);
	            if (lastLanguageToken instanceof ErrorToken) {
	                lastLanguageToken = null;
	            }
	            else
	            if (lastLanguageToken.getKind() == EOF_TOKEN) {
	                lastLanguageToken = null;
	            }
	            else {
	                break;
	            }
	        }
	
	        int increment = 0;
	        if (lastLanguageToken != null) {
	            // The gap between a token's global and local index is the number of child tokens
	            // spliced in before it. The error token, appended after that token, gets the same
	            // shift.
	            increment = getTokenIndex(lastLanguageToken) - lastLanguageToken.getTokenIndex();
	        }
	
	        // Example: 30 local tokens with 12 child tokens spliced before the last language token
	        // return 42, the global index of the new error token.
	        int overallIndex = tokens.size() + increment;
	
	        token.setTokenIndex(tokens.size());
	        tokens.add(token);
	
	        token.setAdjunctIndex(adjuncts.size());
	
	        // The index value that has to match the values sent to reportLexicalError. See an explanation above.
	        return overallIndex;
    	} finally {
    		lockManager.tokenWriteUnlock();
    	}
    }

    /**
     * addToken - this routine adds the token to the end of the specified
     * token stream.  Use this method with caution.
     */
    public void addToken(IToken token) {
    	try {
    		lockManager.tokenWriteLock();
	        token.setTokenIndex(targetTokenLocation);
	        tokens.add(targetTokenLocation++, token);
	        token.setAdjunctIndex(targetAdjunctLocation);
    	} finally {
    		lockManager.tokenWriteUnlock();
    	}
    }

    /**
     * Return an unmodifiable list of the copybook adjunct tokens that
     * reference the given copybook name
     * @param copyIncludeName
     *            the copybook name to search
     * @return the matching adjuncts
     */
    public List<IToken> getCopyIncludeAdjuncts(String copyIncludeName) {
        List<IToken> tokens = new ArrayList<IToken>();

        int tokenIndexOfAdjunct = -1;

        // A copybook is bracketed by an opening adjunct and a closing adjunct that share one token
        // index. tokenIndexOfAdjunct is -1 when no opening is pending, and otherwise holds the
        // token index to match.
        for (IToken token : getAdjuncts()) {
            Adjunct adjunct = (Adjunct) token;

            // beginning of adjunct, must be checked first as a copybook included
            // in a copybook
            // could match opening criteria
            if ((tokenIndexOfAdjunct == -1) && isCopyIncludeKind(adjunct, getAdjuncts())) {
                tokenIndexOfAdjunct = adjunct.getTokenIndex();
                Tracer.trace(this,2,
                        "Opening Adjunct token index of " + tokenIndexOfAdjunct + " for " + adjunct.toString());

                // See if PrsStream child contains the copybook
                Object obj = adjunctToObject.get(adjunct);
                // When the opening's child stream itself contains the name, the opening adjunct is
                // returned and matching restarts. This is how nested includes are found through
                // the child.
                if (obj != null) {
                    List<SectionedPrsStream<T>> childStreams = getChildrenPrsStreams(obj);
                    for (SectionedPrsStream<T> childStream: childStreams){
                        if( childStream.getCopyIncludeAdjuncts(copyIncludeName).size() > 0){
                            tokens.add(adjunct);
                            tokenIndexOfAdjunct = -1;
                        }
                    }
                }
            }  

            // end of adjunct, must be checked after as a copybook included in a
            // copybook
            // could match start criteria and be updated, but not have finished
            else if (tokenIndexOfAdjunct == adjunct.getTokenIndex()) {
                // close adjunct
                Tracer.trace(this, 2, "Matching adjunct index of " + tokenIndexOfAdjunct + " for "
                        + adjunct.toString());
                // Names compare ignoring case, and a null name matches every closing adjunct.
                if ((copyIncludeName != null) && (!adjunct.toString().toUpperCase().equals(copyIncludeName.toUpperCase()))) {
                    Tracer.trace(this, 2,"Did not match copyIncludeName of " + copyIncludeName);
                    continue;
                }

                Tracer.trace(this,2,"Matched copyIncludeName of " + copyIncludeName);
                tokens.add(adjunct);
                tokenIndexOfAdjunct = -1;
            }

            // did not match
            else {
                // Any adjunct with a different token index between opening and closing cancels the
                // pending opening.
                if (tokenIndexOfAdjunct > -1) {
                    tokenIndexOfAdjunct = -1;
                    Tracer.trace(this,2,"Token Index expired; cancelling");
                }
            }
        }
        return Collections.unmodifiableList(tokens);

    }

    /**
     * Determine if child file triggers copybook kind adjunct
     *
     * @param adjunct
     *            the adjunct to be tested
     * @param allAdjuncts
     *            all adjuncts of this stream
     * @return boolean true if a copybook kind adjunct
     */
    protected abstract boolean isCopyIncludeKind(Adjunct adjunct, ArrayList<IToken> allAdjuncts);

    public Set<IToken> getSectionAdjuncts(IPath path){

        try {
            lockManager.sectionReadLock();
            HashSet<IToken> tokens = new HashSet<IToken>();
            nextToken:
            for(IToken token : adjunctToObject.keySet() ){
                boolean foundToken = false;
                List<SectionedPrsStream<T>> children = getChildrenPrsStreams(adjunctToObject.get(token));
                for( SectionedPrsStream<T> child : children ){
                    // A child matches when its file name, read as a path, equals path. Failing
                    // that, a match anywhere among the child's own includes counts as well.
                    if( ( child.getILexStream().getFileName() != null ) && path.equals( new Path( child.getILexStream().getFileName() ) ) ){
                        tokens.add( token );
                        foundToken = true;
                        break;
                    }
                }
                if( ! foundToken ){
                    for( SectionedPrsStream<T> child : children ){
                        if( child.getSectionAdjuncts(path).size() > 0 ){
                            tokens.add( token );
                            foundToken = true;
                            continue nextToken;
                        }
                    }
                }
            }
            return Collections.unmodifiableSet(tokens);
        } finally {
            lockManager.sectionReadUnlock();
        }
    }

    public void queueSectionForRefresh(IDocument doc, IToken adjunct) {
        try {
            lockManager.sectionReadLock();
            if( adjunctToObject.containsKey(adjunct)){
                // Replaces the adjunct's text with itself, so the lexer lexes that range again
                // without a change in content. Offsets are inclusive, so the length is end - start
                // + 1.
                this.lexer.handleDocumentEvent(new DocumentEvent(doc,adjunct.getStartOffset(),1+adjunct.getEndOffset()-adjunct.getStartOffset(),adjunct.toString()));
            }
        } finally {
            lockManager.sectionReadUnlock();
        }
    }

    /**
     * Checks that the recorded section lengths match the sizes of the child streams.
     */
    void sectionConsistencyCheck(){

        for(int i = 0; i < getChildren().size(); i++){
            IPrsStream prsStream = getChildren().get(i).getILexStream().getIPrsStream();
            int size = prsStream.getSize();
            int recSize = -1;
            try {
                lockManager.sectionReadLock();
                if (2*i+1 < sectionLengths.size())
                    recSize = sectionLengths.get(2*i + 1) - sectionLengths.get(2*i);
            } finally {
                lockManager.sectionReadUnlock();
            }
            // The expected child run leaves out the child's leading token, and its trailing
            // end-of-file token when present.
            if (size > 0){
                size--;
                if(prsStream.getTokenAt(size).getKind() == EOF_TOKEN){
                    size--;
                }
            }
            if (recSize != size && recSize >= 0){
                Tracer.trace(this,0,"Section lengths not consistent!", new Throwable());
            }
        }

    }

    private void ensureLatestSection(){
        try {
            lockManager.sectionWriteLock();
            // If there is an odd number of sections, remove the last section. It might be the wrong length.
            if (sectionLengths.size()%2 == 1) {
                // An odd size means the list ends with a run of own tokens that may no longer
                // match tokens.size(). That run is dropped here and rebuilt from the current size.
                sectionLengths.remove(sectionLengths.size() - 1);
                sectionIndexCorrections.remove(sectionLengths.size());
            }

            // If there is no information, add the current length of the token stream. A section is needed for a zero.
            if (sectionLengths.isEmpty()){
                sectionLengths.add(tokens.size());
                sectionIndexCorrections.add(0);
            } else {
                // The shift for new own tokens is the previous own run's correction plus the
                // length of the last child run. With lengths [4, 8] and corrections [0, 4], temp
                // is 0 + 8 - 4 = 4. With 10 own tokens, the new last entry is 14.
                int temp = sectionIndexCorrections.get(sectionIndexCorrections.size() - 2) + sectionLengths.get(sectionLengths.size() - 1) - sectionIndexCorrections.get(sectionIndexCorrections.size() - 1);
                sectionIndexCorrections.add(temp);
                sectionLengths.add(temp + tokens.size());
            }
        } finally {
            lockManager.sectionWriteUnlock();
        }
    }

    /**
     * Recomputes the section tables from the registered sections unless they are already current.
     */
    protected final void updateSections() {
        try{
            // Cheap exit under the read lock. The read lock is released before the write lock is
            // taken, because a read hold cannot be upgraded.
            lockManager.sectionReadLock();
            if( finalized){
                return;
            }
        } finally {
            lockManager.sectionReadUnlock();
        }

        try{
            lockManager.sectionWriteLock();
            // The tables become final once lexing has finished. They also become final while
            // copybooks are lexed, if every registered adjunct has a child stream; that count is
            // taken before children is cleared below. Otherwise they are rebuilt on every call.
            if( lexComplete || lexer.stateMatches(SectionedLexer.LEXING_COPYBOOKS) && adjunctToObject.size()==getChildren().size()){
                finalized = true;
            }
            sectionLengths.clear();
            sectionIndexCorrections.clear();
            getChildren().clear();

            // Map order is adjunct order, so sections are appended in stream order.
            for(Iterator<IToken> it = adjunctToObject.keySet().iterator(); it.hasNext();){
                IToken adjunct = it.next();
                // It is possible that the adjunct has been disposed of as part of an incremental lexing operation
                boolean adjunctIsValid = false;
                try {
                    // The token lock is taken while the section write lock is held. This is the
                    // direction the hand-off in sectionWriteLock allows, since a section acquire
                    // never blocks while holding token locks.
                    lockManager.tokenReadLock();
                    // An adjunct is current only if the list still holds this very object at its
                    // index. Adjuncts dropped by an incremental lex fail this test and leave the
                    // map.
                    if (adjuncts.size() > adjunct.getAdjunctIndex() && adjuncts.get(adjunct.getAdjunctIndex()) == adjunct) {
                        adjunctIsValid = true;
                    }
                    if (!adjunctIsValid) {
                        try {
                            it.remove(); // somehow the 'adjunct' was removed from the stream
                        } catch (UnsupportedOperationException uoe) {
                            // This is ok, it was removed elsewhere; just continue
                        }
                    }
                } finally {
                    lockManager.tokenReadUnlock();
                }
                if (!adjunctIsValid) {
                    continue;
                }
                List<SectionedPrsStream<T>> includes = getChildrenPrsStreams(adjunctToObject.get(adjunct));
                for (int i = 0; i < includes.size(); i++) {
                    getChildren().add(includes.get(i));
                    int temp = 0;
                    if (!sectionLengths.isEmpty())
                        temp = sectionIndexCorrections.get(sectionIndexCorrections.size() - 2) + sectionLengths.get(sectionLengths.size() - 1) - sectionIndexCorrections.get(sectionIndexCorrections.size() - 1);
                    sectionIndexCorrections.add(temp);
                    // The own run ends just after the include adjunct's token, so the child is
                    // spliced in right after that token.
                    sectionLengths.add(temp + adjunct.getTokenIndex() + 1); //next the beginning of the child token stream
                    sectionIndexCorrections.add(temp + adjunct.getTokenIndex() + 1);
                    // The child run holds size - 2 tokens, leaving out the child's leading and
                    // end-of-file tokens. A child of size 2 or less adds none.
                    sectionLengths.add(temp + adjunct.getTokenIndex() + Math.max(2, includes.get(i).getSize()) - 1); //next the end of the child token stream
                }
            }

            // Appends the trailing own run up to tokens.size().
            ensureLatestSection();
        } finally {
            lockManager.sectionWriteUnlock();
        }
    }

    /**
     * Removes the pair of sections belonging to the given copybook.
     */
    void removeSection(int copybookNumber){
        ensureLatestSection();
        Tracer.trace(this,2,"<"+this.hashCode()+">: removing section for copybookNumber " + copybookNumber + " current section count: " + sectionLengths.size() + " copybook count: " + sectionLengths.size()/2+ " children count: " + getChildren().size());

        // If these sections have already been incrementally removed, we will see an index out of bounds here.
        // We still have to make sure node doesn't grow when an include is re-added.
        try {
            lockManager.sectionReadLock();
            // Child k's run lives at position 2k+1. A list too short to hold it means the run was
            // already taken out incrementally, so the position is remembered for addSection
            // instead.
            if (sectionLengths.size() <= copybookNumber*2 + 1) {
                alreadyRemovedSections.add(copybookNumber*2 + 1);
                return;
            }
        } finally {
            lockManager.sectionReadUnlock();
        }

        // The read lock is dropped before the write lock is taken, because ReentrantReadWriteLock
        // cannot upgrade.
        try {
            lockManager.sectionWriteLock();
            int entryBegin = sectionLengths.get(copybookNumber*2);
            // Removing the child run and the own run in front of it merges that own run into the
            // next one, and later entries move down by the child's length. Example: lengths [4, 8,
            // 14] and corrections [0, 4, 4] for child 0 give entryLen 4 and leave [10] and [0].
            int entryLen = sectionLengths.remove(copybookNumber*2 + 1);
            sectionIndexCorrections.remove(copybookNumber*2 + 1);
            entryLen -= sectionLengths.remove(copybookNumber*2);
            sectionIndexCorrections.remove(copybookNumber*2);
            for (int i = copybookNumber*2; i < sectionLengths.size(); i++){
                sectionLengths.set(i, sectionLengths.get(i) - entryLen);
                sectionIndexCorrections.set(i, sectionIndexCorrections.get(i) - entryLen);
            }
        } finally {
            lockManager.sectionWriteUnlock();
        }

        ensureLatestSection();
    }

    /**
     * Associates a section object with the given adjunct.
     */
    public void registerSection(IToken adjunct, Object obj){
        try {
            lockManager.sectionWriteLock();
            this.adjunctToObject.put(adjunct, obj);
            finalized = false;
        } finally {
            lockManager.sectionWriteUnlock();
        }
    }

    public Map<IToken, Object> getRegisteredSections(){
        return this.adjunctToObject;
    }

    public abstract List<SectionedPrsStream<T>> getChildrenPrsStreams( Object section );

    public List<SectionedPrsStream<T>> getAllChildrenPrsStreams() throws ConcurrentModificationException {
        List<SectionedPrsStream<T>> retval = new ArrayList<SectionedPrsStream<T>>();
        try {
            lockManager.sectionReadLock();
            ArrayList<IToken> adjuncts = getAdjuncts();
            for( IToken adjunct : adjuncts ){
                Object obj = this.adjunctToObject.get(adjunct);
                if( obj != null ){
                    List<SectionedPrsStream<T>> childStreams = getChildrenPrsStreams(obj);
                    for(SectionedPrsStream<T> childStream : childStreams) {
                        retval.add(childStream);
                    }
                }
            }
        } finally {
            lockManager.sectionReadUnlock();
        }

        return Collections.unmodifiableList(retval);

    } // getAllChildrenPrsStreams

    /**
     * Adds the section for the next child stream.
     */
    protected void addSection(){
    	try{
    		lockManager.sectionWriteLock();
	        ensureLatestSection();
	        // After ensureLatestSection the size equals the position of the next child run. A
	        // match means that run was already removed, and recorded positions after it move down
	        // by one.
	        if(alreadyRemovedSections.remove(Integer.valueOf(sectionLengths.size()))){
	            // this section was already removed; fix any recorded sections that follow it
	            Integer[] lower = alreadyRemovedSections.toArray(new Integer[0]);
	            for (int i = 0; i < lower.length; i++){
	                if (lower[i] > sectionLengths.size()){
	                    alreadyRemovedSections.remove(lower[i]);
	                    alreadyRemovedSections.add(lower[i] - 1);
	                }
	            }
	            return;
	        }
	        int lastLen = sectionLengths.get(sectionLengths.size() - 1);
	        // The child run starts at the current global end.
	        sectionIndexCorrections.add(lastLen);
	        // Child k is known only once getChildren has k+1 entries, and its run then gets size -
	        // 2 tokens. Otherwise a run of one token is recorded.
	        if (getChildren().size() > (sectionLengths.size()/2)) {
	            Tracer.trace(this,2,"<"+this.hashCode()+"> I am adding a section: #" + ((sectionLengths.size()/2) + 1)+ " " + getChildren().get(sectionLengths.size()/2).getILexStream().getFileName()+ " size: " + (getChildren().get(sectionLengths.size()/2).getILexStream().getIPrsStream().getStreamLength() - 2) );
	            sectionLengths.add(lastLen + Math.max(2,getChildren().get(sectionLengths.size()/2).getILexStream().getIPrsStream().getSize()) - 2);
	        } else {
	            Tracer.trace(this,2,"<"+this.hashCode()+"> I am adding a section: but it isn't there yet but is #" + ((sectionLengths.size()/2) + 1));
	            sectionLengths.add(lastLen + 1);
	        }
    	} finally {
    		lockManager.sectionWriteUnlock();
    	}
    }

    /**
     * Create adjunct using extended parameters (Flags)
     */
    public IToken makeAdjunct(int startLoc, int endLoc, int kind, int flags) {
    	Adjunct adjunct;
        try {
        	lockManager.tokenWriteLock();
            // An adjunct belongs to the token made before it, and gets -1 when no token has been
            // made yet.
            int token_index = targetTokenLocation - 1;
            adjunct = new AdjunctExt(this,startLoc, endLoc, kindMap == null ? kind : kindMap[kind], flags);
            adjunct.setAdjunctIndex(targetAdjunctLocation);
            adjunct.setTokenIndex(token_index);
            adjuncts.add(targetAdjunctLocation++,adjunct);
        } finally {
        	lockManager.tokenWriteUnlock();
        }
        return adjunct;
    }

    /**
     * createAdjunct - this routine creates an instance of a token that is
     * invisible to the parser.
     *
     */
    public void makeAdjunct(int startLoc, int endLoc, int kind) {
    	makeAdjunct(startLoc, endLoc, kind, 0);
    }

    /**
     * addAdjunct - this routine adds the adjunct to the end of the specified
     * adjunct stream.  Use this method with caution.
     */
    public void addAdjunct(IToken adjunct) {
        try {
        	lockManager.tokenWriteLock();
            int token_index = targetTokenLocation - 1;
            adjunct.setTokenIndex(token_index);
            adjunct.setAdjunctIndex(targetAdjunctLocation);
            adjuncts.add(targetAdjunctLocation++, adjunct);
        } finally {
        	lockManager.tokenWriteUnlock();
        }
    }

    /**
     * Returns the text of the token at the given index.
     */
    public String getTokenText(int i) {
        return getTokenAt(i).toString();
    }

    public int getStartOffset(int i) { return getTokenAt(i).getStartOffset(); }

    public int getEndOffset(int i) { return getTokenAt(i).getEndOffset(); }

    /**
     * Returns the length in characters of the token at the given index.
     */
    public int getTokenLength(int i) {
        IToken t = getTokenAt(i);
        return t.getEndOffset() - t.getStartOffset() + 1;
    }

    /**
     * Returns the line number on which the token at the given index begins.
     */
    public int getLineNumberOfTokenAt(int i) {
    	IToken t = getTokenAt(i);
    	return t.getIPrsStream().getILexStream().getLineNumberOfCharAt(t.getStartOffset());
    }

    /**
     * Returns the line number on which the token at the given index ends.
     */
    public int getEndLineNumberOfTokenAt(int i) {
    	IToken t = getTokenAt(i);
    	return t.getIPrsStream().getILexStream().getLineNumberOfCharAt(t.getEndOffset());
    }

    /**
     * Returns the column on which the token at the given index begins.
     */
    public int getColumnOfTokenAt(int i) {
    	IToken t = getTokenAt(i);
    	return t.getIPrsStream().getILexStream().getColumnOfCharAt(t.getStartOffset());
    }

    /**
     * Returns the adjunct index of the token at the given index.
     */
    public int getAdjunctIndexOfTokenAt(int i) {
        return getTokenAt(i).getAdjunctIndex();
    }

    /**
     * Returns the column on which the token at the given index ends.
     */
    public int getEndColumnOfTokenAt(int i) {
        IToken t = getTokenAt(i);
        return t.getIPrsStream().getILexStream().getColumnOfCharAt(t.getEndOffset());
    }

    public String[] orderedTerminalSymbols() { return null; }


    /**
     * Returns the character offset at which the given line starts in the lex stream.
     */
    public int getLineOffset(int i) {
        return lexStream.getLineOffset(i);
    }

    /**
     * Returns the number of lines in the lex stream.
     */
    public int getLineCount() {
        return lexStream.getLineCount();
    }

    /**
     * This method takes a character position as argument and returns
     * the line number in the stream of that character.
     */
    public int getLineNumberOfCharAt(int i) {
        return lexStream.getLineNumberOfCharAt(i);
    }

    /**
     * This method takes a character position as argument and returns
     * the column number in the stream of that character.
     */
    public int getColumnOfCharAt(int i) {
        return lexStream.getColumnOfCharAt(i);
    }

    public int getFirstErrorToken(int i) {
        return getFirstRealToken(i);
    }

    public int getFirstRealToken(int i) {
         // Indexes at or past len are error tokens appended after the stream. The loop follows
         // each one back to its first real token.
         while (i >= this.len)
             i = ((ErrorToken)getTokenAt(i)).getFirstRealToken().getTokenIndex();
         return i;
    }

    public int getLastErrorToken(int i) {
        return getLastRealToken(i);
    }

    public int getLastRealToken(int i) {
         while (i >= this.len)
             i = ((ErrorToken)getTokenAt(i)).getLastRealToken().getTokenIndex();

         return i;
    }

    /**
     * Returns the contents of the lex stream as an array of characters.
     */
    public char[] getInputChars() {
        return lexStream instanceof LexStream ? lexStream.getInputChars() : null;
    }

    /**
     * Byte input is not supported; always returns null.
     */
    public byte[] getInputBytes() { return null; }

    public String toString(int first_token, int last_token) {
        return toString(getTokenAt(first_token), getTokenAt(last_token));
    }

    /**
     * This method takes two tokens and returns the input string
     * represented by that interval, with bidi markers removed.
     */
    public String toString(IToken t1, IToken t2) {
        if (lexStream instanceof LexStream) {
            char[] buffer = lexStream.getInputChars();

            int offset = t1.getStartOffset();
            int length = (t2.getEndOffset() - t1.getStartOffset() + 1);

            // A single token starting past the buffer end is the end-of-file token and prints as
            // "$EOF". An empty or inverted range gives "".
            String result = (t1 == t2 && t1.getEndOffset() >= buffer.length)
                                ? "$EOF"
                                : (length <= 0
                                     ? ""
                                     : new String(buffer, offset, length));

            result = removeBidiMarkers(result);

            return result;
        }

        throw new UnknownStreamType("Unknown stream type " + lexStream.getClass().toString());
    }

    private static String removeBidiMarkers(String contents) {
        return new String(removeBidiMarkers(contents.toCharArray()));
    }

    private static char[] removeBidiMarkers(char[] contents) {
        // Strips left-to-right and right-to-left marks
        int i = 0;
        int j = 0;

        char[] buf = new char[contents.length];
        while (j < contents.length) {
            // U+200E and U+200F are the left-to-right and right-to-left marks.
            if (contents[j] == '\u200E' || contents[j] == '\u200F') {
                j++;
            } else {
                buf[i++] = contents[j++];
            }
        }
        // The original array is returned when no mark was removed, which skips a copy.
        return j > i ? Arrays.copyOf(buf, i) : contents;
    }

    /**
     * Returns the total number of tokens, including those of the child sections.
     */
    public int getSize() {
        updateSections();
        try {
            lockManager.sectionReadLock();
            // The last entry is the total of own tokens and spliced child tokens.
            return sectionLengths.get(sectionLengths.size() - 1);
        } finally {
            lockManager.sectionReadUnlock();
        }
    }

    public void setSize() {
        this.len = getSize();
    }

    public int getTokenIndexAtCharacter(int offset) {
        try {
            lockManager.tokenReadLock();
            return getIndexOfCharacter(offset, tokens);
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    public int getAdjunctIndexAtCharacter(int offset) {
        try {
            lockManager.tokenReadLock();
            return getIndexOfCharacter(offset, adjuncts);
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    /**
     * Return the index of the token that covers the specified offset
     * in the list (which should be a list of tokens or adjuncts), or
     * the negative value of the insertion point of the offset if no
     * token or adjuncts covers that offset:
     *
     * index >= 0      ...the token index
     * index == -1     ...could not be located and would have been inserted at location 0, i.e. before the start of the list
     * index = -(1+n)  ...insertion point is before n
     */
    private int getIndexOfCharacter(int offset, List<IToken> tokenList) {
        return getIndexOfCharacter(offset, tokenList, 0, tokenList.size());
    }

    /**
     * Return the index of the token that covers the specified offset
     * in the list beween 'low' (inclusive) and 'high' (exclusive),
     * or the negative value of the insertion point of the offset if
     * no token or adjuncts covers that offset:
     *
     * index >= 0      ...the token index
     * index == -1     ...could not be located and would have been inserted at location 0, i.e. before the start of the list
     * index = -(1+n)  ...insertion point is before n
     */
    private int getIndexOfCharacter(int offset, List<IToken> tokenList, int low, int high) {
        // Binary search. It assumes the list is sorted by offset, with non-overlapping tokens and
        // inclusive end offsets. Example: for tokens [0-2] and [4-6], offset 3 ends with low 1 and
        // returns -2.
        while (high > low){
            int mid = (high + low)/2;
            IToken mid_element = tokenList.get(mid);
            if (offset >= mid_element.getStartOffset() && offset <= mid_element.getEndOffset()){
                return mid;
            } else if (offset < mid_element.getStartOffset()){
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        // -low-1 is always negative, including -1 for low 0, so it never collides with a found
        // index.
        return -low-1;
    }

    public IToken getTokenAtCharacter(int offset) {
        int tokenIndex = getTokenIndexAtCharacter(offset);
        return tokenIndex<0? null: tokens.get(tokenIndex);
    }

    public IToken getTokenOrAdjunctAtCharacter(int offset) {
        try {
            lockManager.tokenReadLock();
            // for now, optimize searches by identifying the range of adjuncts
            // that may belong to the specified offset
            int index = getTokenIndexAtCharacter(offset);
            if (index > 0)
                return tokens.get(index);

            // if INDEX is positive, it is the Token index that the desired offset is attached to
            // if negative, then NOT(token index) is the index of the next token found after the desired offset
            index = -index - 1;
            // The adjuncts between token index-1 and token index run from the former's adjunct
            // index up to the latter's. Past the last token, they run to the end of the list.
            int endAdIndx = index >= tokens.size()? adjuncts.size(): tokens.get(index).getAdjunctIndex();
            int startAdIndx = index >= 1? tokens.get(index-1).getAdjunctIndex(): 0;

            // find the adjunct offset within the range of adjuncts between the prior and succeeding tokens
            index = getIndexOfCharacter(offset, adjuncts, startAdIndx, endAdIndx);
            return index<0||index>=adjuncts.size()? null: adjuncts.get(index);
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    public IToken getAdjunctAtCharacter(int offset) {
        try {
            lockManager.tokenReadLock();
            int adjunctIndex = getAdjunctIndexAtCharacter(offset);
            return adjunctIndex<0? null: adjuncts.get(adjunctIndex);
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    /**
     *  Returns the index of the section that contains the given token index
     */
    protected int getSection(int i) {
    	try {
	    	lockManager.sectionReadLock();
	        int l, u, t;
	        l=-1;
	
	        if (sectionLengths.isEmpty())
	            return -1;
	        u = sectionLengths.size() - 1;
	        // Finds the smallest t with sectionLengths[t] > i. l stays below the answer and u
	        // stays at a section known to end past i. An i at or beyond the total lands in the
	        // last section. Example: with lengths [4, 8, 14], i = 5 returns 1, which is a child
	        // run.
	        while (l+1 != u) {
	            t = (u + l) / 2;
	            if (sectionLengths.get(t).intValue() > i)
	                u = t;
	            else
	                l = t;
	        }
	        return u;
    	} finally {
    		lockManager.sectionReadUnlock();
    	}
    }


    /**
     * Returns the token (if any) at the location in the input stream
     * specified by the index value.
     * @param i [0..n-1] the index of the token to be returned
     */
    public IToken getTokenAt(int i) {
    	try {
    		lockManager.tokenReadLock();
    		lockManager.sectionReadLock();
	        int u = getSection(i);
	        if( u < 0) {
	            return tokens.get(i);
	        }
	        // Odd sections are child runs, and 1 + i - correction skips the child's leading token.
	        // The child's getTokenAt takes the child's own locks while these are held.
	        if( u % 2 == 1){
	            return getChildren().get(u/2).getILexStream().getIPrsStream().getTokenAt(1+i-sectionIndexCorrections.get(u));
	        } else {
	            // Even sections are own runs, and subtracting the correction gives the local
	            // index.
	            return tokens.get(i-sectionIndexCorrections.get(u));
	        }
    	} finally {
    		lockManager.sectionReadUnlock();
    		lockManager.tokenReadUnlock();
		}
    }

    public IToken getIToken(int i) {
        return getTokenAt(i);
    }

    public ArrayList<IToken> getTokens() {
        return tokens;
    }

    public int getStreamIndex() {
        return index;
    }

    /**
     * Accessor method for stream length
     */
    public int getStreamLength() {
        return len;
    }

    /**
     * Modifier method for stream index
     */
    public void setStreamIndex(int index) {
        this.index = index;
    }

    /**
     * Modifier method for stream length
     */
    public void setStreamLength() {
        len = computeStreamLength();
        // A change in this stream's length changes the parent's splice, so the parent chain
        // recomputes as well.
        if (this.parent != null && this.parent.get() != null){
            parent.get().updateStreamLength();
        }
    }

    /**
     * Modifier method for stream length
     */
    public void setStreamLength(int len) {
        this.len = len;
    }

    /**
     * Modifier method for stream length
     */
    protected void updateStreamLength() {
        // Cleared first so computeStreamLength rebuilds the tables instead of returning the stale
        // total.
        finalized = false;
        len = computeStreamLength();
        if (this.parent != null && this.parent.get() != null){
            parent.get().updateStreamLength();
        }
    }

    /**
     * This method returns the instance of the lex stream that is embedded in
     * this parser stream object.
     */
    public ILexStream getLexStream() {
        return lexStream;
    }

    public ILexStream getILexStream() {
        return getLexStream();
    }

    public  void dumpTokens() {
        // Skips index 0 and the last index, which are the leading and end-of-file tokens.
        dumpTokens(new Region(1, getSize()-2));
    }

    public void dumpTokens(IRegion region) {
        if( region.getOffset() + region.getLength() > getSize() ) return;
        Tracer.trace(this,3,"Idx\tKind \tOffset \tLen \tLine \tCol \tAdj \tText\t\t\ttype");
        try {
            for( int i = 0; i < region.getLength(); i++)
                dumpToken(region.getOffset() + i);
        } catch( Exception e ) {
            Tracer.trace(this,3,"caught while attempting to dump tokens, carrying on",e);
        }


    }
    /**
     * Sub-classes should override this to provide a human
     * readable description of the token kind at that index.
     * @param kind the token kind
     * @return String
     */
    protected abstract String getTokenKindName( int kind );

    public void dumpToken(int i) {
        StringBuilder message = new StringBuilder();
        if( i > 0 ) {
            message.append(i)
            .append("\t(")
            .append(getKind(i))
            .append(") \t")
            .append(getStartOffset(i))
            .append("\t")
            .append(getTokenLength(i))
            .append("\t")
            .append(getLineNumberOfTokenAt(i))
            .append("\t")
            .append(getColumnOfTokenAt(i))
            .append("\t")
            .append(getAdjunctIndexOfTokenAt(i))
            .append("\t")
            .append(getTokenText(i))
            .append("\t")
            .append(getTokenKindName(getKind(i)));
        }

        IToken[] adjs = getAdjunctsAt(i);

        if( adjs.length > 0 ) {
            int start_adjindex = getTokenAt(i).getAdjunctIndex();


            for( int a = 0; a < adjs.length; a++ ) {
                message.append("\n\t\t\t\t\t\t\tADJ")
                        .append(a+start_adjindex)
                        .append("\t")
                        .append(adjs[a].getStartOffset())
                        .append("\t")
                        .append((adjs[a].getEndOffset() - adjs[a].getStartOffset() + 1))
                        .append("\t")
                        .append(adjs[a].getLine())
                        .append("\t")
                        .append(adjs[a].getColumn())
                        .append("\t")
                        .append(adjs[a].getTokenIndex())
                        .append("\t\t")
                        .append(adjs[a])
                        .append("\t\t")
                        .append(getTokenKindName(adjs[a].getKind()));

            }
        }

        Tracer.trace(this,3,message.toString());
    }

    /**
     * Returns the adjuncts that follow the token at the given index, looked up
     * in the stream that owns the token. If the index is out of range, an array
     * of length zero is returned.
     */
    protected IToken[] getAdjunctsAt(int i){
        try {
            lockManager.tokenReadLock();
            IToken t = getTokenAt(i);
            // Adjuncts are looked up in the stream that owns the token, under that token's local
            // index, so included tokens show the child's adjuncts.
            return ((SectionedPrsStream)t.getIPrsStream()).getAdjuncts(t.getTokenIndex());
        } catch( IndexOutOfBoundsException e ) {
            Tracer.trace(this,1,"IndexOutOfBoundsException in getAdjuncts()" + e,e);
            return new IToken[0];
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    /**
     * Returns an array of the adjuncts that follow the token at the given
     * index in this stream. If there are no such adjuncts, an array of length zero is returned.
     */
    private IToken[] getAdjuncts(int i) {
        try{
            lockManager.tokenReadLock();
            // The adjuncts after token i run up to the next token's adjunct index, or to the end
            // of the list for the last token. The clamp and the zero floor keep the slice inside
            // the list.
            int start_index = tokens.get(i).getAdjunctIndex();
            int end_index = i + 1 >= tokens.size()
                            ? adjuncts.size()
                            : tokens.get(i + 1).getAdjunctIndex();
            if (end_index > adjuncts.size()) {
                end_index = adjuncts.size();
            }
            int size = end_index - start_index < 0 ? 0 : end_index - start_index;
            Assert.isTrue( end_index <= adjuncts.size() );
            Assert.isTrue( size >= 0 );
            IToken slice[] = new IToken[size];
            for (int j = start_index, k = 0; j < end_index; j++, k++) {
                slice[k] = adjuncts.get(j);
            }
            return slice;
        } finally {
            lockManager.tokenReadUnlock();
        }
    }

    public IToken[] getFollowingAdjuncts(int i) {
        return getAdjuncts(i);
    }

    public IToken[] getPrecedingAdjuncts(int i) {
        return getAdjuncts(getPrevious(i));
    }

    /**
     * This method returns the entire adjunct stream collected
     * by the parser.
     */
    public ArrayList<IToken> getAdjuncts() {
        return adjuncts;
    }

    /**
     * `getToken' advances the current index to the next token
     * and returns it.
     */
    public int getToken() {
      index = getNext(index);
      return index;
    }

    /**
     * Get the value of token given the Token object
     * @param token
     * @return int
     */
    public int getTokenIndex(IToken token) {
        // Tokens from a stream of another type cannot be placed in the global index space.
        if( token.getIPrsStream() == null )
            return -1;
        if( ! (token.getIPrsStream() instanceof SectionedPrsStream) )
            return -1;
        SectionedPrsStream<T> strm = (SectionedPrsStream<T>) token.getIPrsStream();

        updateSections();

        int result;
        try {
            strm.lockManager.sectionReadLock();
            int l, u, t;
            l=-1;
            // Only the even, own-token runs are searched. sectionLengths[2t] -
            // sectionIndexCorrections[2t] is the local end of own run t, and the first run ending
            // past the token's local index holds it.
            u = strm.sectionLengths.size() / 2;
            while (l+1 != u) {
                t = (u + l) / 2;
                if (strm.sectionLengths.get(2*t ) - strm.sectionIndexCorrections.get(2*t) > token.getTokenIndex())
                    u = t;
                else
                    l = t;
            }
            // Example: with corrections [0, 4, 4], local token 5 lies in own run 1 and gets global
            // index 9.
            result = token.getTokenIndex() + strm.sectionIndexCorrections.get(2*u);
        } finally {
            strm.lockManager.sectionReadUnlock();
        }

        SectionedPrsStream<T> parentPrsStream;
        while (strm != this) { //not at the top
             parentPrsStream = strm.getParent();
            if (parentPrsStream == null)
                return -1;
            try {
                parentPrsStream.lockManager.sectionReadLock();
                int childIndex = parentPrsStream.getChildren().indexOf(strm);
                if(childIndex < 0){
                    return -1;
                }
                // A child's index 1 sits at the child run's correction in the parent, so child
                // index j becomes correction + j - 1. Example: child token 2 under correction 4
                // becomes 5. Repeating this up the chain gives the index in this stream, and a
                // missing link returns -1.
                result += parentPrsStream.sectionIndexCorrections.get(1+(2*childIndex)) - 1;
            } finally {
                parentPrsStream.lockManager.sectionReadUnlock();
            }
            strm = parentPrsStream;
        }
        return result;
    }

    /**
     * `getToken' advances the current index towards the given end token
     * and returns it.  The next value of the iterator will always be less than
     * streamLength.
     */
    public int getToken(int end_token) {
      // Once index reaches end_token, every call yields len - 1.
      return index = index < end_token ? getNext(index) : len - 1;
    }


    /**
     * getKind(i) returns the token kind of the token at position 'i'
     * in the token stream.
     */
    public int getKind(int i) {
        return getTokenAt(i).getKind();
    }


    /**
     * getNext takes an index identifying a token position
     * in the token stream and returns the index that identifies
     * the next token in the stream.  the next index is computed
     * independent of the i'th entry in the token stream.
     */
    public int getNext(int i) {
        i++;
        // Clamped, so calls at the end keep returning the last index.
        return i < len ? i : len-1;
    }


    /**
     * getPrevious takes an index identifying a token position
     * in the token stream and returns the index that identifies
     * the previous token in the stream.  the previous index is computed
     * independent of the i'th entry in the token stream.
     */
    public int getPrevious(int i) {
        return i <= 0 ? 0 : i-1;
    }

    /**
     * getName takes an index and returns the name text (token_image)
     * of the matching token object if it exists in the stream.
     */
    public String getName(int i) {
        return getTokenText(i);
    }

    /**
     * `peek' looks ahead in the token stream to locate the token which follows
     * the one identified by the current index value.
     */
    public int peek() {
        return getNext(index);
    }

    /**
     * `reset' repositions the token stream so that the current index
     * corresponds to a specific given index 'i'.
     */
    public void reset(int i) {
         index = getPrevious(i);
    }

    /**
     * `reset' resets the current index to the top of the stream.
     */
    public void reset() {
        index = 0;
    }

    /*
     *
     * Error recovery
     *
     */

    /**
     * badToken - this method returns the index value of a bad token or
     *     adjunct in the token stream that caused a parsing operation
     *     to fail.
     */
    public int badToken() { return 0; }

    /*
     *
     * Parse stream attributes
     *
     */

    /**
     * This method takes as input an index value i which identifies a
     * token in the token stream, and returns an integer indicating
     * the line number in the input on which this token begins.
     */
    public int getLine(int i) {
        return getLineNumberOfTokenAt(i);
    }

    /**
     * This method takes as input an index value i which identifies a
     * token in the token stream, and returns an integer indicating
     * the character offset in the input line, on which this token begins.
     */
    public int getColumn(int i) {
        return getColumnOfTokenAt(i);
    }

    /**
     * This method takes as input an index value i which identifies a
     * token in the token stream, and returns an integer indicating
     * the line number in the input on which this token ends.
     */
    public int getEndLine(int i) {
        return getEndLineNumberOfTokenAt(i);
    }

    /**
     * This method takes as input an index value i which identifies a
     * token in the token stream, and returns an integer indicating
     * the character offset in the input line, on which this token ends.
     */
    public int getEndColumn(int i) {
        return getEndColumnOfTokenAt(i);
    }


    /**
     * Returns true if and only if the previous token has an
     *     end of line
     */
    public boolean afterEol(int i) {
        return i < 1 ? true : getEndLineNumberOfTokenAt(i - 1) < getLineNumberOfTokenAt(i);
    }

    /**
     * Returns the file name that is associated with the lex stream.
     */
    public String getFileName() { return lexStream.getFileName(); }

    /*
     *
     * Message handler
     */

    public void setMessageHandler(IMessageHandler errMsg) {
        lexStream.setMessageHandler(errMsg);
    }

    public IMessageHandler getMessageHandler() {
        return lexStream.getMessageHandler();
    }

    /**
     *  Reports an error over the given token range.
     */
    public void reportError(int errorCode, int leftToken, int rightToken, String errorInfo) {
        reportError(errorCode, leftToken, 0, rightToken, errorInfo == null ? null : new String[] { errorInfo });
    }

    /**
     *  Reports an error over the given token range.
     */
    public void reportError(int errorCode, int leftToken, int rightToken, String[] errorInfo) {
        reportError(errorCode, leftToken, 0, rightToken, errorInfo);
    }

    /**
     *  Reports an error over the given token range.
     *
     *  The value "0" should be passed the "errorToken" parameter when
     *  there is no mapped error token available.
     */
    public void reportError(int errorCode, int leftToken, int errorToken, int rightToken, String errorInfo) {
        reportError(errorCode, leftToken, errorToken, rightToken, errorInfo == null ? null : new String[] { errorInfo });
    }

    /**
     *  Reports an error over the given token range to the lex stream
     *  that owns the left token.
     *
     *  The value "0" should be passed the "errorToken" parameter when
     *  there is no mapped error token available.
     */
    public void reportError(int errorCode, int leftToken, int errorToken, int rightToken, String[] errorInfo) {

        ILexStream ls = lexStream;
        IToken t = this.getTokenAt(leftToken);
        if (t != null) {
            // Errors go to the lex stream of the left token, so an error inside an included child
            // is reported against that child's file.
            ls = t.getILexStream();
        }
        else {
            Tracer.trace(this,2,"reportError: leftToken("+leftToken+") not found");
        }

        ls.reportLexicalError(errorCode, getStartOffset(leftToken), getEndOffset(rightToken), getStartOffset(errorToken), getEndOffset(errorToken), errorInfo == null ? new String[0] : errorInfo);
    }

    // novel methods for sectionedPrsStream for incremental lexing

    /**
     * Incremental lexing reuses unchanged tokens in a document during background lexing.  This method
     * allows the incremental lexer to replace a token in the underlying prs stream.
     *
     * @param index
     * @param newToken
     */
    protected void replaceToken( int index, IToken newToken ) {

        updateSections();
        // Same routing as getTokenAt. A child's token is replaced in the child under its local
        // index.
        int u = getSection(index);
        if( u < 0) {
            tokens.set(index,newToken);
        } else if( u % 2 == 1){
            ((SectionedPrsStream<T>) getChildren().get(u/2).getILexStream().getIPrsStream()).replaceToken(1+index-sectionIndexCorrections.get(u),newToken);
        } else {
            tokens.set(index-sectionIndexCorrections.get(u),newToken);
        }
    }

    /**
     * It is crucial that the removeToken method is not called when the lexer is in the midst
     * of adding tokens to the underlying prs stream.
     * @param index
     */
    protected void removeToken( int index ) {

        updateSections();
        int u = getSection(index);
        if( u < 0) {
            try {
                lockManager.tokenWriteLock();
                // With no section tables, the global and local index coincide. Later tokens, and
                // the adjuncts from the removed token's adjunct index on, are shifted down by one
                // so their recorded indexes stay in step with positions.
                IToken removedToken = tokens.remove(index);
                for (int k = index; k < tokens.size(); k++) {
                    tokens.get(k).setTokenIndex(tokens.get(k).getTokenIndex() - 1);
                }
                // Update the adjuncts
                for (int k = removedToken.getAdjunctIndex(); k < adjuncts.size(); k++) {
                    IToken adjunct = adjuncts.get(k);
                    adjunct.setTokenIndex(adjunct.getTokenIndex() - 1);
                }
                // The insertion target moves with the tokens behind it.
                if (targetTokenLocation > index) targetTokenLocation--;
            } finally {
                lockManager.tokenWriteUnlock();
            }
        } else {
            try {
                lockManager.sectionWriteLock();
                if( u % 2 == 1){
                    ((SectionedPrsStream<T>) getChildren().get(u/2).getILexStream().getIPrsStream()).removeToken(1+index-sectionIndexCorrections.get(u));
                    // Fix the sectionLengths and sectionIndexCorrections for the parent
                    for(int x = u+1; x < sectionLengths.size(); x++ ){
                        // A removal in a child shifts every later section one place down in both
                        // lists, for own and child runs alike.
                        sectionLengths.set(x,sectionLengths.get(x)-1);
                        sectionIndexCorrections.set(x, sectionIndexCorrections.get(x)-1);
                    }
                } else {
                    try {
                        lockManager.tokenWriteLock();
                        IToken removedToken = tokens.remove(index-sectionIndexCorrections.get(u));
                        // Update the token indexes
                        for( int k = index-sectionIndexCorrections.get(u); k < tokens.size(); k++){
                            tokens.get(k).setTokenIndex(tokens.get(k).getTokenIndex()-1);
                        }
                        // Update the adjuncts
                        for (int k = removedToken.getAdjunctIndex(); k < adjuncts.size(); k++) {
                            IToken adjunct = adjuncts.get(k);
                            adjunct.setTokenIndex(adjunct.getTokenIndex() - 1);
                        }
                        if (targetTokenLocation > index-sectionIndexCorrections.get(u)) targetTokenLocation--;
                    } finally {
                        lockManager.tokenWriteUnlock();
                    }
                    // Fix the sectionLengths and sectionIndexCorrections for the parent
                    for(int x = u+1; x < sectionLengths.size(); x++ ){
                        // Only odd corrections change. Later own tokens also moved down one local
                        // position, so their correction stays, while later child runs start one
                        // global index earlier. Example: removing global 2 from lengths [4, 8, 14]
                        // and corrections [0, 4, 4] leaves [3, 7, 13] and [0, 3, 4].
                        sectionLengths.set(x,sectionLengths.get(x)-1);
                        if( x % 2 == 1)
                            sectionIndexCorrections.set(x, sectionIndexCorrections.get(x)-1);
                    }
                }
                // Section u itself ends one index earlier.
                sectionLengths.set(u,sectionLengths.get(u)-1);
            } finally {
                lockManager.sectionWriteUnlock();
            }
        }
        // len tracks the total, so it follows the change without a full recompute.
        len--;
    }

    protected void insertToken( int index, IToken newToken ) {

        updateSections();
        int u = getSection(index);
        if( u < 0) {
            try {
                lockManager.tokenWriteLock();
                // Mirror of removeToken: later tokens, and the adjuncts from the new token's
                // adjunct index on, are shifted up by one.
                tokens.add(index,newToken);
                // Update the token indexes
                for( int k = index+1; k < tokens.size(); k++){
                    tokens.get(k).setTokenIndex(tokens.get(k).getTokenIndex()+1);
                }
                // Update the adjuncts
                for (int k = newToken.getAdjunctIndex(); k < adjuncts.size(); k++) {
                    IToken adjunct = adjuncts.get(k);
                    adjunct.setTokenIndex(adjunct.getTokenIndex() + 1);
                }
                if (targetTokenLocation > index) targetTokenLocation++;
            } finally {
                lockManager.tokenWriteUnlock();
            }
        } else {
            try{
                lockManager.sectionWriteLock();
                if( u % 2 == 1){
                    ((SectionedPrsStream<T>) getChildren().get(u/2).getILexStream().getIPrsStream()).insertToken(1+index-sectionIndexCorrections.get(u),newToken);
                    // Fix the sectionLengths and sectionIndexCorrections for the parent
                    for(int x = u+1; x < sectionLengths.size(); x++ ){
                        sectionLengths.set(x, sectionLengths.get(x)+1);
                        sectionIndexCorrections.set(x, sectionIndexCorrections.get(x)+1);
                    }
                } else {
                	try {
                		lockManager.tokenWriteLock();
                        tokens.add(index-sectionIndexCorrections.get(u),newToken);
                        // Update the token indexes
                        for( int k = index+1-sectionIndexCorrections.get(u); k < tokens.size(); k++){
                            tokens.get(k).setTokenIndex(tokens.get(k).getTokenIndex()+1);
                        }
                        // Update the adjuncts
                        for (int k = newToken.getAdjunctIndex(); k < adjuncts.size(); k++) {
                            IToken adjunct = adjuncts.get(k);
                            adjunct.setTokenIndex(adjunct.getTokenIndex() + 1);
                        }
                        if (targetTokenLocation > index-sectionIndexCorrections.get(u)) targetTokenLocation++;
                    } finally {
                        lockManager.tokenWriteUnlock();
                    }
                    // Fix the sectionLengths and sectionIndexCorrections for the parent
                    for(int x = u+1; x < sectionLengths.size(); x++ ){
                        // As in removeToken, only odd corrections move for an own-run insert.
                        sectionLengths.set(x, sectionLengths.get(x)+1);
                        if( x % 2 == 1)
                            sectionIndexCorrections.set(x, sectionIndexCorrections.get(x)+1);
                    }
                }
                sectionLengths.set(u,sectionLengths.get(u)+1);
            } finally {
                lockManager.sectionWriteUnlock();
            }
        }
        len++;
    }

    public ArrayList<IToken> getTokensFrom( IToken firstToken, IToken lastToken ) {
        ArrayList<IToken> result = null;
        // Token indexes are local, so firstToken is looked up by identity in this stream and then
        // in each direct child. The last child holding it wins, and null means it was found
        // nowhere. lastToken must be in the same list.
        if( tokens.size() > firstToken.getTokenIndex() && tokens.get(firstToken.getTokenIndex()) == firstToken ) {
            result = getTokensFrom(tokens,firstToken,lastToken);
        } else {
            if (getChildren().size() > 0) {
                for (int l = 0; l < getChildren().size(); l++){
                    SectionedPrsStream childStream = (SectionedPrsStream) getChildren().get(l).getILexStream().getIPrsStream();
                    if (childStream.tokens.size() > firstToken.getTokenIndex() && childStream.tokens.get(firstToken.getTokenIndex()) == firstToken )
                        result = getTokensFrom(childStream.tokens, firstToken, lastToken);
                }
            }
            return result;
        }
        return result;
    }

    private ArrayList<IToken> getTokensFrom(ArrayList<IToken> sourceTokens, IToken firstToken, IToken lastToken) {
        ArrayList<IToken> result = new ArrayList<IToken>(lastToken.getTokenIndex()-firstToken.getTokenIndex()+1);
        for(int i = firstToken.getTokenIndex(); i <= lastToken.getTokenIndex(); i++) {
            result.add(sourceTokens.get(i));
        }
        return result;
    }

    /**
     * listens for LEXING_COMPLETE and LEXING_CANCELED from the lexer it wraps
     */
    public void event(String eventType, Object eventInfo) {
        if( "LEXING_COMPLETE".equals(eventType) ){
            // Lets updateSections mark the section tables final.
            lexComplete = true;
        } else if( "LEXING_CANCELED".equals(eventType)) {
            // A cancelled lex detaches this stream, so it sees no later events.
            lexer.removeEventListener(this);
        }
    }

    /**
     * Prepare for an incremental lex by removing all now-invalid tokens in the
     * affected area of the DocumentEvent.  The remaining tokens will be the
     * fixed points (invariants) in the incremental lexing.  Returns the region
     * of the document affected to that lexing should occur on.
     *
     * Algorithm Summary
     * 1.  Find affected token region
     * 2.  Clear all but fixpoint tokens from incremental lexing area
     * 3.  Note fixpoints to be queued for lexing
     * 4.  Return region of document to lex
     * @param e
     */
    public IRegion prepareIncrementalLex( DocumentEvent e ) {

        // The token write lock taken near the end is still held on return, and endIncrementalLex
        // releases it. So every call must be followed by endIncrementalLex on the same thread. The
        // returned region is in the edited document: endOffset is inclusive and pre-edit, so
        // offsetChange is added. Example: replacing 2 characters with 5 gives offsetChange 3. With
        // startOffset 8 and endOffset 14, the region starts at 8 with length 1 + 14 + 3 - 8 = 10.
        int[] tokenRegion = null;

        int offsetChange = e.getText().length() - e.getLength();
        int startOffset = e.getOffset();
        int endOffset;
        try {
        	lockManager.tokenReadLock();
	        tokenRegion = getAffectedTokenRange(e.getOffset(), e.getLength());
	
	        Tracer.trace(this,3,"Preparing incremental Lex on event="+e.getOffset()+","+e.getLength()+":"+e.getText());
	        Tracer.trace(this,3,"Current tokens="+tokens.size()+", adjuncts="+adjuncts.size());
	        Tracer.trace(this,3,"Affected token range={ tokenIndex="+tokenRegion[0]+", endTokenIndex-tokenIndex="+tokenRegion[1]+", adjunctIndex="+tokenRegion[2]+", endAdjunctIndex-adjunctIndex="+tokenRegion[3]);
	
	        // Token[0] .......... Token[affectedTokenIndex] .............Token[endAffectedTokenIndex]......Token[n]
	        //                   \                                       /
	        //                     \ ... this is the affected region ... /
	        //                        StartOffset             endOffset
	
	        // find startOffset and endOffset of reparsed region
	        if( tokenRegion[0] < tokens.size())
	            startOffset = Math.min(startOffset,tokens.get(tokenRegion[0]).getStartOffset());
	        if( tokenRegion[2] < adjuncts.size() )
	            startOffset = Math.min(startOffset,adjuncts.get(tokenRegion[2]).getStartOffset());
	
	        // The start also moves back to one past the preceding token or adjunct, so the
	        // whitespace in front of the change is lexed again.
	        int spaceOffset = -1;
	        if( tokenRegion[0] > 1 )
	            spaceOffset = tokens.get(tokenRegion[0]-1).getEndOffset()+1;
	        if( tokenRegion[2] > 1 )
	            spaceOffset = Math.max(spaceOffset,adjuncts.get(tokenRegion[2]-1).getEndOffset()+1);
	        if( spaceOffset >= 0 ){
	            startOffset = Math.min(startOffset,spaceOffset);
	        }
	
	        // this can include changed tokens
	        endOffset = e.getOffset()+e.getLength();
	        // A negative length means no token lies in the range.
	        if( tokenRegion[1] >= 0 )
	            endOffset = Math.max(endOffset,tokens.get(tokenRegion[0]+tokenRegion[1]).getEndOffset());
	        if( tokenRegion[3] >= 0 )
	            endOffset = Math.max(endOffset,adjuncts.get(tokenRegion[2]+tokenRegion[3]).getEndOffset());
	        // ok just space out to the right:
	        spaceOffset = Integer.MAX_VALUE;
	
	        // if space in the transformed stream:
	        int endToken   = tokenRegion[0]+(tokenRegion[1]>=0 ? tokenRegion[1]+1:0);
	        // The end moves forward to just before the next token or adjunct, covering trailing
	        // whitespace.
	        int endAdjunct = tokenRegion[2]+(tokenRegion[3]>=0 ? tokenRegion[3]+1:0);
	        if( endToken < tokens.size() )
	            spaceOffset = (tokens.get(endToken).getStartOffset()-1);
	        if( endAdjunct < adjuncts.size() )
	            spaceOffset = Math.min(spaceOffset,(adjuncts.get(endAdjunct).getStartOffset()-1));
	        if( spaceOffset < Integer.MAX_VALUE )
	            endOffset = Math.max(endOffset,spaceOffset);
	
	        // save len values for correctly updating length of related (child and parent) prsstreams
	        preIncrementalAdjunctLen = adjuncts.size();
	
	        Tracer.trace(this, 3, "prepareIncrementalLex() setting preIncrementalTokenLen to "+tokens.size()+", preIncrementalAdjunctLen to "+adjuncts.size());
	        // The pre-edit sizes let endIncrementalLex compute the net change in tokens and
	        // adjuncts.
	        preIncrementalTokenLen = tokens.size();
        } finally {
        	lockManager.tokenReadUnlock();
        	// These flags must be protected for thread safety and to ensure they will be valid
        	// for anyone who wants to wait on the stream to determine if this incremental lex operation
        	// is finished.
        	try {
        		// The token read lock is released first because it cannot be upgraded to the write
        		// lock taken below. Clearing both flags makes updateSections rebuild until the new
        		// lex completes.
        		lockManager.sectionWriteLock();
		        finalized = false;
		        lexComplete = false;
        	} finally {
        		lockManager.sectionWriteUnlock();
        		// Held past the return and released in endIncrementalLex.
        		lockManager.tokenWriteLock();
        	}
        }

        // tell lexer not to consume from old (non-queued-for-lexing) tokens into new locations
        int startOfIncrementalLex = startOffset;
        
        lexer.fireEvent("INCREMENTAL_LEXNIG_RANGE_internal",
              new Region(startOfIncrementalLex,1+endOffset-startOfIncrementalLex));

        // REMOVE the tokens in the incremental lexing area
        // BUT do not remove EOF_TOKENS

        // Keep firstIncrementalToken within bounds as tokens can get deleted causing a problem when adding tokens
        int lastTokenIndex = this.tokens.size()-1;
        // Computed before removal, because tokenRegion[0] can lie past the last token.
        firstIncrementalToken = tokenRegion[0] > lastTokenIndex ? lastTokenIndex : tokenRegion[0];

        // Remove the tokens from the incremental lex range.
        // *** (Remove backwards, otherwise the indexes shift in the middle of removal)
        for(int i = tokenRegion[1]; i >=0; i-- ){
            if (tokenRegion[0] + i < tokens.size()){
                // Removal runs from the end of the range so earlier indexes stay valid.
                // End-of-file tokens are kept.
                if (tokens.get(tokenRegion[0] + i).getKind() != getEOF_TOKEN()) {
                    tokens.remove(tokenRegion[0]+i);
                }
            }
        }

        // Remove the error tokens at the end of the stream.
        // These tokens can no longer be considered valid when doing an incremental lex.
        preIncrementalErrorTokensRemoved = 0;
        // Trailing error tokens are counted so endIncrementalLex can leave them out of the
        // token-count change.
        for(int i = tokens.size() - 1; i >= 0 && tokens.get(i) instanceof ErrorToken; i--){
            tokens.remove(i);
            preIncrementalErrorTokensRemoved++;
        }

        // Remove the adjuncts from the incremental lex range.
        // *** (Remove backwards, otherwise the indexes shift in the middle of removal)
        for(int i = tokenRegion[3]; i >= 0; i-- ){
            if (tokenRegion[2] + i < adjuncts.size()){
                adjuncts.remove(tokenRegion[2]+i);
            }
        }

        // update targets for new tokens
        targetTokenLocation = firstIncrementalToken;
        // New tokens and adjuncts from the lexer are inserted into the gap left by the removal.
        targetAdjunctLocation = tokenRegion[2];

        // offsetChange accounts for the deletion or edit in the DocumentEvent
    	return new Region(startOffset, 1+endOffset+offsetChange-startOffset);
    }

    /**
     * Returns the region of global token indexes that covers the given
     * character range, including tokens of included sections.
     */
    public IRegion getGlogalTokenRange(int offset, int length) {

        // Returns a global token index range. A start or end falling between tokens is resolved
        // through adjuncts with registered children, so a range inside an included section maps to
        // that child's tokens.
        int tokenIndex    = getTokenIndexAtCharacter(offset);
        int endTokenIndex = getTokenIndexAtCharacter(offset+length);

        int adjunctIndex    = getAdjunctIndexAtCharacter(offset);
        int endAdjunctIndex = getAdjunctIndexAtCharacter(offset+length);

        // A start between adjuncts takes the following adjunct, and an end takes the preceding
        // one.
        if (adjunctIndex < 0) adjunctIndex = (-adjunctIndex-1);
        if (endAdjunctIndex < 0) endAdjunctIndex = (-endAdjunctIndex-2);

        boolean found = false;
        if (tokenIndex < 0) {
            tokenIndex = -tokenIndex-1;

            for(int i = adjunctIndex; i < adjuncts.size(); i++){
                IToken adjunct = adjuncts.get(i);
                if (adjunct.getTokenIndex() > tokenIndex)
                    break;

                List<SectionedPrsStream<T>> tempChildren  = getChildrenPrsStreams(adjunctToObject.get(adjunct));
                if (tempChildren != null && !tempChildren.isEmpty()) {
                    // Index 1 is the child's first real token, after its leading token.
                    tokenIndex  = getTokenIndex(tempChildren.get(0).getTokenAt(1));
                    found = true;
                    break;
                }
            }

        }

        if (!found) {
            try {
                lockManager.tokenReadLock();
                if (tokenIndex >= tokens.size()){
                    // A start past the last own token falls back to the last token that is not end
                    // of file and has a non-negative length.
                    for (tokenIndex = tokens.size() - 1; tokenIndex > 0; tokenIndex--){
                        IToken tok = tokens.get(tokenIndex);
                        if ((tok).getEndOffset() - tok.getStartOffset() >= 0 && tok.getKind() != getEOF_TOKEN()) break;
                    }
                }
                tokenIndex = getTokenIndex(tokens.get(tokenIndex));
            } finally {
                lockManager.tokenReadUnlock();
            }
        }

        found = false;
        if (endTokenIndex < 0) {
            // -n-2 is the token before the insertion point, the last one ending before the range
            // end.
            endTokenIndex = -endTokenIndex-2;

            for(int i = endAdjunctIndex; i >= 0; i--){
                IToken adjunct = adjuncts.get(i);
                if (adjunct.getTokenIndex() < endTokenIndex)
                    break;

                List<SectionedPrsStream<T>> tempChildren = null;
                Object currentAdjunctToObject = adjunctToObject.get(adjunct);
                if( currentAdjunctToObject != null ) {
                    tempChildren = getChildrenPrsStreams(currentAdjunctToObject);
                }

                if (tempChildren != null && !tempChildren.isEmpty()) {
                    IPrsStream tempStream = tempChildren.get(tempChildren.size()-1);
                    // size - 2 is the child's last real token, just before its end-of-file token.
                    endTokenIndex = getTokenIndex(tempStream.getTokenAt(tempStream.getSize()-2));
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            try {
                lockManager.tokenReadLock();
                endTokenIndex = getTokenIndex(tokens.get(endTokenIndex));
            } finally {
                lockManager.tokenReadUnlock();
            }
        }

        // The length is never negative.
        return new Region(tokenIndex,Math.max(0,1+endTokenIndex-tokenIndex));
    }

    /**
     * Finds the tokens and adjuncts affected by a change of the given range.
     * Returns { tokenIndex, endTokenIndex - tokenIndex, adjunctIndex, endAdjunctIndex - adjunctIndex }.
     * The adjunct range is widened over adjuncts flagged as joined to their neighbours.
     */
    public int[] getAffectedTokenRange(int offset, int length) {
        // Start index of region being changed
        int tokenIndex = getTokenIndexAtCharacter(offset-1);

        // End   index of region being changed
        int endTokenIndex = getTokenIndexAtCharacter(offset+length+1);

        // The lookups use offset - 1 and offset + length + 1 so tokens touching the change on
        // either side are included. A start between tokens takes the following token, and an end
        // between tokens takes the preceding one.
        if (tokenIndex < 0) tokenIndex = -tokenIndex-1;
        if (endTokenIndex < 0) endTokenIndex = -endTokenIndex-2;

        // Start index of adjuncts affected by the change
        int adjunctIndex    = getAdjunctIndexAtCharacter(offset-1);

        // End index of adjunct affected by the change
        int endAdjunctIndex = getAdjunctIndexAtCharacter(offset+length);

        if (adjunctIndex < 0) adjunctIndex = (-adjunctIndex-1);
        if (endAdjunctIndex < 0) endAdjunctIndex = (-endAdjunctIndex-2);

        // make sure not too far into EOF territory
        int lastTokenIndex = this.tokens.size()-1;
        int eofTokenIndex  = lastTokenIndex;
        // eofTokenIndex becomes the first of the trailing error tokens, or the last token if there
        // are none. Both ends are kept below it.
        for(int i = lastTokenIndex; i >= 1 && tokens.get(i) instanceof ErrorToken; i--){
            eofTokenIndex = i;
        }

        if (tokenIndex >= eofTokenIndex) tokenIndex = eofTokenIndex - 1;
        if (endTokenIndex >= eofTokenIndex) endTokenIndex = eofTokenIndex - 1;

        // Token 0 is never part of the range.
        if (tokenIndex == 0) tokenIndex = 1;

        if( ! adjuncts.isEmpty()){

            if( adjunctIndex >= 0 && adjunctIndex < adjuncts.size() ){
                // rewind the affected region start over adjuncts flagged as joined to the previous one
                IToken element = adjuncts.get(adjunctIndex);
                while (adjunctIndex > 0) {
                    if(element instanceof AdjunctExt && (((AdjunctExt)element).isFlag(6)) ) {
                        element = adjuncts.get(--adjunctIndex);
                    } else {
                        break;
                    }
                }
            }

            if (endAdjunctIndex >= 0 && endAdjunctIndex < adjuncts.size()){
                // consume adjuncts flagged as joined to the next one
                // update the end indicator
                IToken element = adjuncts.get(endAdjunctIndex);
                while (endAdjunctIndex < adjuncts.size()-1) {
                    if(element instanceof AdjunctExt && (((AdjunctExt)element).isFlag(5)) ) {
                        element = adjuncts.get(++endAdjunctIndex);
                    } else {
                        break;
                    }
                }
            }
        }

        // Either length can be negative when nothing lies between the two ends, and callers treat
        // that as an empty range.
        int[] result  = new int[] {tokenIndex, endTokenIndex - tokenIndex, adjunctIndex, endAdjunctIndex - adjunctIndex};

        return result;

    }

    public void endIncrementalLex( DocumentEvent e ){
        try {
            // shift all unreplaced tokens over by the offsetChange
            int offsetChange    = e.getText().length() - e.getLength();

            // Tokens from targetTokenLocation on were kept from before the edit. They are
            // renumbered by position, moved by offsetChange, and their adjunct index is moved by
            // the net change in adjunct count. The parts of split tokens move the same way.
            for (int i = targetTokenLocation; i < tokens.size(); i++) {
                IToken tok = tokens.get(i);
                tok.setTokenIndex(i);
                tok.setStartOffset(tok.getStartOffset()+offsetChange);
                tok.setEndOffset  (tok.getEndOffset()+offsetChange);
                tok.setAdjunctIndex(tok.getAdjunctIndex()+adjuncts.size()-preIncrementalAdjunctLen);
                if (tok instanceof SplitToken)
                    for (IToken token : ((SplitToken)tok).getTokens()){
                        token.setStartOffset(token.getStartOffset() + offsetChange);
                        token.setEndOffset(token.getEndOffset() + offsetChange);
                        token.setAdjunctIndex(token.getAdjunctIndex()+adjuncts.size()-preIncrementalAdjunctLen);
                    }
            }

            // Kept adjuncts are renumbered and moved. Child streams registered on them have their
            // message handler range moved too, so child messages line up with the edited document.
            for (int i = targetAdjunctLocation; i < adjuncts.size(); i++){
                IToken adj = adjuncts.get(i);
                if( this.getRegisteredSections().containsKey(adj)){
                    List<SectionedPrsStream<T>> children = getChildrenPrsStreams(this.getRegisteredSections().get(adj));
                    for( SectionedPrsStream<T> child : children){
                        IMessageHandler handler = child.getMessageHandler();
                        if(handler instanceof SubSectionMessageHandler){
                            SubSectionMessageHandler hand = (SubSectionMessageHandler) handler;
                            hand.setStart(hand.getStart()+offsetChange);
                            hand.setEnd(hand.getEnd()+offsetChange);
                        }
                    }
                }
                adj.setAdjunctIndex(i);
                adj.setStartOffset(adj.getStartOffset() + offsetChange);
                adj.setEndOffset(adj.getEndOffset() + offsetChange);
                // Example: with 20 tokens before, 1 trailing error token removed and 22 tokens
                // now, token indexes rise by 22 - 19 = 3.
                adj.setTokenIndex(adj.getTokenIndex()+tokens.size()  - (preIncrementalTokenLen - preIncrementalErrorTokensRemoved));
            }

            setStreamLength();
        } catch (Throwable e1) {
            // The token write lock from prepareIncrementalLex is released on failure as well,
            // before rethrowing.
            lockManager.tokenWriteUnlock();
            if(this.getParent() != null) {
                Map<IToken, Object> sectionMap = this.getParent().getRegisteredSections();
                for (Iterator iterator2 = sectionMap.keySet().iterator(); iterator2.hasNext();) {
                    IToken t = (IToken) iterator2.next();
                    Object section = sectionMap.get(t);
                    if (this.getChildrenPrsStreams(section).contains(this)) {
                        this.getParent().registerSection(t, section);
                        break;
                    }
                }
                this.getParent().updateSections();
            }
            throw e1;
        }
        // Re-registering this stream's section in the parent clears the parent's finalized flag.
        // updateSections then rebuilds the parent's splice with the new size.
        lockManager.tokenWriteUnlock();
        if(this.getParent() != null){
            Map<IToken, Object> sectionMap = this.getParent().getRegisteredSections();
            for (IToken t : sectionMap.keySet()) {
                Object section = sectionMap.get(t);
                if(this.getChildrenPrsStreams(section).contains(this)){
                    this.getParent().registerSection(t, section);
                    break;
                }
            }
            this.getParent().updateSections();
        }
    }

    public int getTargetTokenLocation() {
        return targetTokenLocation;
    }

    /**
     * Get a tailored view of this prsStream.
     *
     * @param first The lowest token
     * @param length number of tokens
     * @return a read-only view of the given token range
     */
    public IPrsStream subPrsStream(int first, int length){
        // Index 0 of the view is the parent's token 0. Indexes 1 to length are parent tokens first
        // to first + length - 1, and length + 1 is the parent's last token. Tokens made through
        // the view follow after that.
        return new VirtualReadOnlySubPrsStream(this, first, length);
    }

    /**
     * Private class to provide sub selections of this prsStream
     */
    private class VirtualReadOnlySubPrsStream extends PrsStream implements IPrsStream, ISectionedPrsStream {
        private int start, length, index;
        private IPrsStream parent;
        private ArrayList<IToken> internalTokens;
        public VirtualReadOnlySubPrsStream(IPrsStream parent, int start, int length) {
            this.start = start;
            this.length = length;
            this.parent = parent;
            internalTokens = new ArrayList<IToken>();
            super.setLexStream(parent.getILexStream());
        }
        public void addAdjunct(IToken adjunct) {
            throw new UnsupportedOperationException();
        }
        public void addToken(IToken token) {
            throw new UnsupportedOperationException();
        }
        public boolean afterEol(int i) {
            return i < 1 ? true : getEndLineNumberOfTokenAt(i - 1) < getLineNumberOfTokenAt(i);
        }
        public int badToken() {
            return 0;
        }
        public void dumpToken(int i) {
            throw new UnsupportedOperationException();
        }
        public void dumpTokens() {
            throw new UnsupportedOperationException();
        }
        public void dumpTokens(IRegion region) {
            throw new UnsupportedOperationException();
        }
        public ArrayList getAdjuncts() {
            return new ArrayList();
        }
        public int getColumn(int i) {
            return getColumnOfTokenAt(i);
        }
        public int getColumnOfCharAt(int i) {
            return parent.getColumnOfCharAt(i);
        }
        public int getColumnOfTokenAt(int i) {
            IToken t = getTokenAt(i);
            return t.getIPrsStream().getILexStream().getColumnOfCharAt(t.getStartOffset());
        }
        public int getEndColumn(int i) {
            return getEndColumnOfTokenAt(i);
        }
        public int getEndColumnOfTokenAt(int i) {
            IToken t = getTokenAt(i);
            return t.getIPrsStream().getILexStream().getColumnOfCharAt(t.getEndOffset());
        }
        public int getEndLine(int i) {
            return getEndLineNumberOfTokenAt(i);
        }
        public int getEndLineNumberOfTokenAt(int i) {
            IToken t = getTokenAt(i);
            return t.getIPrsStream().getILexStream().getLineNumberOfCharAt(t.getEndOffset());
        }
        public int getEndOffset(int i) {
            return getTokenAt(i).getEndOffset();
        }
        public int getFirstErrorToken(int i) {
            return getFirstRealToken(i);
        }
        public int getFirstRealToken(int i) {
            while(i >= this.getStreamLength()) {
                i = ((ErrorToken)getTokenAt(i)).getFirstRealToken().getTokenIndex() - length;
            }
            return i;
        }
        public String getFileName() {
            return parent.getFileName();
        }
        public IToken[] getFollowingAdjuncts(int i) {
            return new IToken[0];
        }
        public ILexStream getILexStream() {
            return parent.getILexStream();
        }
        public IToken getIToken(int i) {
            return getTokenAt(i);
        }
        public byte[] getInputBytes() {
            return parent.getInputBytes();
        }
        public char[] getInputChars() {
            return parent.getInputChars();
        }
        public int getKind(int i) {
            return getTokenAt(i).getKind();
        }
        public int getLastErrorToken(int i) {
            return getLastRealToken(i);
        }
        public int getLastRealToken(int i) {
            while(i >= this.getStreamLength()) {
                i = ((ErrorToken)getTokenAt(i)).getLastRealToken().getTokenIndex() - length;
            }
            return i;
        }
        public int getLine(int i) {
            return getLineNumberOfTokenAt(i);
        }
        public ILexStream getLexStream() {
            return parent.getLexStream();
        }
        public int getLineCount() {
            return parent.getLineCount();
        }
        public int getLineNumberOfCharAt(int i) {
            return parent.getLineNumberOfCharAt(i);
        }
        public int getLineNumberOfTokenAt(int i) {
            IToken t = getTokenAt(i);
            return t.getIPrsStream().getILexStream().getLineNumberOfCharAt(t.getStartOffset());
        }
        public int getLineOffset(int i) {
            return parent.getLineOffset(i);
        }
        public String getName(int i) {
            return getTokenText(i);
        }
        public int getNext(int i) {
            i++;
            return i < getStreamLength() ? i : getStreamLength() - 1;
        }
        public IToken[] getPrecedingAdjuncts(int i) {
            return new IToken[0];
        }
        public int getPrevious(int i) {
            return i <= 0 ? 0 : i-1;
        }
        public int getSize() {
            return length + 2;
        }
        public int getStartOffset(int i) {
            return getTokenAt(i).getStartOffset();
        }
        public int getStreamIndex() {
            return index;
        }
        /**
         * The viewed tokens plus the bounding tokens and any tokens made in this view
         */
        public int getStreamLength() {
            return length + 2 + internalTokens.size();
        }
        public int getToken() {
            index = getNext(index);
            return index;
        }
        public int getToken(int end_token) {
            return index = index < end_token ? getNext(index) : getStreamLength() - 1;
        }
        /**
         * Maps an index in this view to the index in the parent stream
         * @param i
         * @return the parent index, -1 or -2 if outside the view
         */
        protected int calculateTokenIndex(int i) {
            // Example: start 10 and length 3 map 1 to 10, 3 to 12 and 4 to the parent's last
            // token. Indexes 5 and up return -2.
            if(i == 0) 
                return 0;
            else if(i > 0 && i <= length)
                return i + start - 1;
            else if(i == length + 1)
                return parent.getSize() - 1;
            else if(i > length + 1)
                return -2;
            else
                return -1;
        }
        /**
         * Inverse of calculateTokenIndex for the viewed range. A parent index of start + length
         * gives length + 1.
         */
        public int getTokenIndex(IToken token) {
            if (parent instanceof ISectionedPrsStream) {
                int index = ((ISectionedPrsStream) parent).getTokenIndex(token);
                if(index == 0)
                    return 0;
                else if(index >= start && index < start + length)
                    return 1 + index - start;
                else if(index == start + length)
                    return length + 1;
                else
                    return -1;
            } else {
                throw new UnsupportedOperationException();
            }
        }
        public IToken getTokenAt(int i) {
            if(i >= 0 && i <= length + 1) {
                return parent.getTokenAt(calculateTokenIndex(i));
            } else if (i > length + 1) {
                return internalTokens.get(i - (length + 2));
            } else {
                return null;
            }
        }
        public IToken getTokenAtCharacter(int offset) {
            throw new UnsupportedOperationException();
        }
        public int getTokenIndexAtCharacter(int offset) {
            throw new UnsupportedOperationException();
        }
        public int getTokenLength(int i) {
            IToken t = getTokenAt(i);
            return t.getEndOffset() - t.getStartOffset() + 1;
        }
        public String getTokenText(int i) {
            return getTokenAt(i).toString();
        }
        public ArrayList getTokens() {
            throw new UnsupportedOperationException();
        }
        public void makeAdjunct(int startLoc, int endLoc, int kind) {
        }
        public int makeErrorToken(int first, int last, int error, int kind) {
            Token token = new ErrorToken(getIToken(first), getIToken(last), getIToken(error), getStartOffset(first), getEndOffset(last), kind);
            // Error tokens made through the view are appended after the bounding token. The view
            // has no adjuncts, so their adjunct index is 0.
            int index = length + 2 + internalTokens.size();
            token.setTokenIndex(index);
            internalTokens.add(token);
            token.setAdjunctIndex(0);
            return index;
        }
        public void makeToken(int startLoc, int endLoc, int kind) {
            Token token = new Token(this, startLoc, endLoc, mapKind(kind));
            int index = length + 2 + internalTokens.size();
            token.setTokenIndex(index);
            internalTokens.add(token);
            token.setAdjunctIndex(0);
        }
        public String[] orderedExportedSymbols() {
            return parent.orderedExportedSymbols();
        }
        public String[] orderedTerminalSymbols() {
            return parent.orderedTerminalSymbols();
        }
        public int peek() {
            return getNext(index);
        }
        public void removeLastToken() {
            if(internalTokens.size() > 0) {
                internalTokens.remove(internalTokens.size() - 1);
            }
        }
        public void reportError(int errorCode, int leftToken, int rightToken, String errorMsg) {
            reportError(errorCode, leftToken, 0, rightToken, errorMsg == null ? null : new String[] { errorMsg });
        }
        public void reportError(int errorCode, int leftToken, int rightToken, String[] errorMsg) {
            reportError(errorCode, leftToken, 0, rightToken, errorMsg);
        }
        public void reportError(int errorCode, int leftToken, int errorToken, int rightToken, String errorMsg) {
            reportError(errorCode, leftToken, errorToken, rightToken, errorMsg == null ? null : new String[] { errorMsg });
        }
        public void reportError(int errorCode, int leftToken, int errorToken, int rightToken, String[] errorMsg) {
            // Indexes are translated to the parent before reporting, and tokens made in the view
            // translate to -2.
            parent.reportError(errorCode, calculateTokenIndex(leftToken), calculateTokenIndex(errorToken), calculateTokenIndex(rightToken), errorMsg);
        }
        public void reset() {
            index = 0;
        }
        public void reset(int i) {
            index = getPrevious(i);
        }
        public void resetTokenStream() {
            internalTokens.clear();
            index = 0;
        }
        public void setLexStream(ILexStream lexStream) {
            throw new UnsupportedOperationException();
        }
        public void setMessageHandler(IMessageHandler errMsg) {
            throw new UnsupportedOperationException();
        }
        public void setStreamIndex(int index) {
        }
        public void setStreamLength() {

        }
        public void setStreamLength(int len) {
            throw new UnsupportedOperationException();
        }
        public String toString(int first_token, int last_token) {
            return parent.toString(getTokenAt(first_token), getTokenAt(last_token));
        }
        public String toString(IToken t1, IToken t2) {
            return parent.toString(t1, t2);
        }

    }

} // SectionedPrsStream
