/*
 * CommonLpexParseJob for tests. It opens an LPEX editor, forwards document changes to the job and
 * parses with the test-language controller. LPG messages are reported as editor annotations. Tests
 * call start, wait for the job, then read its tree and annotation model.
 */
package com.ibm.systemz.common.editor.parse;

import java.text.MessageFormat;

import lpg.runtime.IMessageHandler;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.systemz.common.editor.LPGErrorCodes;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** The language plug-in's parse job: the test language, annotations on, at most {@link #maxProblems} problems. */
public class LanguageParseJob extends CommonLpexParseJob {
	/**
	 * Static and not final, so a test can lower the limit for every job and restore it afterwards.
	 */
	static int maxProblems = 200;

	public LanguageParseJob(LpexTextEditor editor) {
		super("parse", editor);
	}

	/** Opens the file in the LPEX editor and starts its parse job, told of the document's changes. */
	static LanguageParseJob start(IFile file) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		LpexTextEditor editor = (LpexTextEditor) IDE.openEditor(page, file, "com.ibm.lpex.BasicLpexEditor");
		LanguageParseJob job = new LanguageParseJob(editor);
		// Only documentChanged is forwarded, and it arrives after the document already holds the
		// edit.
		editor.getDocumentProvider().getDocument(editor.getEditorInput()).addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				job.documentChanged(event);
			}
		});
		job.schedule();
		return job;
	}

	/**
	 * Null stands for no compiler options.
	 */
	protected String getCompilerOptions(IFile file) {
		return null;
	}

	protected SectionedParseController<?> createParseController() {
		return new TestParseController(null);
	}

	protected CommonLpexMessageHandler createMessageHandler() {
		CommonLpexMessageHandler handler = new CommonLpexMessageHandler(getEditor()) {
			public void handleMessage(int code, int[] at, int[] errorAt, String file, String[] info, String type) {
				// The end offset is inclusive: offset + length - 1, so the ")" at offset 2 with
				// length 1 spans 2..2. The text is errorMsgText[code] formatted with the info
				// strings.
				int offset = at[IMessageHandler.OFFSET_INDEX];
				handleSimpleMessage(MessageFormat.format(LPGErrorCodes.errorMsgText[code], (Object[]) info), offset,
						offset + at[IMessageHandler.LENGTH_INDEX] - 1, at[IMessageHandler.START_COLUMN_INDEX],
						at[IMessageHandler.END_COLUMN_INDEX], at[IMessageHandler.START_LINE_INDEX],
						at[IMessageHandler.END_LINE_INDEX], type);
			}

			// The limit is read on each call, so changing maxProblems affects later parses.
			public int getMaximumNumberOfProblemsSupported() {
				return maxProblems;
			}
		};
		// Annotations must be enabled for problems to reach the annotation model that the tests
		// read.
		handler.setEditorAnnotationEnabled(true);
		return handler;
	}
}
