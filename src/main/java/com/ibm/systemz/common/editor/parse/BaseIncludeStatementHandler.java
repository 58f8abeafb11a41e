package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * handles include (copybook) statements, lexing them inline or through a background job
 */
public abstract class BaseIncludeStatementHandler<T extends SectionedLexer, X>
{

    /** job for background copybook lexing */
    public static class CopybookLexerJob<U extends SectionedLexer, Y>
        extends Job
    {

        /**
         * convenience tuple for storing raw data to be lexed in the background
         */
        private class StatementLexerTuple
        {
            public Y statement;
            public U lexer;

            public StatementLexerTuple(Y statement, U lexer)
            {
                this.statement = statement;
                this.lexer = lexer;
            }
        }

        /**
         * list of data to process in the background.
         */
        private List<StatementLexerTuple> toLexList = Collections
            .synchronizedList(new LinkedList<StatementLexerTuple>());

        private BaseIncludeStatementHandler<U, Y> handler;

        public CopybookLexerJob(String name, BaseIncludeStatementHandler<U, Y> handler)
        {
            super(name);
            this.handler = handler;
        }

        /**
         * queue this statement for lexing in the background
         * 
         * @param statement
         * @param lexer
         */
        public void lex(Y statement, U lexer)
        {
            toLexList.add(new StatementLexerTuple(statement, lexer));
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
         */
        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            IStatus status = Status.OK_STATUS;

            // The work total is the queue size at start; statements queued later are still
            // processed but go beyond this total.
            monitor.beginTask(null, toLexList.size());
            while (!toLexList.isEmpty())
            {
                StatementLexerTuple tuple;
                // The emptiness check and the removal happen under the list's own lock, so a
                // concurrent clear cannot make remove(0) fail.
                synchronized (toLexList)
                {
                    if (toLexList.isEmpty())
                        break; // cleared by a cancel since the check
                    tuple = toLexList.remove(0);
                }

                U lexer = tuple.lexer;
                Y n = tuple.statement;
                status = handler.doLexCpyBook(n, lexer, monitor);

                monitor.worked(1);
                // check for cancel no matter what
                boolean monitorCanceled = monitor.isCanceled();
                boolean lexerMonitorCanceled = lexer.getMonitor() == null ? false : lexer.getMonitor().isCancelled();
                // Any of the three cancel signals stops the job and drops every statement still
                // queued.
                if (monitorCanceled || lexerMonitorCanceled || status.matches(IStatus.CANCEL))
                {
                    Tracer.trace(this, 2,
                        "canceled, clearing background copybook download list size " + toLexList.size() + " "
                                + monitor.isCanceled() + " " + lexerMonitorCanceled);

                    toLexList.clear();
                    return Status.CANCEL_STATUS;
                }
                // The first non-OK status also drops the rest of the queue and becomes the job
                // result.
                if (!status.isOK())
                {
                    Tracer.trace(this, 2, "not ok status, clearing background copybook download list", status
                        .getException());
                    toLexList.clear();
                    return status;
                }
            }
            // OK_STATUS when the queue was empty at start or every statement lexed cleanly.
            return status;
        }

        /* clears the pending copybooks when the job is canceled. (non-Javadoc)
         * @see org.eclipse.core.runtime.jobs.Job#canceling() */
        protected void canceling()
        {
            Tracer.trace(this, 2, "canceling, clearing background copybook download list of size " + toLexList.size());
            toLexList.clear();
            super.canceling();
        }

    }

    public abstract CopybookLexerJob<T, X> getCopybookLexerJob(T lexer, boolean force);

    public abstract X parseCpyStmt(char[] startSeq, int stmtStartOffset, T lexer, CharsetEncoding encoding);

    /**
     * lex this statement, in the background if the lexer is a background copybook lexer, otherwise inline
     * 
     * @param n the include statement
     * @param lexer the lexer the statement was found by
     */
    protected void lexCpyBook(X n, T lexer)
    {
        T tLexer = lexer;
        SectionedPrsStream<T> tPrsStream = (SectionedPrsStream) lexer.getILexStream().getIPrsStream();
        // Walk up to the outermost prs stream; its lexer keys the background job, so nested
        // copybooks share the top-level job.
        while (tPrsStream.getParent() != null)
        {
            tPrsStream = tPrsStream.getParent();
        }
        tLexer = tPrsStream.lexer;
        // The choice of background or inline uses the given lexer, and the statement is always
        // lexed with that lexer, not the top-level one.
        if (lexer.isBackgroundCopybook())
            getCopybookLexerJob(tLexer, true).lex(n, lexer);
        else
        {
            Tracer
                .trace(
                    this,
                    3,
                    "attempting to add copybook statement '"+n+"' inline to lexer whose current top level prsStream is " + tPrsStream.hashCode());
            // Inline lexing runs on the caller's thread with a monitor that cannot be cancelled.
            doLexCpyBook(n, lexer, new NullProgressMonitor());
        }
    }

    /**
     * cancel a copybook lexer job ends all pending copybooks and any active copybook lexing
     * 
     * @param topLevelLexer the lexer registered with the job during creation (needn't be a copybook lexer for lookup)
     */
    public void cancelCopybookLexerJob(T topLevelLexer)
    {
        // A null result means there is no job for this lexer, so there is nothing to cancel.
        CopybookLexerJob<T, X> job = getCopybookLexerJob(topLevelLexer, false);
        if (job != null)
        {
            // The queue is emptied before cancel() so run() takes no further statements even
            // before it sees the cancel.
            job.toLexList.clear();
            job.cancel();
        }
    }

    public abstract IStatus doLexCpyBook(X n, T lexer, IProgressMonitor monitor);

    /**
     * Null until setThreadSafeCharsetEncodingCache is called.
     */
    private CharsetEncoding threadSafeEncodingCache = null;

    public void setThreadSafeCharsetEncodingCache(CharsetEncoding encoding)
    {
        this.threadSafeEncodingCache = encoding;
    }

    protected CharsetEncoding getThreadSafeCharsetEncodingCache()
    {
        return threadSafeEncodingCache;
    }

}
