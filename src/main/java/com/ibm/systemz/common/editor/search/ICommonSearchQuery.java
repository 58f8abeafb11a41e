package com.ibm.systemz.common.editor.search;

import org.eclipse.search.ui.ISearchQuery;

public interface ICommonSearchQuery extends ISearchQuery {
	public final String SEARCH_OCCURRENCES_CMD="com.ibm.systemz.common.editor.search.occurrences.cmd";

	/**
	 * Returns the text to be displayed for the result element at the 
	 * given index
	 * @param i
	 * @return String
	 */
	public String getResultLabel(int i);
}
