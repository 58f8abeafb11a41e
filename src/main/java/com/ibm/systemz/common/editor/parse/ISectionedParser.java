package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IAst;
import lpg.runtime.Monitor;

import org.eclipse.jface.text.IRegion;

/**
 * A parser able to reparse the part of an AST touched by an incremental lex.
 */
public interface ISectionedParser extends IParser {

	public void putSubParserOpt(String parser, String option, boolean value);

	/**
	 * @return the node of <code>ast</code> covering the given token range
	 */
	public IAst getAffectedAst(IAst ast, SectionedPrsStream<?> prsStream, IRegion tokenRange);

	/**
	 * @return whether {@link #reparse} can reparse the given node
	 */
	public boolean canHande(IAst node);

	public Object reparse(IAst node, SectionedPrsStream<?> prsStream, IRegion tokenRange, Monitor monitor, boolean errorTolerant);

	public IAst createErrorAst(IAst node, SectionedPrsStream<?> prsStream, IRegion tokenRange);

	/**
	 * Resolves the symbol table of the given AST.
	 */
	public void resolve(IAst ast);
}
