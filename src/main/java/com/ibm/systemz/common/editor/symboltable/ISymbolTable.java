package com.ibm.systemz.common.editor.symboltable;

import java.util.Stack;

import lpg.runtime.IAst;
import lpg.runtime.IToken;

public interface ISymbolTable {
    
    /**
     * add an implicit symbol to the symbol table
     * 
     * @param symbolNode
     *            the Abstract Syntax Tree node of variable
     * @param nameToken
     *            the token at the declaration point
     * @param variableName
     *            the name of the variable
     * @param deleteStatus
     *            indicate whether the symbol might be deleted
     * @param aParentSymbol
     *            the parent symbol
     * 
     * @return the newly added implicit symbol
     */
    ISymbol createImplicitSymbol(Object symbolNode, IToken nameToken, String variableName, boolean deleteStatus, ISymbol aParentSymbol);
    
    /**
     * Add a symbol into symbol table
     * 
     * @param symbol
     *            symbol to be added
     * @param checkDup
     *            true if need to check for duplication
     * @return true if successful, false if unsuccessful
     */
    public boolean addSymbol(ISymbol symbol, boolean checkDup);
    
    /**
     * Sets the topLevelDeclaration to the parameter
     * 
     * @param matchingNode
     */
    public void setTopLevelDeclaration(IAst matchingNode);
    
    public void setDeclarations(Stack<IAst> foundDeclarations, IAst node);
}
