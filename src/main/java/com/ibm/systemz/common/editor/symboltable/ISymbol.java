package com.ibm.systemz.common.editor.symboltable;

/**
 * A symbol of an {@link ISymbolTable}.
 */
public interface ISymbol {
}
