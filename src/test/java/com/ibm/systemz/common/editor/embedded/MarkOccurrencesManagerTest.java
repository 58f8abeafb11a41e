/*
 * Checks the handler lookup by id. "sqlMarker" gives a SampleMarkOccurrencesHandler in any letter
 * case, and other ids give null.
 */
package com.ibm.systemz.common.editor.embedded;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Mark-occurrences handler lookup. */
public class MarkOccurrencesManagerTest {

	@Test
	public void handlerOfTheContributedIdInAnyCase() {
		assertInstanceOf(SampleMarkOccurrencesHandler.class, MarkOccurrencesManager.getHandler("sqlMarker"));
		assertInstanceOf(SampleMarkOccurrencesHandler.class, MarkOccurrencesManager.getHandler("SQLMARKER"));
		// An id with no matching handler gives null rather than an exception.
		assertNull(MarkOccurrencesManager.getHandler("unknown"));
		assertNull(MarkOccurrencesManager.getHandler("notAHandler"));
	}
}
