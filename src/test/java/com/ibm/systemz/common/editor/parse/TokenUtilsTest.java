/*
 * Checks that TokenUtils maps a host-document token onto a sub-parser stream, which it reaches
 * through an AST's left token, by subtracting a host offset. It then answers from the kind of the
 * token or adjunct found there.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import lpg.runtime.IAst;
import lpg.runtime.IToken;
import lpg.runtime.LexStream;
import lpg.runtime.PrsStream;
import lpg.runtime.Token;

/** Keyword and comment tests answered by the utilities of the CICS, SQL and DLI extensions. */
public class TokenUtilsTest {

	@Test
	public void answersFromTheEmbeddedLanguageUtilities() {
		// sub-parser stream of " SELECT A --c B" at host offset 100; kinds: 2 SQL, 1 CICS, 3 DLI keyword, 9 comment
		PrsStream stream = new PrsStream(new LexStream(" SELECT A --c B".toCharArray(), "sub"));
		// Index 0 of the stream is this token, and the assertion with Token(100, 100) expects it
		// never to count as a keyword.
		stream.makeToken(0, 0, 2);
		stream.makeToken(1, 6, 2);
		stream.makeToken(8, 8, 1);
		stream.makeAdjunct(10, 12, 9);
		stream.makeToken(14, 14, 3);
		// Proxy AST that answers only getLeftIToken, with the SELECT token; every other method
		// returns null.
		IAst ast = (IAst) Proxy.newProxyInstance(IAst.class.getClassLoader(), new Class<?>[] { IAst.class },
				(proxy, method, args) -> "getLeftIToken".equals(method.getName()) ? stream.getTokenAt(1) : null);
		IToken select = new Token(101, 106, 0);
		IToken a = new Token(108, 108, 0);
		IToken b = new Token(114, 114, 0);
		// 101..106 minus 100 gives 1..6, the SELECT token of kind 2.
		assertTrue(TokenUtils.isSqlKeyword(ast, select, 100));
		assertFalse(TokenUtils.isCicsKeyword(ast, select, 100));
		// Offset 99 shifts the range to 2..7, which matches no token.
		assertFalse(TokenUtils.isSqlKeyword(ast, select, 99));
		assertFalse(TokenUtils.isSqlKeyword(ast, new Token(100, 100, 0), 100));
		assertTrue(TokenUtils.isCicsKeyword(ast, a, 100));
		assertFalse(TokenUtils.isSqlKeyword(ast, a, 100));
		assertTrue(TokenUtils.isDliKeyword(ast, b, 100));
		assertFalse(TokenUtils.isDliKeyword(ast, a, 100));
		// 111..112 maps to 11..12, inside the comment adjunct 10..12; 112..114 maps to 12..14,
		// which runs past it.
		assertTrue(TokenUtils.isSqlComment(ast, new Token(111, 112, 0), 100));
		assertFalse(TokenUtils.isSqlComment(ast, new Token(112, 114, 0), 100));
		assertFalse(TokenUtils.isSqlComment(ast, a, 100));
	}
}
