package com.ibm.systemz.common.editor.embedded;

/**
 * Content assist of an embedded language.
 */
public interface IEmbeddedLanguageContentAssist {
}
