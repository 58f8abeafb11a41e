/*
 * Empty handler type that the mark-occurrences lookup test expects to get back.
 */
package com.ibm.systemz.common.editor.embedded;

public class SampleMarkOccurrencesHandler implements IMarkOccurrencesHandler {
}
