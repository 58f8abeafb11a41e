/*
 * Tests CommonEditorUtils.findCopybookInProject against a fresh workspace project of empty files,
 * built once before all tests. The expectations pin down the search order set by the extension
 * list, a file with no extension, files in nested folders, names and extensions that differ in
 * case, and that the file passed as the source is never the answer.
 */
package com.ibm.systemz.common.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Finding a copybook in a project. */
public class CommonEditorUtilsTest {

	private static IProject project;
	private static IFile source;

	@BeforeAll
	public static void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("copybookfinder");
		// Deletes a project left by an earlier run, since creating a project that already exists
		// fails.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		project.getFolder("sub").create(true, true, null);
		project.getFolder("sub/deep").create(true, true, null);
		source = file("PROG.cbl");
		for (String name : new String[] { "COPYA.cpy", "COPYA.cbl", "COPYB", "COPYB.cpy", "sub/deep/COPYC.cpy",
				"copyd.CPY", "PROGA.cpy", "PROGA.cbl", "sub/PROGB.cpy" }) {
			file(name);
		}
	}

	private static IFile file(String path) throws CoreException {
		IFile file = project.getFile(path);
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		return file;
	}

	@Test
	public void findsByExtensionOrderSubFolderAndCase() {
		assertEquals(project.getFile("COPYA.cbl"), CommonEditorUtils.findCopybookInProject(source, "COPYA", project, "cbl cpy"));
		assertEquals(project.getFile("COPYA.cpy"), CommonEditorUtils.findCopybookInProject(source, "COPYA", project, "cpy cbl"));
		// COPYB.cpy also exists, yet the file with no extension is expected.
		assertEquals(project.getFile("COPYB"), CommonEditorUtils.findCopybookInProject(source, "COPYB", project, "cpy"));
		// Extensions may carry a leading dot, and the search reaches sub/deep.
		assertEquals(project.getFile("sub/deep/COPYC.cpy"), CommonEditorUtils.findCopybookInProject(source, "COPYC", project, ".cbl .cpy"));
		assertEquals(project.getFile("copyd.CPY"), CommonEditorUtils.findCopybookInProject(source, "COPYD", project, "cpy"));
		assertNull(CommonEditorUtils.findCopybookInProject(source, "COPYE", project, "cpy cbl"));
	}

	@Test
	public void neverReturnsTheSourceFile() {
		IFile proga = project.getFile("PROGA.cpy");
		// The source PROGA.cpy matches first by extension order, so the next extension's PROGA.cbl
		// is expected.
		assertEquals(project.getFile("PROGA.cbl"), CommonEditorUtils.findCopybookInProject(proga, "PROGA", project, "cpy cbl"));
		assertNull(CommonEditorUtils.findCopybookInProject(project.getFile("sub/PROGB.cpy"), "PROGB", project, "cpy"));
		// PROG.cbl is the only match and it is the source, so null is expected whatever the case
		// of the name.
		assertNull(CommonEditorUtils.findCopybookInProject(source, "PROG", project, "cbl"));
		assertNull(CommonEditorUtils.findCopybookInProject(source, "prog", project, "cbl"));
	}
}
