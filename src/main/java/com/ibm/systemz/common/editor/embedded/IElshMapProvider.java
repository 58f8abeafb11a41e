package com.ibm.systemz.common.editor.embedded;

import java.util.List;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;

/**
 * Extensions of this interface provide the capability of
 * generating the correct ELSH map for a given point
 * in a given file.
 */
public interface IElshMapProvider {
	public static final String COPY_RIGHT = "  Licensed Materials - Property of Example Corp, 5724-T07, Copyright Example Corp. 2001, 2005 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Implementations are expected to return what the setter last stored.
	 */
	public String getEmbeddedLanguage();
	public void setEmbeddedLanguage(String lang);

	/**
	 * getElshPage
	 *
	 * Return the ELSH page appropriate for the embedded command
	 * and the current token.
	 *
	 * @param nestedCommand tokens of the embedded command
	 * @param curToken token at the current location
	 * @return String ELSH page
	 */
	public String getElshPage(List<IToken> nestedCommand, IToken curToken);

	/**
	 * isElshAvailable
	 *
	 * Return true if the ELSH can be provided for the file.
	 *
	 * @param file the file
	 * @return boolean 
	 */
	public boolean isElshAvailable(IFile file);
	
	/**
	 * These setters and getters come in pairs. Each getter returns the value its setter stored.
	 */
	public void setMapPluginId(String id);

	public String getMapPluginId();

	public void setDocPluginId(String id);

	public String getDocPluginId();

	public void setMapPropertiesId(String id);

	public String getMapPropertiesId();

	public void setPlatform(String platform);

	public String getPlatform();

	/**
	 * The sort value arrives as text but is read back as an int, so the implementation does the
	 * conversion. How it handles unparsable text is up to the implementation.
	 */
	public void setSort(String sortString);

	public int getSort();

}
