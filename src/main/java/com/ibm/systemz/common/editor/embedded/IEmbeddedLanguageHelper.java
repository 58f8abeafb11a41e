package com.ibm.systemz.common.editor.embedded;

/**
 * The information an embedded language parser gets from its host.
 * @see EmbeddedLanguageHelper
 */
public interface IEmbeddedLanguageHelper {
}
