/*
 * Tree node over the test language's tokens. A node starts as one token; each added child becomes
 * its last child, takes it as parent and extends its right token to the child's. Visiting is
 * depth-first: preVisit decides whether the children are walked, and postVisit is called either
 * way.
 */
package com.ibm.systemz.common.editor.testlang;

import java.util.ArrayList;

import lpg.runtime.IAst;
import lpg.runtime.IAstVisitor;
import lpg.runtime.IToken;

/** AST node of the test language: a Program of Statements of Words and Groups ('(' ... ')'). */
public class TestAst implements IAst {
	public static final String PROGRAM = "Program", STATEMENT = "Statement", GROUP = "Group", WORD = "Word"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	public final String type;
	IToken left, right;
	/**
	 * Set only by add on the parent; null for a root.
	 */
	private TestAst parent;
	private final ArrayList<TestAst> children = new ArrayList<TestAst>();

	public TestAst(String type, IToken token) {
		this.type = type;
		left = right = token;
	}

	void add(TestAst child) {
		child.parent = this;
		children.add(child);
		right = child.right;
	}

	/**
	 * Siblings are not chained; children are reached only through getChildren.
	 */
	public IAst getNextAst() { return null; }
	public IAst getParent() { return parent; }
	public IToken getLeftIToken() { return left; }
	public IToken getRightIToken() { return right; }
	public IToken[] getPrecedingAdjuncts() { return left.getPrecedingAdjuncts(); }
	public IToken[] getFollowingAdjuncts() { return right.getFollowingAdjuncts(); }
	public ArrayList<TestAst> getChildren() { return children; }
	public ArrayList<TestAst> getAllChildren() { return children; }

	public void accept(IAstVisitor v) {
		if (v.preVisit(this)) {
			for (TestAst child : children) {
				child.accept(v);
			}
		}
		v.postVisit(this);
	}

	public String toString() {
		return type + (type == WORD ? " " + left : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
