/*
 * Static helpers for parse-tree and content-assist code. One collects the comment tokens that
 * directly precede an AST node, taken from the adjunct tokens before its first token. The other
 * merges built-in completion proposals with extension proposals into one array, sorted by display
 * string while ignoring case.
 */
package com.ibm.systemz.common.editor.util;

import com.ibm.lpex.alef.contentassist.CompletionProposal;
import com.ibm.lpex.alef.contentassist.ContextInformation;
import com.ibm.lpex.alef.contentassist.ICompletionProposal;
import com.ibm.systemz.common.editor.extensionpoints.contentassist.SimpleCompletionProposal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lpg.runtime.IAst;
import lpg.runtime.IToken;

public class LanguageMetadataUtil {

	/**
	 * Scans the preceding adjuncts left to right. The candidate block restarts at any token that
	 * is neither a comment nor ignorable, at a first comment on the same line as the previous
	 * token, and at a blank line between comments. firstAdjunct marks where the block starts, and
	 * lastComment tracks the latest comment. Comments from firstAdjunct on are returned only if
	 * the last one ends on the element's line or the line above; otherwise the array is empty.
	 */
	public static IToken[] findLeadingCommentAdjucnts(IAst element,
			Set<Integer> commentKinds, Set<Integer> ignorableAdjunctKinds) {
		Vector<IToken> retval = new Vector<IToken>();
		IToken[] precedingAdjuncts = element.getLeftIToken()
				.getPrecedingAdjuncts();
		if (precedingAdjuncts != null) {
			int firstAdjunct = 0;
			int lastComment = 0;
			for (int i = 0; i < precedingAdjuncts.length; i++) {
				if (!commentKinds.contains(precedingAdjuncts[i].getKind())
						&& !ignorableAdjunctKinds.contains(precedingAdjuncts[i]
								.getKind())) {
					// restart for when you hit a non comment and non ws token
					firstAdjunct = i + 1;
					lastComment = i + 1;
				}
				if (commentKinds.contains(precedingAdjuncts[i].getKind())) {
					// The adjunct's token index picks its preceding token from the parse stream; a
					// preceding token of kind 0 does not trigger the same-line restart.
					IToken prevToken = (IToken) precedingAdjuncts[i].getIPrsStream()
							.getTokens().get(precedingAdjuncts[i].getTokenIndex());
					if (i == 0
							&& prevToken.getLine() == precedingAdjuncts[i]
									.getLine() // preceded by a token on the same line
							&& prevToken.getKind() != 0) {
						// restart for comment
						firstAdjunct = i + 1;
						lastComment = i + 1;
					} else if (precedingAdjuncts[lastComment].getEndLine() < precedingAdjuncts[i]
							.getLine() - 1) { // restart for empty line
						firstAdjunct = i;
					}
					lastComment = i;
				}
			}
			if (firstAdjunct < precedingAdjuncts.length
					&& lastComment < precedingAdjuncts.length // there is a comment after the last restart
					&& precedingAdjuncts[lastComment].getEndLine() >= element
							.getLeftIToken().getLine() - 1) // the last comment is in the line above this
															// element or the line this element is on
			{
				for (int x = firstAdjunct; x < precedingAdjuncts.length; x++) {
					IToken adjunct = precedingAdjuncts[x];
					if (commentKinds.contains(adjunct.getKind())) {
						retval.add(adjunct);
					}
				}
			}
		}
		return retval.toArray(new IToken[0]);
	}

	/**
	 * Each extension proposal becomes an LPEX CompletionProposal. Its offset is the replacement
	 * offset minus documentOffset, its length is the reverse difference, and its cursor position
	 * is the end of the replacement string. For example, a replacement offset of 95 at
	 * documentOffset 100 gives offset -5 and length 5, which covers the five typed characters.
	 */
	public static ICompletionProposal[] mergeSimpleCompletionProposals(
			ICompletionProposal[] internalResults,
			List<SimpleCompletionProposal> extensionResults, int documentOffset) {
		ICompletionProposal[] retval = null;

		// Null Pointer Checks
		if (internalResults == null && extensionResults == null) {
			// When internal results are null, an empty extension list also produces an empty
			// array, through the next branch.
			return new ICompletionProposal[0];
		}
		if (internalResults == null) {
			retval = new ICompletionProposal[extensionResults.size()];
			for (int i = 0; i < extensionResults.size(); i++) {
				SimpleCompletionProposal scp = extensionResults.get(i);
				ContextInformation ci = null;
				if (scp.getContextInformation() != null) {
					// Context information is copied into an LPEX ContextInformation only when the
					// extension provides it.
					ci = new ContextInformation(scp.getContextInformation().getImage(), scp.getContextInformation().getContextDisplayString(), scp.getContextInformation().getInformationDisplayString());
				}
				retval[i] = new CompletionProposal(scp.getReplacementString(),scp.getReplacementOffset() - documentOffset, documentOffset - scp.getReplacementOffset(),scp.getReplacementString().length(), scp.getImage(), scp.getDisplayString(), ci, scp.getAdditionalProposalInfo());
			}
		} else if (extensionResults != null && !extensionResults.isEmpty()) {
			retval = new ICompletionProposal[internalResults.length + extensionResults.size()];
			System.arraycopy(internalResults, 0, retval, 0,internalResults.length);
			for (int i = 0; i < extensionResults.size(); i++) {
				SimpleCompletionProposal scp = extensionResults.get(i);
				ContextInformation ci = null;
				if (scp.getContextInformation() != null) {
					ci = new ContextInformation(scp.getContextInformation().getImage(), scp.getContextInformation().getContextDisplayString(), scp.getContextInformation().getInformationDisplayString());
				}
				retval[internalResults.length + i] = new CompletionProposal(scp.getReplacementString(), scp.getReplacementOffset()- documentOffset, documentOffset- scp.getReplacementOffset(), scp.getReplacementString().length(), scp.getImage(), scp.getDisplayString(), ci, scp.getAdditionalProposalInfo());
			}
		} else {
			// With no extension results the caller's own array is returned, and the sort below
			// reorders it in place.
			retval = internalResults;
		}

		// Arrays.sort on objects is stable, so entries whose names are equal when case is ignored
		// keep their input order, with internal results before extension results.
		Arrays.sort(retval, new Comparator<ICompletionProposal>() {
			@Override
			public int compare(ICompletionProposal proposal1, ICompletionProposal proposal2) {
				return proposal1.getDisplayString().compareToIgnoreCase(
						proposal2.getDisplayString());
			}
		});

		return retval;
	}
}
