/*
 * Creates an empty prog.tst in a workspace project and checks the compiler options found for it by
 * language name, using the providers of the test fragment.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import com.ibm.systemz.common.editor.TestWorkbench;

/** Compiler options of CompilerOptionsProvider extensions (test fragment). */
public class CompilerOptionsHelperTest {

	@Test
	public void optionsComeFromTheFirstProviderOfTheLanguageThatHasAny() throws Exception {
		IProject project = TestWorkbench.openProject("compileroptions");
		IFile file = project.getFile("prog.tst");
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		assertEquals("SQL LIB(prog.tst)", CompilerOptionsHelper.getCompilerOptions(file, "TestLang"));
		// The project itself, a language whose providers give nothing, and an unknown language all
		// give an empty string rather than null.
		assertEquals("", CompilerOptionsHelper.getCompilerOptions(project, "testlang"));
		assertEquals("", CompilerOptionsHelper.getCompilerOptions(file, "EmptyLang"));
		assertEquals("", CompilerOptionsHelper.getCompilerOptions(file, "nolang"));
	}
}
