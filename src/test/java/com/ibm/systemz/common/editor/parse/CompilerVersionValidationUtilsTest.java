/*
 * Checks lookup of compiler-version validators by extension id and how a validator reports. A
 * proxy message handler records each message's first info string and its annotation type. Two
 * validate calls with different severity pairs show which keyword is reported at which severity.
 * The id listing and repeated lookups check ordering and reuse of the contributed validators.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.parse.ICompilerVersionValidator.SEVERITY;
import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

/** Validators of CompilerVersionValidator extensions (test fragment). */
public class CompilerVersionValidationUtilsTest {

	private static final String COBOL = "com.ibm.systemz.common.editor.testValidatorCobol";
	private static final String PLI = "com.ibm.systemz.common.editor.testValidatorPli";

	@Test
	public void validatorsByIdReportWithTheSeveritiesAnnotationTypes() throws Exception {
		ICompilerVersionValidator validator = CompilerVersionValidationUtils.getCompilerVersionValidator(COBOL);
		assertEquals(TestCompilerVersionValidator.class, validator.getClass());
		List<String> reported = new ArrayList<>();
		IMessageHandlerExtension handler = (IMessageHandlerExtension) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IMessageHandlerExtension.class }, (proxy, method, args) -> {
					// args[4] and args[5] are the call's info array and annotation type; every
					// call made on the proxy is recorded this way.
					reported.add(((String[]) args[4])[0] + " " + args[5]);
					return null;
				});
		// Severities 0 and 1 give error for EXAMINE and warning for TRANSFORM.
		validator.validate("EXAMINE A TRANSFORM B", handler, SEVERITY.severityOf(0), SEVERITY.severityOf(1));
		// With severities 1 and 2, EXAMINE becomes a warning and TRANSFORM is not reported at all.
		validator.validate("EXAMINE A TRANSFORM B", handler, SEVERITY.severityOf(1), SEVERITY.severityOf(2));
		assertEquals(List.of("EXAMINE org.eclipse.ui.workbench.texteditor.error",
				"TRANSFORM org.eclipse.ui.workbench.texteditor.warning",
				"EXAMINE org.eclipse.ui.workbench.texteditor.warning"), reported);
		// Severity 3 is out of range and gives null.
		assertNull(SEVERITY.severityOf(3));
		// IGNORE has no annotation type.
		assertNull(SEVERITY.IGNORE.getAnnotationID());
	}

	@Test
	public void onlyIdentifiedValidatorElementsAreListedInIdOrder() throws Exception {
		// Ids come back sorted, and the element that is not a validator is not listed.
		assertArrayEquals(new String[] { COBOL, PLI }, CompilerVersionValidationUtils.getAllCompilerVersionValidatorIds());
		// A repeated lookup returns the same instance.
		assertSame(CompilerVersionValidationUtils.getCompilerVersionValidator(PLI),
				CompilerVersionValidationUtils.getCompilerVersionValidator(PLI));
		// An id whose element is not a validator gives null.
		assertNull(CompilerVersionValidationUtils.getCompilerVersionValidator("com.ibm.systemz.common.editor.testNotAValidator"));
	}
}
