package com.ibm.systemz.common.editor.parse;

/**
 * Marks an object that holds a parse controller.
 */
public interface IParseControllerProvider {
}
