/*
 * Checks that CVDA and condition name lookups ignore case, reject null and keep the two lists
 * apart: WRBRK is only a condition, and ACTIVE only a CVDA.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** CICS CVDA and condition names. */
public class CicsParserMacrosTest {

	@Test
	public void namesAreCheckedCaseInsensitively() {
		assertTrue(CicsParserMacros.isValidCVDA("active"));
		assertTrue(CicsParserMacros.isValidCVDA("UTC"));
		assertFalse(CicsParserMacros.isValidCVDA("WRBRK"));
		// Null input gives false instead of throwing.
		assertFalse(CicsParserMacros.isValidCVDA(null));
		assertTrue(CicsParserMacros.isValidCondition("wrbrk"));
		assertTrue(CicsParserMacros.isValidCondition("ACTIVITYBUSY"));
		assertFalse(CicsParserMacros.isValidCondition("ACTIVE"));
		assertFalse(CicsParserMacros.isValidCondition(null));
	}
}
