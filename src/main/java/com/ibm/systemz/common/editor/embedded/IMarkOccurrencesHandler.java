package com.ibm.systemz.common.editor.embedded;

/**
 * Mark-occurrences handler contributed through the EmbeddedMarkOccurrencesHandler extension point.
 */
public interface IMarkOccurrencesHandler {
}
