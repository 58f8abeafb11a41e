/*
 * Abstract base for a parse controller that stores the project, file path and message handler
 * given to initialize, plus a parser and lexer that subclasses assign. It keeps two AST
 * references, the current one and a cached one, which clearAst resets together. A keyword table is
 * built lazily from the lexer's keyword kinds mapped into the parser's token kinds, and isKeyword
 * reads that table. Token iteration over a text region wraps the parser's stream.
 */
package com.ibm.systemz.common.editor.parse;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IRegion;

public abstract class BaseParseController
  implements IParseController
{
  private char[][] fKeywords;
  /**
   * Indexed by parser token kind; true where a lexer keyword kind maps to that index.
   */
  private boolean[] fIsKeyword;
  protected IParser fParser = null;
  protected ILexer fLexer = null;
  protected IProject fProject = null;
  protected IPath fFilePath = null;

  protected MessageHandler handler = null;

  protected Object fCurrentAst = null;
  protected Object cachedAst = null;

  public void initialize(IPath filePath, IProject project, MessageHandler handler)
  {
    this.fProject = project;
    this.fFilePath = filePath;
    this.handler = handler;
  }

  public IProject getProject()
  {
    return this.fProject;
  }

  public IPath getPath()
  {
    return this.fFilePath;
  }

  public MessageHandler getHandler()
  {
    return this.handler;
  }

  public Object getCurrentAst()
  {
    return this.fCurrentAst;
  }

  public Object getAst()
  {
    return this.cachedAst;
  }

  public void clearAst() {
    this.cachedAst = null;
    this.fCurrentAst = null;
  }

  public IParser getParser()
  {
    return this.fParser;
  }

  public ILexer getLexer() {
    return this.fLexer;
  }

  public boolean isKeyword(int kind)
  {
    // The numTokenKinds check avoids reading past the table, but cacheKeywordsOnce must already
    // have run or fIsKeyword is null.
    if ((kind < getParser().numTokenKinds()) && (this.fIsKeyword[kind])) {
      return true;
    }
    return false;
  }

  public ISourcePositionLocator getNodeLocator()
  {
    return getSourcePositionLocator();
  }

  protected void cacheKeywordsOnce()
  {
    // Both arrays are set before the loop, so a failure inside it still counts as cached and no
    // retry happens.
    if (this.fKeywords == null)
      try
      {
        IParser parser = getParser();

        String[] tokenKindNames = parser.orderedTerminalSymbols();
        this.fIsKeyword = new boolean[tokenKindNames.length];
        this.fKeywords = new char[tokenKindNames.length][];

        int[] keywordKinds = getLexer().getKeywordKinds();

        // Index 0 of keywordKinds is skipped.
        for (int i = 1; i < keywordKinds.length; i++) {
          // mapKind translates the lexer's kind into the parser's token-kind index.
          int index = parser.getIPrsStream().mapKind(keywordKinds[i]);
          this.fIsKeyword[index] = true;
          this.fKeywords[index] = parser.orderedTerminalSymbols()[index].toCharArray();
        }
      }
      catch (NullPointerException e)
      {
        System.err.println("SimpleLPGParseController.cacheKeywordsOnce():  NullPointerException; trapped and discarded");
      }
  }

  public Iterator getTokenIterator(IRegion region)
  {
    return new CustomTokenIterator(region.getOffset(), region.getLength(), this.fParser.getIPrsStream());
  }
}
