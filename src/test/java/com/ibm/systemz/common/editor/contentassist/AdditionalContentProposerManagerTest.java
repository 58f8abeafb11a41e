/*
 * Checks that AdditionalContentProposerManager collects proposals from providers that match the
 * context's host language, embedded language and defined environments, in a fixed order, and adds
 * them to the caller's set. The expected lists are the proposed or display strings of test
 * providers such as SampleProposalProvider, each of which proposes one word.
 */
package com.ibm.systemz.common.editor.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.jupiter.api.Test;

import com.ibm.ftt.common.language.manager.contentassist.PossibleProposal;
import com.ibm.systemz.common.editor.CommonEditor.HostLanguage;

/** Proposals of AdditionalProposalProvider extensions merged into the caller's set. */
public class AdditionalContentProposerManagerTest {

	@Test
	public void mergesMatchingProvidersInPriorityOrderAndLogsOneThatCannotBeCreated() {
		AdditionalProposalContext context = context(HostLanguage.COBOL, "SQL");
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		// Captures platform log entries during the merge; the listener is removed in finally so it
		// does not outlive the test.
		Platform.addLogListener(listener);
		try {
			assertEquals(List.of("b", "f", "a"), merge(context));
		} finally {
			Platform.removeLogListener(listener);
		}
		// A provider whose class cannot be created is logged as an error naming that class, while
		// the other providers still contribute.
		assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.ERROR
				&& status.getMessage().contains("NoSuchProposalProvider")), logged.toString());
		Set<ICompletionProposal> completions = new LinkedHashSet<>();
		AdditionalContentProposerManager.configSet = null; // not read yet, as before the first hasProviders()
		// Completion proposals are expected in the same order as the possible proposals above.
		new AdditionalContentProposerManager().mergeCompletionProposals(completions, context);
		List<String> names = new ArrayList<>();
		completions.forEach(proposal -> names.add(proposal.getDisplayString()));
		assertEquals(List.of("b", "f", "a"), names);
	}

	@Test
	public void definedEnvironmentsAndHostLanguageFilter() {
		AdditionalProposalContext context = context(HostLanguage.COBOL, "SQL");
		context.setDefined("CICS");
		context.setDefined("DLI");
		// Defining CICS and DLI adds d between b and f.
		assertEquals(List.of("b", "d", "f", "a"), merge(context));
		// A PLI host with embedded CICS yields d and c in place of b.
		assertEquals(List.of("d", "c", "f", "a"), merge(context(HostLanguage.PLI, "CICS")));
	}

	private static AdditionalProposalContext context(HostLanguage host, String embedded) {
		AdditionalProposalContext context = new AdditionalProposalContext();
		context.setHostLanguage(host);
		context.setEmbeddedLanguage(embedded);
		context.setFilterWord("");
		return context;
	}

	private static List<String> merge(AdditionalProposalContext context) {
		assertTrue(AdditionalContentProposerManager.hasProviders());
		// LinkedHashSet keeps insertion order, so the returned list reflects the order in which
		// the manager added proposals.
		Set<PossibleProposal> proposals = new LinkedHashSet<>();
		new AdditionalContentProposerManager().mergePossibleProposals(proposals, context);
		List<String> names = new ArrayList<>();
		proposals.forEach(proposal -> names.add(proposal.getProposedString()));
		return names;
	}
}
