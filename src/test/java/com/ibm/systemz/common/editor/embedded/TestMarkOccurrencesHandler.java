package com.ibm.systemz.common.editor.embedded;

public class TestMarkOccurrencesHandler implements IMarkOccurrencesHandler {
}
