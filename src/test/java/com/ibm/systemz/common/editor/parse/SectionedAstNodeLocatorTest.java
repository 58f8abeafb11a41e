/*
 * Checks that the locator returns the innermost AST node at an offset or over a range and reports
 * a node's start and end offsets. It also checks the path of the file a node came from, and that
 * offsets are read in a member's own text once a file name is set. An AstNodeLocator whose visitor
 * hook returns the base visitor unchanged gives the same answers.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import lpg.runtime.IAstVisitor;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.testlang.TestAstNodeLocator;
import com.ibm.systemz.common.editor.testlang.TestParseController;

/** Innermost node at an offset or range, in the main source or in a copybook; its offsets and path. */
public class SectionedAstNodeLocatorTest {

	@Test
	public void findsInnermostNodeOffsetsAndPath() {
		TestParseController controller = new TestParseController(Map.of("MEM", "X Y."));
		controller.initialize(null, null, new RecordingMessageHandler());
		// Offsets: BB is 2 to 3, and the group "(D E)" runs from 18 to 22 with D at 19, so 19 to
		// 21 lies only in the group and the blank at 20 is inside no word.
		Object ast = controller.parse("A BB.\nCOPY MEM.\nC (D E).", new NullProgressMonitor());
		TestAstNodeLocator locator = new TestAstNodeLocator();

		assertEquals("Word BB", locator.findNode(ast, 3).toString());
		assertEquals("Word D", locator.findNode(ast, 19).toString());
		Object group = locator.findNode(ast, 19, 21);
		assertEquals("Group", group.toString());
		assertEquals(18, locator.getStartOffset(group));
		assertEquals(22, locator.getEndOffset(group));
		assertEquals("Group", locator.findNode(ast, 20).toString());
		assertNull(locator.findNode(ast, 500));
		// Once a file name is set, offsets count in that member's text: 2 is Y in "X Y.", while a
		// name matching no member finds nothing.
		locator.setFileName("MEM");
		Object y = locator.findNode(ast, 2);
		assertEquals("Word Y", y.toString());
		assertEquals("MEM", locator.getPath(y).toString());
		locator.setFileName("NONE");
		assertNull(locator.findNode(ast, 2));

		AstNodeLocator plain = new AstNodeLocator() {
			protected IAstVisitor getNodeVisitor(IAstVisitor baseVisitor) {
				return baseVisitor;
			}
		};
		assertEquals("Group", plain.findNode(ast, 19, 21).toString());
		assertEquals("Word D", plain.findNode(ast, 19).toString());
		assertNull(plain.findNode(ast, 500));
		assertEquals(19, plain.getStartOffset(plain.findNode(ast, 19)));
		assertEquals("MEM", plain.getPath(y).toString());
	}
}
