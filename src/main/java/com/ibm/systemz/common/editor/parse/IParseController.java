/*
 * Gives access to the locator that maps source offsets to AST nodes.
 */
package com.ibm.systemz.common.editor.parse;

public interface IParseController {

	public ISourcePositionLocator getSourcePositionLocator();
}
