/*
 * Looks up the first occurrence of EXAMINE and of TRANSFORM in the element's text and reports each
 * through the given handler, with the error and the warning severity respectively; a severity of
 * IGNORE suppresses that report.
 */
package com.ibm.systemz.common.editor.parse;

import java.util.EnumSet;
import java.util.Set;

import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

/** A language plug-in's validator: "EXAMINE" is deprecated (error), "TRANSFORM" too (warning). */
public class TestCompilerVersionValidator implements ICompilerVersionValidator {

	@Override
	public String getName() {
		return "Test validator";
	}

	@Override
	public LANGUAGE getLanguage() {
		return LANGUAGE.COBOL;
	}

	@Override
	public Set<FEATURE> getFeatures() {
		return EnumSet.of(FEATURE.DEPRECATED);
	}

	@Override
	public void validate(Object element, IMessageHandlerExtension messageHandler, SEVERITY errorSeverity,
			SEVERITY warningSeverity) {
		String text = element.toString();
		report(text, "EXAMINE", messageHandler, errorSeverity);
		report(text, "TRANSFORM", messageHandler, warningSeverity);
	}

	private void report(String text, String word, IMessageHandlerExtension messageHandler, SEVERITY severity) {
		int offset = text.indexOf(word);
		if (offset >= 0 && severity != SEVERITY.IGNORE) {
			int[] location = { offset, offset + word.length() - 1, 1, offset + 1, 1, offset + word.length() };
			messageHandler.handleMessage(0, location, location, "", new String[] { word },
					severity.getAnnotationID());
		}
	}
}
