package com.ibm.systemz.common.editor.parse;

import java.util.Stack;

import lpg.runtime.IAst;
import lpg.runtime.IAstVisitor;
import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Finds the last visited AST node enclosing a range. Sectioned streams are compared by token
 * indexes in the top-level stream; plain streams are compared by character offsets.
 */
public abstract class SectionedAstNodeLocator implements ISourcePositionLocator {

    /**
     * Single element array to hold node sought.
     */
    protected final Object[] fNode = new Object[1];

    /**
     * Start offset for entity sought.
     */
    protected int fStartOffset;

    /**
     * End offset for entity sought.
     */
    protected int fEndOffset;

    /**
     * string filename to use when entity can be located in a file.
     */
    protected String fileName = null;

    /* when true, fileName is taken from the AST's lex stream on each search; when false,
       it was set explicitly and is used to pick the matching stream */
    protected boolean fileNameDynamic = true;

    protected SectionedPrsStream topLevelPrsStream;

    protected int startIndex;

    protected int endIndex;

    /**
     * Construct a new base visitor
     */
    public SectionedAstNodeLocator() {
    }

    /**
     * Searches for the start of the entity occuring in the file specified by <code>filename</code>.
     *
     * @param filename name of file in which entity is defined
     */
    public SectionedAstNodeLocator(String filename) {
        fileName = filename;
        fileNameDynamic = false;
    }

    public void setFileName(String name) {
        fileName = name;
        fileNameDynamic = false;
    }

    /**
     * Returns the node visitor for this base visitor.
     *
     * @param basevisitor basevisitor for which the node visitor is returned.
     */
    protected abstract IAstVisitor getNodeVisitor(final IAstVisitor basevisitor);

    /**
     * Inner class that collects data supporting the decision as to whether a candidate AstNode
     * should be selected.
     */

    private final class BaseNodeVisitor implements IAstVisitor {

        /**
         * Pre-visit method capturing the fNode if it satisifies the end position.
         */

        public boolean preVisit(IAst element) {
            if (topLevelPrsStream == null) {
                int nodeStartOffset = element.getLeftIToken().getStartOffset();
                int nodeEndOffset = element.getRightIToken().getEndOffset();

                // Only nodes that fully enclose the range qualify. A later nested match overwrites
                // fNode, so the last one visited wins.
                if (nodeStartOffset <= fStartOffset && nodeEndOffset >= fEndOffset) {
                    // A node from another file is not recorded, but true is still returned,
                    // because it encloses the range.
                    if (fileName == null
                            || fileName
                                    .equals(element.getLeftIToken().getILexStream().getFileName())) {
                        fNode[0] = element;
                    }
                    return true;
                }
                return false;
            } else { // topLevelPrsStream != null, so this is a sectionedPrsStream
                // Indexes in the top-level stream let nodes from different sections be compared.
                int nodeStartIndex = topLevelPrsStream.getTokenIndex(element.getLeftIToken());
                int nodeEndIndex = topLevelPrsStream.getTokenIndex(element.getRightIToken());

                if (nodeStartIndex <= startIndex && nodeEndIndex >= endIndex) {
                    fNode[0] = element;
                    return true;
                }
                return false;
            }
        }

        /**
         * Post-visit method; does nothing.
         */

        public void postVisit(IAst element) {
        }
    }

    protected BaseNodeVisitor fVisitor = new BaseNodeVisitor();

    /**
     * Locate a single entity corresponding to <code>offset</code>.
     *
     * @param ast ast corresponding to an entire document
     * @param offset position in source document to search for an entity
     *
     * @return Returns an entity <code>Object</code> located at <code>offset</code>.
     */

    public synchronized Object findNode(Object ast, int offset) {
        return findNode(ast, offset, offset);
    }

    /**
     * @see ISourcePositionLocator#findNode(Object, int, int)
     */

    public synchronized Object findNode(Object ast, int startOffset, int endOffset) {
        if (ast == null) {
            return null;
        }
        fStartOffset = startOffset;
        fEndOffset = endOffset;
        fNode[0] = null;
        // Resets to offset mode. It is set again only when the range maps into a sectioned stream.
        topLevelPrsStream = null;

        ILexStream lStream = null;
        if (ast instanceof IAst) {
            IPrsStream prsStream = ((IAst) ast).getLeftIToken().getIPrsStream();
            if (prsStream instanceof SectionedPrsStream) {
                SectionedPrsStream sps = (SectionedPrsStream) prsStream;
                // Climbs to the root stream. The self-parent check ends the loop at a stream that
                // is its own parent.
                while (sps.getParent() != null && sps.getParent() != sps) {
                    sps = sps.getParent();
                }
                lStream = sps.getILexStream();
            }
        }

        // In dynamic mode the root's file name is used, or null when there is no sectioned stream.
        // Null disables the file filter in offset mode.
        if (fileNameDynamic) {
            fileName = null;
            if (lStream != null) {
                fileName = lStream.getFileName();
            }
        } else if (lStream != null && lStream instanceof SectionedLpgLexStream) {
            // fileName was passed in, so we need to see if the prs stream & its children match
            Stack<SectionedPrsStream> stack = new Stack<SectionedPrsStream>();
            // This works as long as all nodes are direct descendents of a prs stream
            stack.push((SectionedPrsStream) lStream.getIPrsStream());
            // Depth-first search of the stream tree for the stream whose file matches. If none
            // matches, lStream stays null and offset mode is used.
            while (!stack.isEmpty()) {
                SectionedPrsStream strm = stack.pop();
                lStream = strm.getILexStream();
                if (fileName.equals(lStream.getFileName())) {
                    break;
                } else {
                    lStream = null;
                    stack.addAll(strm.getChildren());
                }
            }
        }

        // Offsets are resolved in the matched section's stream and then mapped to indexes in the
        // top-level stream.
        if (lStream != null && lStream instanceof SectionedLpgLexStream) {
            SectionedPrsStream strm = ((SectionedPrsStream) lStream.getIPrsStream());
            while (strm.getParent() != null && !strm.getParent().equals(strm)) {
                strm = strm.getParent();
            }
            topLevelPrsStream = strm;
            if (lStream.getIPrsStream() instanceof SectionedPrsStream) {
                SectionedPrsStream prsStream = ((SectionedPrsStream) lStream.getIPrsStream());
                int startTokenIndex = prsStream.getTokenIndexAtCharacter(startOffset);
                int endTokenIndex = prsStream.getTokenIndexAtCharacter(endOffset);
                // If an offset has no token in that section, the search falls back to offset mode.
                if (startTokenIndex >= 0 && endTokenIndex >= 0) {
                    startIndex =
                            topLevelPrsStream.getTokenIndex((IToken) prsStream.getTokens().get(
                                    startTokenIndex));
                    endIndex =
                            topLevelPrsStream.getTokenIndex((IToken) prsStream.getTokens().get(endTokenIndex));
                    // If a token is not found in the top-level stream, the search also falls back
                    // to offset mode.
                    if (startIndex < 0 || endIndex < 0) {
                        topLevelPrsStream = null;
                    }
                } else {
                    topLevelPrsStream = null;
                }
            }
        }

        ((IAst) ast).accept(getNodeVisitor(fVisitor));
        return fNode[0];
    }

    /**
     * Returns the start offset for this entity.
     *
     * @param entity of interest
     *
     * @return start offset of entity
     */

    public int getStartOffset(Object entity) {
        if (entity instanceof IAst) {
            IAst n = (IAst) entity;
            return n.getLeftIToken().getStartOffset();
        } else if (entity instanceof IToken) {
            IToken t = (IToken) entity;
            return t.getStartOffset();
        }
        // Entities that are neither nodes nor tokens report 0.
        return 0;
    }

    /**
     * Returns the end offset for this entity.
     *
     * @param entity of interest
     *
     * @return end offset of entity
     */

    public int getEndOffset(Object entity) {
        if (entity instanceof IAst) {
            IAst n = (IAst) entity;
            return n.getRightIToken().getEndOffset();
        } else if (entity instanceof IToken) {
            IToken t = (IToken) entity;
            return t.getEndOffset();
        }
        return 0;
    }

    /**
     * Returns the length for this entity.
     *
     * @param entity of interest
     *
     * @return length of entity
     */

    public int getLength(Object entity) {
        // A start of 10 and an end of 14 give 4.
        return getEndOffset(entity) - getStartOffset(entity);
    }

    public IPath getPath(Object node) {
        if (node instanceof IAst) {
            String filename =
                    ((IAst) node).getLeftIToken().getIPrsStream().getILexStream().getFileName();
            if (filename != null) {
                return new Path(filename);
            }
        }
        // Returns an empty path when the entity is not a node or has no file name.
        return new Path(""); //$NON-NLS-1$
    }
}
