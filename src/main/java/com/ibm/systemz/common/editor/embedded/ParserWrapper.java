package com.ibm.systemz.common.editor.embedded;

/**
 * Holds a parser for content assist.
 */
public class ParserWrapper {
}
