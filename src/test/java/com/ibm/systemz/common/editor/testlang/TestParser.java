/*
 * Builds a TestAst tree straight from the token stream by recursive descent, not from an LPG
 * table. parser walks statements from index 1 up to the last token, and items fills a statement or
 * a group. The two share the cursor i, so each call resumes where the other stopped. last is fixed
 * once per parse as the stream's final index and bounds every loop.
 */
package com.ibm.systemz.common.editor.testlang;

import lpg.runtime.IAst;
import lpg.runtime.ILexStream;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.Monitor;
import lpg.runtime.ParseErrorCodes;

import org.eclipse.jface.text.IRegion;

import com.ibm.systemz.common.editor.parse.ISectionedParser;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

/**
 * Statement ::= item* '.'; item ::= word | string | '(' item* ')'. Reads the global (sectioned) token
 * indexes, so included tokens are parsed in place. Errors: a stray ')' (DELETION_CODE), a statement
 * without '.' at the end of input (EOF_CODE), reported through the stream (so a copybook's error
 * goes to its SubSectionMessageHandler). Always returns the whole Program.
 */
public class TestParser implements ISectionedParser, TestParsersym {
	private TestPrsStream prsStream;
	private int i, last;

	public int numTokenKinds() {
		return numTokenKinds;
	}

	public String[] orderedTerminalSymbols() {
		return orderedTerminalSymbols;
	}

	public IPrsStream getIPrsStream() {
		return prsStream;
	}

	public void reset(ILexStream lexStream) {
		prsStream = new TestPrsStream(((TestLexStream) lexStream).getLexer());
	}

	public Object parser(Monitor monitor, int error_repair_count) {
		last = prsStream.getSize() - 1;
		// With a single token, the program node takes token 0 rather than an index out of range.
		TestAst program = new TestAst(TestAst.PROGRAM, token(Math.min(1, last)));
		for (i = 1; i < last;) {
			int first = i;
			TestAst statement = new TestAst(TestAst.STATEMENT, token(i));
			items(statement, false);
			// items stops on a '.' or at last. A '.' becomes the statement's right token, while
			// reaching last reports the missing '.' over the statement's tokens; for example,
			// first 3 and i 5 cover tokens 3 and 4.
			if (i < last) {
				statement.right = token(i++);
			} else {
				prsStream.reportError(ParseErrorCodes.EOF_CODE, first, i - 1, "."); //$NON-NLS-1$
			}
			program.add(statement);
		}
		return program;
	}

	private void items(TestAst node, boolean inGroup) {
		// A '.' ends every open group as well as the statement, since this check applies at each
		// depth.
		while (i < last && prsStream.getKind(i) != TK_DOT) {
			int kind = prsStream.getKind(i);
			if (kind == TK_RPAREN && inGroup) {
				// Leaves the ')' at i for the caller to take as the group's right token.
				return;
			} else if (kind == TK_RPAREN) {
				prsStream.reportError(ParseErrorCodes.DELETION_CODE, i, i, (String) null);
				i++;
			} else if (kind == TK_LPAREN) {
				TestAst group = new TestAst(TestAst.GROUP, token(i++));
				items(group, true);
				// A group cut off by a '.' or by the end of input keeps no right token.
				if (i < last && prsStream.getKind(i) == TK_RPAREN) {
					group.right = token(i++);
				}
				node.add(group);
			} else {
				// Identifiers, strings and keywords all become WORD nodes.
				node.add(new TestAst(TestAst.WORD, token(i++)));
			}
		}
	}

	private IToken token(int index) {
		return prsStream.getTokenAt(index);
	}

	public void putSubParserOpt(String parser, String option, boolean value) {
	}

	public IAst getAffectedAst(IAst ast, SectionedPrsStream<?> stream, IRegion tokenRange) {
		return ast;
	}

	public boolean canHande(IAst node) {
		return node.getParent() == null;
	}

	public Object reparse(IAst node, SectionedPrsStream<?> stream, IRegion tokenRange, Monitor monitor, boolean errorTolerant) {
		// Ignores the node and the range and parses the whole stream again from index 1.
		return parser(monitor, 0);
	}

	public IAst createErrorAst(IAst node, SectionedPrsStream<?> stream, IRegion tokenRange) {
		return node;
	}

	public void resolve(IAst ast) {
	}
}
