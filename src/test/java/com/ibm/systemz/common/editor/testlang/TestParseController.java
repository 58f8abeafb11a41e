package com.ibm.systemz.common.editor.testlang;

import java.util.Map;

import lpg.runtime.Monitor;

import com.ibm.systemz.common.editor.parse.IParser;
import com.ibm.systemz.common.editor.parse.ISourcePositionLocator;
import com.ibm.systemz.common.editor.parse.SectionedParseController;

/**
 * Parse controller of the test language (a language plug-in's part, for tests). Use:
 * <pre>
 * TestParseController pc = new TestParseController(members); // copybook name -> text; null: NAME.cpy in the project
 * pc.initialize(file.getFullPath(), file.getProject(), messageHandler); // path may be null
 * TestAst program = (TestAst) pc.parse(text, new NullProgressMonitor());
 * </pre>
 * Source: statements of words/'strings'/( groups ) ended by '.', '*' comments to end of line, ','
 * adjuncts, <code>COPY name.</code> includes, keywords EXEC END-EXEC CICS (kinds in {@link TestParsersym}).
 * Lexer alone: <code>lexer = new TestLexer(new TestIncludeHandler(members)); lexer.reset(chars, path);
 * prs = new TestPrsStream(lexer); lexer.lexer(new PMMonitor(null), prs);</code>
 */
public class TestParseController extends SectionedParseController<TestLexer> {
	/**
	 * Every lexer this controller creates resolves COPY includes through this same map.
	 */
	private final Map<String, String> members;

	public TestParseController(Map<String, String> members) {
		this.members = members;
	}

	protected TestLexer createNewLexer() {
		return new TestLexer(new TestIncludeHandler(members));
	}

	/**
	 * The lexer argument is not used: TestParser builds its token stream in reset from the lex
	 * stream it is given.
	 */
	protected IParser createNewParser(TestLexer lexer) {
		return new TestParser();
	}

	/**
	 * Source is never treated as incomplete here.
	 */
	protected boolean isIncompleteSource() {
		return false;
	}

	protected Object doParseIncompleteSource(Monitor monitor, int lpgMonitoredRuleSpecialArrayValue) {
		return null;
	}

	/**
	 * Each call returns a new locator.
	 */
	public ISourcePositionLocator getSourcePositionLocator() {
		return new TestAstNodeLocator();
	}
}
