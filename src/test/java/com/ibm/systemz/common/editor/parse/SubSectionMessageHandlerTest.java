/*
 * Parses a main file whose COPY member copies a second member that contains a syntax error. The
 * main handler must report the error on the main source's include statement, while the first
 * member's handler keeps it at that member's own include statement. A second test gives one
 * handler two messages at the same place.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestAst;
import com.ibm.systemz.common.editor.testlang.TestParseController;
import com.ibm.systemz.common.editor.TestWorkbench;

/** An error inside a (nested) copybook lands on the include statement of the main source. */
public class SubSectionMessageHandlerTest {

	@Test
	public void copybookErrorReachesParentOnIncludeStatement() throws Exception {
		IProject project = TestWorkbench.openProject("subsection");
		IFile main = create(project, "main.tst", "A.\nCOPY MEM.\nB.");
		create(project, "MEM.cpy", "C.\n  COPY INNER.\n");
		create(project, "INNER.cpy", "D ) E.");
		RecordingMessageHandler handler = new RecordingMessageHandler();
		TestParseController controller = new TestParseController(null);
		controller.initialize(main.getFullPath(), project, handler);
		TestAst program = (TestAst) controller.parse("A.\nCOPY MEM.\nB.", new NullProgressMonitor());

		assertEquals(4, program.getChildren().size());
		assertEquals("[lexing ] [parsing Unexpected input discarded@3-11 L2:1-2:9 ] [symbol ] ", handler.log.toString());
		SubSectionMessageHandler mem = (SubSectionMessageHandler) program.getChildren().get(1).getLeftIToken().getIPrsStream()
				.getMessageHandler();
		int[] location = mem.getMessages().firstKey();
		assertEquals("[5, 11, 2, 3, 2, 13]", java.util.Arrays.toString(location));
		// The third statement comes from INNER and carries its full workspace path.
		assertEquals("/subsection/INNER.cpy", program.getChildren().get(2).getLeftIToken().getILexStream().getFileName());
	}

	@Test
	public void messagesAtTheSameOffsetAreAllKept() {
		SubSectionMessageHandler handler = new SubSectionMessageHandler(null, 0, 0) {
		};
		// Both calls carry identical locations, and the handler must still keep two entries.
		handler.handleMessage(0, new int[] { 5, 1, 1, 6, 1, 6 }, null, null, new String[0]);
		handler.handleMessage(0, new int[] { 5, 1, 1, 6, 1, 6 }, null, null, new String[0]);
		assertEquals(2, handler.getMessages().size());
	}

	private static IFile create(IProject project, String name, String text) throws Exception {
		IFile file = project.getFile(name);
		if (file.exists()) {
			file.delete(true, null);
		}
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return file;
	}
}
