package com.ibm.systemz.common.editor.parse;

/**
 * Told when a copy/include member has become available.
 */
public interface ICopyIncludeAvailAdapter {

	/**
	 * @return the number of include statements queued for a re-lex
	 */
	public int copyIncludeDownloadAvailable(String copyIncludeName);
}
