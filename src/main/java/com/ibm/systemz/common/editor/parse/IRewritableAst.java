package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IAst;

/**
 * An AST node whose children can be replaced.
 */
public interface IRewritableAst {

	/**
	 * @return whether <code>oldChild</code> was replaced by <code>newChild</code>
	 */
	public boolean replace(IAst oldChild, IAst newChild);
}
