// Stand-in for IBM's LPEX com.ibm.lpex.core.LpexCommonParser, written from this plug-in's callers:
// a parser created for a view becomes that view's parser().
package com.ibm.lpex.core;

public abstract class LpexCommonParser implements LpexParser {
	public LpexCommonParser(LpexView view) {
		view.parser = this;
	}

	public String getLshToken() {
		return null;
	}

	public abstract String getLanguage();
}
