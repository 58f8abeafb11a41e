package com.ibm.systemz.common.editor.embedded;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/** Utilities of an embedded language: its keyword kind is the extension's data, 9 is a comment. */
public class SampleEmbeddedUtilities implements IEmbeddedLanguageParserUtilities, IExecutableExtension {

	public static final int COMMENT = 9;
	private int keyword;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// The data must be a decimal integer, or creating the extension throws
		// NumberFormatException.
		keyword = Integer.parseInt((String) data);
	}

	@Override
	public boolean isKeywordType(int kind) {
		return kind == keyword;
	}

	@Override
	public boolean isComment(int kind) {
		return kind == COMMENT;
	}
}
