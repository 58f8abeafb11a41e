/*
 * Finds the innermost syntax-tree node whose token span encloses an offset range, and reports
 * offsets, lengths and file paths for nodes and tokens. findNode stores the range in fields and
 * clears the result slot. It then walks the tree with the subclass's visitor, which is built
 * around the base visitor. The base visitor overwrites the slot whenever a node encloses the range
 * and descends only into such nodes, so the deepest enclosing node is written last.
 */
package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IAst;
import lpg.runtime.IAstVisitor;
import lpg.runtime.IToken;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public abstract class AstNodeLocator implements ISourcePositionLocator
{
    /**
     * One-element slot that the inner visitor writes the current best match into.
     */
    private final Object[] fNode = new Object[1];

    private int fStartOffset;

    private int fEndOffset;
    protected String fileName = null;
    protected boolean fileNameDynamic = true;
	protected SectionedPrsStream topLevelPrsStream;
	protected int startIndex;
	protected int endIndex;

    /**
     * fileNameDynamic is set to true
     * 
     */
    public AstNodeLocator()
    {
        super();
    }

    /**
     * Sets the file name to a static value key, set fileNameDynamic to false
     * 
     * @param key
     */
    public AstNodeLocator(String key)
    {
        super();
        this.fileName = key;
        // Marks the file name as fixed to the given key rather than dynamic.
        fileNameDynamic = false;
    }

    protected abstract IAstVisitor getNodeVisitor(
        IAstVisitor baseVisitor);

    private final class BaseNodeVisitor implements IAstVisitor
    {
        public boolean preVisit(IAst element)
        {
           
            int nodeStartOffset = element.getLeftIToken().getStartOffset();
            int nodeEndOffset = element.getRightIToken().getEndOffset();

            // The test is inclusive: a node spanning 10..20 encloses 12..15 and 10..20 itself,
            // while one ending at 14 fails and its children are skipped.
            if (nodeStartOffset <= fStartOffset && nodeEndOffset >= fEndOffset)
            {
                // remember the innermost node enclosing the range so far
                fNode[0] = element;
                return true;
            }
            return false;
        }

        public void postVisit(IAst element)
        {
            // do nothing
        }
    }

    private BaseNodeVisitor fVisitor = new BaseNodeVisitor();

    public Object findNode(Object ast, int offset)
    {
        // A single offset is searched as a range whose start equals its end.
        return findNode(ast, offset, offset);
    }

    public Object findNode(Object ast, int startOffset, int endOffset)
    {
        fStartOffset = startOffset;
        fEndOffset = endOffset;
        // Without this reset, a search that matches nothing would return the previous result
        // instead of null.
        fNode[0] = null;

        ((IAst) ast).accept(getNodeVisitor(fVisitor));

        return fNode[0];
    }

    public int getStartOffset(Object entity)
    {
        if (entity instanceof IAst)
        {
            IAst n = (IAst) entity;
            return n.getLeftIToken().getStartOffset();
        }
        if (entity instanceof IToken)
        {
            IToken t = (IToken) entity;
            return t.getStartOffset();
        }
        // Anything that is neither node nor token reports 0, so its length is also 0.
        return 0;
    }

    public int getEndOffset(Object entity)
    {
        if (entity instanceof IAst)
        {
            IAst n = (IAst) entity;
            return n.getRightIToken().getEndOffset();
        }
        if (entity instanceof IToken)
        {
            IToken t = (IToken) entity;
            return t.getEndOffset();
        }
        return 0;
    }

    public int getLength(Object entity)
    {
        return (getEndOffset(entity) - getStartOffset(entity));
    }

    public IPath getPath(Object node)
    {
        if (node instanceof IAst)
        {
            // use the file name of the lex stream the node's first token came from
            String filename = ((IAst) node).getLeftIToken().getIPrsStream().getILexStream().getFileName();
            if (filename != null) {
      			return new Path(filename);
            }
        }
        // Non-node input or a stream without a file name yields an empty path.
        return new Path("");
    }
}
