/*
 * Handles the test language's COPY statements. parseCpyStmt reads the member name from the lexer's
 * characters, records the COPY and name adjuncts in the lexer's parse stream, and hands the
 * include to lexCpyBook. doLexCpyBook finds the member text and lexes it into a child stream
 * parented to that parse stream. It then registers the include as a section keyed by its COPY
 * adjunct. A missing member is reported to the lexer's not-found listener, not as an error status.
 */
package com.ibm.systemz.common.editor.testlang;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.parse.BaseIncludeStatementHandler;
import com.ibm.systemz.common.editor.parse.PMMonitor;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;
import com.ibm.systemz.common.editor.parse.SubSectionMessageHandler;
import com.ibm.systemz.common.editor.util.CommonEditorUtils;

/**
 * <code>COPY name.</code>: adjuncts COPY (kind TK_COPY, the section) and name; the member is
 * <code>members.get(name)</code> or else <code>name.cpy</code> found in the source file's project.
 */
public class TestIncludeHandler extends BaseIncludeStatementHandler<TestLexer, TestIncludeHandler.Include> {

	/** One include statement and the stream(s) of its member. */
	public static class Include {
		public String name;
		public int start, end;
		public IToken adjunct;
		public List<SectionedPrsStream<TestLexer>> streams = new ArrayList<SectionedPrsStream<TestLexer>>();

		public String toString() {
			return name;
		}
	}

	private final Map<String, String> members;
	/**
	 * Created lazily, at most once per handler and only when a caller forces it; until then
	 * getCopybookLexerJob returns null.
	 */
	private CopybookLexerJob<TestLexer, Include> job;

	public TestIncludeHandler(Map<String, String> members) {
		this.members = members;
	}

	public synchronized CopybookLexerJob<TestLexer, Include> getCopybookLexerJob(TestLexer lexer, boolean force) {
		if (job == null && force) {
			job = new CopybookLexerJob<TestLexer, Include>("copybooks", this); //$NON-NLS-1$
		}
		return job;
	}

	public Include parseCpyStmt(char[] chars, int start, TestLexer lexer, CharsetEncoding encoding) {
		Include n = new Include();
		// start is the C of COPY, so adding 4 skips the keyword.
		int i = start + 4;
		while (i < chars.length && Character.isWhitespace(chars[i])) {
			i++;
		}
		int nameStart = i;
		while (i < chars.length && (Character.isLetterOrDigit(chars[i]) || chars[i] == '-')) {
			i++;
		}
		n.name = new String(chars, nameStart, i - nameStart);
		n.start = start;
		// end is the index of the closing dot, or of the last name character when there is none;
		// for "COPY AB." at 0, the name spans 5..6 and end is 7.
		n.end = i < chars.length && chars[i] == '.' ? i : i - 1;
		SectionedPrsStream<?> prs = (SectionedPrsStream<?>) lexer.getILexStream().getIPrsStream();
		n.adjunct = prs.makeAdjunct(start, start + 3, TestParsersym.TK_COPY, 0);
		prs.makeAdjunct(nameStart, i - 1, TestParsersym.TK_IDENTIFIER, 0);
		lexCpyBook(n, lexer);
		return n;
	}

	@SuppressWarnings("unchecked")
	public IStatus doLexCpyBook(Include n, TestLexer lexer, IProgressMonitor monitor) {
		// The map takes precedence; with a null map or no entry, only the workspace lookup
		// remains, and that needs the source file name as a workspace path.
		String text = members == null ? null : members.get(n.name);
		String path = n.name;
		String source = lexer.getILexStream().getFileName();
		if (text == null && source != null) {
			IFile src = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(source));
			IFile file = CommonEditorUtils.findCopybookInProject(src, n.name, src.getProject(), "cpy"); //$NON-NLS-1$
			if (file != null) {
				try (InputStream in = file.getContents()) {
					text = new String(in.readAllBytes(), file.getCharset());
					path = file.getFullPath().toString();
				} catch (Exception e) {
					// A read failure ends the include with an error status, and nothing is lexed
					// or registered.
					return Status.error(e.toString(), e);
				}
			}
		}
		if (text == null) {
			if (lexer.getCopybookNotFoundListener() != null) {
				lexer.getCopybookNotFoundListener().event("COPYBOOK_NOT_FOUND", n.name); //$NON-NLS-1$
			}
			return Status.OK_STATUS;
		}
		TestLexer child = new TestLexer(this);
		// The child lexer inherits the background flag from the lexer of the including file.
		child.setBackgroundCopybook(lexer.isBackgroundCopybook());
		child.reset(text.toCharArray(), path, 1, this);
		TestPrsStream prs = new TestPrsStream(child);
		SectionedPrsStream<TestLexer> parent = (SectionedPrsStream<TestLexer>) lexer.getILexStream().getIPrsStream();
		prs.setParent(parent);
		// The message handler receives the statement's start and end offsets in the including
		// text.
		prs.setMessageHandler(new SubSectionMessageHandler(prs, n.start, n.end) {
		});
		n.streams.add(prs);
		child.lexer(new PMMonitor(monitor), prs);
		// Registered only after the member is lexed, keyed by the COPY adjunct made in
		// parseCpyStmt.
		parent.registerSection(n.adjunct, n);
		return Status.OK_STATUS;
	}
}
