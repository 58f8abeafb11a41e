/*
 * Section-aware node locator for the test language that passes the base visitor through unchanged.
 */
package com.ibm.systemz.common.editor.testlang;

import lpg.runtime.IAstVisitor;

import com.ibm.systemz.common.editor.parse.SectionedAstNodeLocator;

public class TestAstNodeLocator extends SectionedAstNodeLocator {

	protected IAstVisitor getNodeVisitor(IAstVisitor basevisitor) {
		return basevisitor;
	}
}
