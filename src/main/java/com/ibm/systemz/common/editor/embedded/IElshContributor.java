package com.ibm.systemz.common.editor.embedded;

import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.BaseParseController;

import org.eclipse.core.resources.IFile;

/**
 * Extensions of this interface provide the capability of
 * returning the correct ELSH page for a given point
 * in a given file.
 */
public interface IElshContributor {
	/**
	 * Constants in an interface are inherited by every implementing class.
	 */
	public static final String COPY_RIGHT = "  Licensed Materials - Property of Example Corp, 5724-T07, Copyright Example Corp. 2001, 2005 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Get the lexer and parser identifier that this plugin works with.
	 * This is the preparser identifier.
	 */
	public String getParserLanguage();
	
	/**
	 * Set the lexer and parser identifier that this plugin works with.
	 * This is the preparser Id.
	 * @param id
	 */
	public void setParserLanguage(String id);

	/**
	 * getElshPage
	 *
	 * Return the ELSH page appropriate for the given location
	 * and language.
	 *
	 * @param platform the platform
	 * @return String ELSH page
	 */
	public String getElshPage(LpexView view, String platform);
	/**
	 * Same lookup as the LpexView form, but located by a parse controller and a character offset.
	 */
	public String getElshPage(BaseParseController parseController, int offset, String platform);

	/**
	 * isElshAvailable
	 *
	 * Return true if the ELSH can be provided on the file and language.
	 *
	 * @param file the file
	 * @param platform the platform
	 * @return boolean true if ELSH can be provided
	 */
	public boolean isElshAvailable(IFile file, String platform);
}
