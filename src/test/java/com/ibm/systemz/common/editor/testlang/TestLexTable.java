/*
 * Encodes a small grammar as a ParseTable for LPG's lexer runtime, which uses it to group
 * character kinds into tokens. tAction gives the action for a state and a character kind. A value
 * above E is E plus a rule to shift and reduce at once, a value from 1 to 4 reduces a finished
 * token by that rule, and E itself is an error. ntAction then sends a reduced nonterminal to the
 * state named after it. lhs and rhs give each rule's left side and length, and the remaining
 * accessors carry no table data.
 */
package com.ibm.systemz.common.editor.testlang;

import lpg.runtime.ParseTable;

/**
 * Hand-written lexer table (see LPG-LEXER-TABLE.md). Character kinds are below; rules:
 * 1 Token ::= Ident, 2 White, 3 Comment, 4 String, 5 '.', 6 '(', 7 ')', 8 ',';
 * 9 Ident ::= Letter, 10 Ident Letter; 11 White ::= Blank, 12 Newline, 13 White Blank, 14 White Newline;
 * 15 Comment ::= '*', 16 Comment Char; 17 Open ::= Quote, 18 Open Char; 19 String ::= Open Quote.
 */
public class TestLexTable implements ParseTable {
	/**
	 * Character kinds, the terminals the table is indexed by; 0 is no kind, and EOF is the
	 * lookahead on which a finished token is reduced.
	 */
	public static final int LETTER = 1, BLANK = 2, NEWLINE = 3, DOT = 4, LPAREN = 5, RPAREN = 6, QUOTE = 7,
			STAR = 8, COMMA = 9, OTHER = 10, EOF = 11;
	/**
	 * States are numbered upward from START, after the 19 rules, so an action from 20 to 25 is a
	 * state and ACCEPT follows them. E, the error action, is the base for shift-reduce actions E +
	 * rule.
	 */
	static final int RULES = 19, START = 20, IDENT = 21, WHITE = 22, COMMENT = 23, OPEN = 24, STRING = 25,
			ACCEPT = 26, E = 27;
	/**
	 * Indexed by rule number, with entry 0 unused. LHS gives the nonterminal (1 Token to 6 String)
	 * and RHS the number of symbols, so rule 10, Ident ::= Ident Letter, has LHS 2 and RHS 2.
	 */
	private static final int[] LHS = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 6 };
	private static final int[] RHS = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 2, 1, 2, 1, 2, 2 };
	/**
	 * Indexed by character kind: a letter starts an Ident by rule 9, a quote opens a string by
	 * rule 17 and a star starts a comment by rule 15; OTHER, EOF and kind 0 are errors.
	 */
	private static final int[] START_ACTION = { E, E + 9, E + 11, E + 12, E + 5, E + 6, E + 7, E + 17, E + 15, E + 8, E, E };

	public int tAction(int state, int kind) {
		switch (state) {
		case START: return START_ACTION[kind];
		case IDENT: return kind == LETTER ? E + 10 : kind == EOF ? 1 : E;
		case WHITE: return kind == BLANK ? E + 13 : kind == NEWLINE ? E + 14 : kind == EOF ? 2 : E;
		// A comment takes every character up to a newline, on which it errors rather than reduces.
		case COMMENT: return kind == EOF ? 3 : kind == NEWLINE ? E : E + 16;
		// A string still open at EOF is an error; a second quote completes it by rule 19.
		case OPEN: return kind == QUOTE ? E + 19 : kind == EOF ? E : E + 18;
		default: return kind == EOF ? 4 : E; // STRING
		}
	}

	/**
	 * The goto state is START plus the nonterminal less one: Token (1) goes back to START, Ident
	 * (2) to IDENT, and so on up to String (6) at STRING.
	 */
	public int ntAction(int state, int nonterminal) { return START + nonterminal - 1; }
	public int lhs(int rule) { return LHS[rule]; }
	public int rhs(int rule) { return RHS[rule]; }
	public int getNumRules() { return RULES; }
	public int getStartState() { return START; }
	public int getAcceptAction() { return ACCEPT; }
	public int getErrorAction() { return E; }
	public int getLaStateOffset() { return E + RULES + 1; }
	public int getEoftSymbol() { return EOF; }
	public int getStartSymbol() { return 1; }
	public int lookAhead(int state, int kind) { return E; }
	public int baseCheck(int i) { return 0; }
	public int baseAction(int i) { return 0; }
	public int termCheck(int i) { return 0; }
	public int termAction(int i) { return 0; }
	public int asb(int i) { return 0; }
	public int asr(int i) { return 0; }
	public int nasb(int i) { return 0; }
	public int nasr(int i) { return 0; }
	public int terminalIndex(int i) { return 0; }
	public int nonterminalIndex(int i) { return 0; }
	public int scopePrefix(int i) { return 0; }
	public int scopeSuffix(int i) { return 0; }
	public int scopeLhs(int i) { return 0; }
	public int scopeLa(int i) { return 0; }
	public int scopeStateSet(int i) { return 0; }
	public int scopeRhs(int i) { return 0; }
	public int scopeState(int i) { return 0; }
	public int inSymb(int i) { return 0; }
	public String name(int i) { return null; }
	public int originalState(int i) { return 0; }
	public int asi(int i) { return 0; }
	public int nasi(int i) { return 0; }
	public int inSymbol(int i) { return 0; }
	public int getErrorSymbol() { return 0; }
	public int getScopeUbound() { return 0; }
	public int getScopeSize() { return 0; }
	public int getMaxNameLength() { return 0; }
	public int getNumStates() { return STRING - START + 1; }
	public int getNtOffset() { return 0; }
	public int getMaxLa() { return 1; }
	public int getNumNonterminals() { return 6; }
	/**
	 * 11 terminal kinds plus the 6 nonterminals.
	 */
	public int getNumSymbols() { return EOF + 6; }
	public int getSegmentSize() { return 0; }
	public int getEoltSymbol() { return EOF; }
	public boolean isNullable(int i) { return false; }
	public boolean isValidForParser() { return false; }
	public boolean getBacktrack() { return false; }
}
