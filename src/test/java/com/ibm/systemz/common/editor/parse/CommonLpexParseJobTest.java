/*
 * Opens test-language files in the LPEX editor on the UI thread, runs LanguageParseJob and checks
 * its tree and warning annotations. The checks cover edits, a copybook change and disposal. file()
 * writes workspace files, words() flattens the tree into each statement's children, annotations()
 * lists warning annotations sorted by offset, and waitFor() pumps UI events until the job ends,
 * failing after 20 seconds.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.systemz.common.editor.TestWorkbench;
import com.ibm.systemz.common.editor.testlang.TestAst;

/** The background parse of an LPEX editor and its problem annotations. */
public class CommonLpexParseJobTest {

	/**
	 * Null text deletes the file, and an existing file is overwritten, so reruns in the same
	 * workspace start from the given text.
	 */
	static IFile file(String name, String text) throws Exception {
		IProject project = TestWorkbench.openProject("parsejob");
		IFile file = project.getFile(name);
		if (text == null) {
			file.delete(true, null);
		} else if (file.exists()) {
			file.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		}
		return file;
	}

	@Test
	public void editorIsParsedAndErrorsAnnotatedUntilDisposed() throws Exception {
		// The stray ")" at offset 2 is the only parse error.
		IFile file = file("job.tst", "A ) B.\n");
		TestWorkbench.ui(() -> {
			LanguageParseJob job = LanguageParseJob.start(file);
			IDocument document = job.getEditor().getDocumentProvider().getDocument(job.getEditor().getEditorInput());
			IAnnotationModel model = job.getEditor().getDocumentProvider().getAnnotationModel(job.getEditor().getEditorInput());
			try {
				waitFor(job);
				assertTrue(job.isInitialized());
				assertEquals("[Word A, Word B]", words(job.getAst()));
				// "@2+1" means offset 2, length 1: the stray ")".
				assertEquals("Unexpected input discarded@2+1", annotations(model));

				// Inserting before the "." gives "A ) B ( C ).", adding a Group to the same
				// statement while the error at offset 2 stays.
				document.replace(5, 0, " ( C )");
				waitFor(job);
				assertEquals("[Word A, Word B, Group]", words(job.getAst()));
				assertEquals("Unexpected input discarded@2+1", annotations(model));
				// Removing ") " gives "A B ( C ).", with no error left, so the annotation list
				// becomes empty.
				document.replace(2, 2, "");
				waitFor(job);
				assertEquals("[Word A, Word B, Group]", words(job.getAst()));
				assertEquals("", annotations(model));

				// After dispose the tree is null, and a later edit leaves the job in state NONE.
				job.dispose();
				assertNull(job.getAst());
				document.replace(0, 0, ") ");
				assertEquals(Job.NONE, job.getState());
			} finally {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			}
			return null;
		});
	}

	@Test
	public void onlyTheFirstProblemsUpToTheMaximumAreAnnotated() throws Exception {
		IFile file = file("max.tst", "E ) ) ) A.\n");
		TestWorkbench.ui(() -> {
			// maxProblems is static, so lowering it to 2 keeps only the first two of the three
			// stray ")" at offsets 2, 4 and 6. The finally block restores 200 for the other tests.
			LanguageParseJob.maxProblems = 2;
			try {
				LanguageParseJob job = LanguageParseJob.start(file);
				waitFor(job);
				assertEquals("Unexpected input discarded@2+1 Unexpected input discarded@4+1",
						annotations(job.getEditor().getDocumentProvider().getAnnotationModel(job.getEditor().getEditorInput())));
			} finally {
				LanguageParseJob.maxProblems = 200;
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			}
			return null;
		});
	}

	@Test
	public void changedCopybookIsLexedAgain() throws Exception {
		IFile book = file("BOOK.cpy", "X Y.");
		IFile file = file("copy.tst", "COPY BOOK.\nA.\n");
		TestWorkbench.ui(() -> {
			LanguageParseJob job = LanguageParseJob.start(file);
			try {
				waitFor(job);
				// The copied BOOK.cpy makes up the first statement, and "A." makes up the second.
				assertEquals("[Word X, Word Y][Word A]", words(job.getAst()));
				file("BOOK.cpy", "Z.");
				// Rewriting the copybook and passing its path to the job makes the next parse show
				// the new words.
				job.copybookModified(book.getFullPath());
				waitFor(job);
				assertEquals("[Word Z][Word A]", words(job.getAst()));
			} finally {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			}
			return null;
		});
	}

	@Test
	public void editorOnAFileOutsideTheWorkspaceIsParsed() throws Exception {
		// The temporary file lies outside the workspace and is opened by URI, so the job is built
		// and scheduled directly instead of through start, and no document listener is added.
		File outside = File.createTempFile("outside", ".tst");
		Files.writeString(outside.toPath(), "A B.\n");
		TestWorkbench.ui(() -> {
			LanguageParseJob job = new LanguageParseJob((LpexTextEditor) IDE.openEditor(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), outside.toURI(),
					"com.ibm.lpex.BasicLpexEditor", true));
			try {
				job.schedule();
				waitFor(job);
				assertEquals("[Word A, Word B]", words(job.getAst()));
			} finally {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			}
			return null;
		});
	}

	/** The words of each statement. */
	static String words(Object program) {
		// Each statement appends its children list's text, for example "[Word A, Word B]".
		StringBuilder words = new StringBuilder();
		for (TestAst statement : ((TestAst) program).getChildren()) {
			words.append(statement.getChildren());
		}
		return words.toString();
	}

	static String annotations(IAnnotationModel model) {
		// The TreeMap orders annotations by offset; a second annotation at the same offset
		// replaces the first.
		TreeMap<Integer, String> found = new TreeMap<>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation annotation = it.next();
			if (CommonLpexMessageHandler.WARNING_ANNOTATION_TYPE.equals(annotation.getType())) {
				Position position = model.getPosition(annotation);
				// Each entry reads text@offset+length, for example "Unexpected input
				// discarded@2+1".
				found.put(position.getOffset(), annotation.getText() + "@" + position.getOffset() + "+" + position.getLength());
			}
		}
		return String.join(" ", found.values());
	}

	/** Runs the UI thread's events until the job is done. */
	static void waitFor(Job job) throws Exception {
		// The wait ends after at most 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (job.getState() != Job.NONE && System.currentTimeMillis() < end) {
			// It sleeps only when no event was dispatched, so the UI thread keeps running events
			// while it waits.
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// Fails if the job is still running at the deadline.
		assertEquals(Job.NONE, job.getState());
	}
}
