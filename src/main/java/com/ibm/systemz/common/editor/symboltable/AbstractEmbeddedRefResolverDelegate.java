package com.ibm.systemz.common.editor.symboltable;

import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.embedded.IExecStatement;
import com.ibm.systemz.common.editor.embedded.ParserWrapper;

import java.util.List;

import lpg.runtime.IAst;

/**
 * This class implements common methods which are used by its subclasses and offers some hooks for customization
 *
 */
public abstract class AbstractEmbeddedRefResolverDelegate implements IEmbeddedRefResolverDelegate {
    
    private ParserWrapper parser;
    private IReferenceResolverVisitor refResVisitor;
    private IExecStatement execStatement;
    
    private IAst embeddedContents;
    private List<?> embeddedContentsList;
    
    protected Object embeddedLanguageObject;
    private ISymbolTable symbolTable;
    
    public boolean debug = false;
    
    public AbstractEmbeddedRefResolverDelegate(ParserWrapper parser) {
        this.parser = parser;
    }
    
    @Override
    public ParserWrapper getParser() {
        return parser;
    }
    
    @Override
    public IReferenceResolverVisitor getRefResVisitor() {
        return refResVisitor;
    }
    
    public Object getEmbeddedLanguageObject() {
        return embeddedLanguageObject;
    }
    
    @Override
    public IExecStatement getExecStatement() {
        return execStatement;
    }
    
    @Override
    public IAst getEmbeddedContents() {
        return embeddedContents;
    }
    
    @Override
    public ISymbolTable getSymbolTable() {
        return symbolTable;
    }
    
    @Override
    public void resolve(IReferenceResolverVisitor refResVisitor, IExecStatement statement, ISymbolTable symbolTable) {
        this.refResVisitor = refResVisitor;
        this.execStatement = statement;
        this.embeddedContents = statement.getEmbeddedContents();
        this.embeddedContentsList = statement.getEmbeddedContentsList();
        this.embeddedLanguageObject = statement.getEmbeddedLanguageObject();
        this.symbolTable = symbolTable;
    }
    
    
    @Override
    public int getStartOffset() {
        if (embeddedContents != null) {
            return embeddedContents.getLeftIToken().getStartOffset();
        }
        return 0;
    }
    
    @Override
    public int getEndOffset() {
        if (embeddedContents != null) {
            return embeddedContents.getRightIToken().getEndOffset();
        }
        return 0;
    }
    
    
    
    /**
     * Checks whether the given embedded node matches a node of the host AST and,
     * if so, registers it as the top level declaration in the symbol table.
     * 
     * @param node
     *            the embedded node
     * @param start
     *            the start offset relative to the embedded contents
     * @param end
     *            the end offset relative to the embedded contents
     * @return true if a matching node was found
     */
    @Override
    public boolean isSymbolInTable(Object node, int start, int end) {
        boolean inTable = false;
        IAst foundNode = getMatchingAstNode(node, start, end);
        if (foundNode != null) {
            Tracer.trace(this, 3, "RefResolver finds that embedded node " + node + " is the same as " + foundNode + " in the COBOL AST");
            this.getSymbolTable().setTopLevelDeclaration(foundNode);
            inTable = true;
        } else
            Tracer.trace(this, 3, "RefResolver finds that embedded node " + node + " cannot be found in the COBOL AST");
        return inTable;
    }
    
    @Override
    public IAst getMatchingAstNode(Object node, int start, int end) {
        IAst n;
        
        int lookingforStart = start + getStartOffset();
        
        IAst matchingNode = null;
        boolean continueToLook = false;
        for (Object o : embeddedContentsList) {
            n = (IAst) o;
            int startOfLeftToken = n.getLeftIToken().getStartOffset();
            int endOfRightToken = n.getRightIToken().getEndOffset();
            Tracer.trace(this, 3, this.getClass().getSimpleName() + " Checking " + n + " from " + startOfLeftToken + " to " + endOfRightToken);
            
            if (((startOfLeftToken <= lookingforStart && endOfRightToken >= lookingforStart) || continueToLook)) {
                String nodeFound = n.toString();
                String nodeToFind = getEmbeddedContentsNodeString(node);
                // Check if the node matches the actual node 'find the declaration'
                if (nodeFound.equalsIgnoreCase(nodeToFind)) {
                    matchingNode = n;
                    break;
                }
                continueToLook = true; // if the first node does not match
                // continue to find other nodes
            }
        }
        Tracer.trace(this, 3, "AbstractEmbeddedRefResolverDelegate.getMatchingAstNode( node=" + node + ", start=" + start + ", end=" + end + ")=" + matchingNode);
        return matchingNode;
    }
    
    /** may be overridden by subclasses which do not want to use .toString() **/
    protected String getEmbeddedContentsNodeString(Object node) {
        // node may be null
        if (node == null)
            return null;
        return node.toString();
    }
}
