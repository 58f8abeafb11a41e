package com.ibm.systemz.common.editor.parse;

import org.eclipse.core.runtime.IPath;

/**
 * Finds AST nodes at source positions and the positions of nodes.
 */
public interface ISourcePositionLocator {

	public Object findNode(Object ast, int offset);

	public Object findNode(Object ast, int startOffset, int endOffset);

	public int getStartOffset(Object entity);

	public int getEndOffset(Object entity);

	public int getLength(Object entity);

	public IPath getPath(Object node);
}
