package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.CommonEditor;
import com.ibm.systemz.common.editor.parse.IParser;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lpg.runtime.IAst;
import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;
import lpg.runtime.Monitor;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * This class provides the necessary basis information for parsing and
 * processing an embedded language element.
 * <p>
 * This includes the starting and ending token, as well as various
 * termimal symbols specific to the embedding language.
 * <p>
 * An embedded language is a fragement of one language embedded in a host
 * language.
 *  @see IEmbeddedLanguageParser
 */
public class EmbeddedLanguageHelper implements IEmbeddedLanguageConstants, IEmbeddedLanguageHelper
{
	private IToken            firstToken; /* first token of Embedded Language construct     */
	private IToken            lastToken;  /* last token of Embedded Language construct      */
	private String            languageId; /* e.g. SQL, EXECIMS, EXECCICS, EXECDLI */
	private IParseStreamHelper parseStreamHelper; /* information and utilities to work with the token stream */
	private IAst              contents;   /* AST for the traversed language elements        */
	private IParser           parser;     /* The parser for the Host Language.	            */
	private Monitor           monitor;    /* Progress Monitor			                    */
	private EmbeddedLanguageMessageHandler    messageHandler;
	private String[]          orderedTerminalSymbols; /* e.g. SQL terminal symbols. Needed to re-parse erroneous statements */
	private int               identifierTokenKind;    /* SQL_IDENTIFIER */
	private int               colonTokenKind;         /* SQL_COLON      */
	private boolean           displaySQLAnnotations;  /* Whether or not SQL annotations should be displayed */
	private int               commaTokenKind; /* SQL_COMMA	  */
	private CommonEditor.HostLanguage hostLanguage = CommonEditor.HostLanguage.COBOL;
	
	/**
	 * Parses the embedded language.
	 * <p>
	 * Builds the text for the embedded language and calls the embedded language parser's parse() method.
	 */
	public Object process()
	{
		// create the appropriate format here.
		String theSubParseText = null;
		
		IEmbeddedLanguageParser subParser = EmbeddedLanguageManager.getParser(languageId);
		if (subParser == null)
		{
			return null;
		}
		subParser.setHostLanguage(hostLanguage);
		int options = EmbeddedLanguageManager.getOptions(languageId);
		if ((options & 2) != 0)
		{
			if ((options & 4) == 0)
			{
				// Start token construction...
				Trace.trace(this, "com.ibm.systemz.common.editor", 3,
						new Date().toString() + " Start building token lists"); 
				String currentFileName = null;
				List<Integer> insertedSpaceIndices = new ArrayList<Integer>(0);
				IPrsStream stream = parseStreamHelper.getIPrsStream();
				int index = parseStreamHelper.getTokenIndex(firstToken);
				int endIndex = parseStreamHelper.getTokenIndex(lastToken);
				int linenum = firstToken.getLine();
				int offset = firstToken.getStartOffset();
				currentFileName = firstToken.getIPrsStream().getFileName();
				boolean inStringContinuation = false;
				StringBuilder builder = new StringBuilder(8*(endIndex>=index?endIndex-index:0));
				for (int j = index; j <= endIndex; j++)
				{
					IToken token = stream.getTokenAt(j);
					if(null == token)
					{
						Trace.trace(this, "com.ibm.systemz.common.editor", 2,
								"Token " + j + " returned as null");
						continue;
					}
					else
					{
						Trace.trace(this, "com.ibm.systemz.common.editor", 3,
								"Token #" + j + " is: " + token.toString());
					}
					if ((options & 8) != 0)
					{
						while (token.getLine() > linenum)
						{
							builder.append('\n');
							linenum++;
							offset++;
						}
					}
					String fileName = token.getIPrsStream().getFileName();
					if (currentFileName != null)
					{
						if (!currentFileName.equals(fileName))
						{			
							// get current length and insert one extra space so that
							// two tokens from different files are not put into the same column
						    insertedSpaceIndices.add(Integer.valueOf(builder.length()));
							builder.append(' ');
							currentFileName = fileName;
						}
					}
					for (int i = 0; i < token.getStartOffset() - offset; i++)
					{
						builder.append(' ');
					}
					String stringToken = token.toString();
					//
					// If we find a literal that won't all fit on a line,
					// we squeeze it down.
					//
					if (hostLanguage == CommonEditor.HostLanguage.PLI)
					{
						SectionedPrsStream<?> iprs = (SectionedPrsStream<?>)token.getIPrsStream();
						int rightMargin=iprs.lexer.getMarginR();
					    rightMargin--;
					    
						int startColumn = token.getIPrsStream().getILexStream().getColumnOfCharAt(token.getStartOffset());
						int endColumn = startColumn + stringToken.length()-1;
						if (endColumn > rightMargin)
						{
							String squeezed = squeeze(token.toString());
							Trace.trace(this, "com.ibm.systemz.common.editor", 3,
									"Squeezed literal: " + squeezed);
							builder.append(squeezed);
						}
						else
						{
							builder.append(stringToken);
						}
					}
					// string literals continued over several lines are joined:
					// the prefix of each continuation part is dropped
					else if (hostLanguage == CommonEditor.HostLanguage.COBOL)
					{					
						boolean isStringLiteral = false;
						String stringToAppend = new String(stringToken);
						for (String prefix:new String[] {"'", "Z'", "N'", "X'", "NX'"})
						{
							if (stringToAppend.toUpperCase().startsWith(prefix))
							{
								isStringLiteral = true;
								if (inStringContinuation == true)
								{
									stringToAppend = stringToAppend.substring(prefix.length());
									stringToAppend = " " + stringToAppend;
								}									
								// it is not end of the line if the the token only has the two '
								// or the token does not end with ' and there is part of string followed 
								inStringContinuation = !(stringToAppend.length() > prefix.length() && stringToAppend.endsWith("'"));
								break;
							}
						}
						
						for (String prefix:new String[] {"\"", "Z\"", "N\"", "X\"", "NX\""})
						{
							if (stringToAppend.toUpperCase().startsWith(prefix))
							{
								isStringLiteral = true;
								if (inStringContinuation == true)
								{
									stringToAppend = stringToAppend.substring(prefix.length());
									stringToAppend = " " + stringToAppend;
								}									
								// it is not end of the line if the the token only has the two "
								// or the token does not end with " and there is part of string followed 
								inStringContinuation = !(stringToAppend.length() > prefix.length() && stringToAppend.endsWith("\""));
								break;
							}
						}
						
						if ( !isStringLiteral )
						{
							inStringContinuation = false;
						}

						builder.append(stringToAppend);
					}
					else
					{
						builder.append(stringToken);
					}
					offset = token.getEndOffset() + 1;
					IPrsStream tokenStream   = token.getIPrsStream();
					int start_index = token.getAdjunctIndex();
					// If we're at last sql token in embedded SQL block, then ending adjunct index is initial value of 0, which would result in no adjuncts being written out
					// So we calculate the ending adjunct index for the current (last sql)token
					int end_index = token.getTokenIndex() + 1 == tokenStream.getTokens().size() ? tokenStream.getAdjuncts().size() : ((IToken)tokenStream.getTokens().get(tokenStream.getNext(token.getTokenIndex()))).getAdjunctIndex();
					if(end_index - start_index > 0)
					{
						// Write out the adjuncts of the current token that are eligible for re-inclusion
						Trace.trace(this, "com.ibm.systemz.common.editor", 3,
								new Date().toString() + " Insert adjuncts");
						int adjCount = 0;						
						for(int adjIndex = start_index; adjIndex < end_index; adjIndex++)
						{
							IToken adjToken = (IToken)tokenStream.getAdjuncts().get(adjIndex);
							adjCount++;
							Trace.trace(this, "com.ibm.systemz.common.editor", 3,
									"Adjunct #" + adjCount + " for Token #" + j + " is: " + adjToken.toString());
							if( reinsertAdjunct(adjToken) )
							{
								Trace.trace(this, "com.ibm.systemz.common.editor", 3,
										"Inserting Adjunct " + adjCount + " for Token #" + j + ": " + adjToken.toString());
								if ((options & 8) != 0)
								{
									while (adjToken.getLine() > linenum)
									{
										builder.append('\n');
										linenum++;
										offset++;
									}
								}									
								for (int i = 0; i < adjToken.getStartOffset() - offset; i++)
								{
									builder.append(' ');
								}
								builder.append(adjToken.toString());
								offset = adjToken.getEndOffset() + 1;									
							}
						} 
						Trace.trace(this, "com.ibm.systemz.common.editor", 3,
								new Date().toString() + " End inserting adjuncts");
					}
				}
				theSubParseText = builder.toString();
				// Completed token construction.
			}
			else
				theSubParseText = contents.toString();

			// Now, parse
			try
			{
				messageHandler.setLexStream(firstToken.getIPrsStream().getILexStream());
				messageHandler.setOffset(firstToken.getStartOffset());
				return subParser.parse(theSubParseText, messageHandler, this);
			}
			catch (Exception e)
			{
				Trace.trace(this, "com.ibm.systemz.common.editor", 1, "Embedded parser for " + languageId + " threw exception", e);
			}
		}
		return null;
	}
	
	private String squeeze(String input) 
	{
		char[] output = new char[input.length()];
		int j=-1;
		boolean seenCRLF = false;
		for (int i=0;i<input.length();i++)
		{
			char at = input.charAt(i);
			if (at == '\n' || at == '\r')
				seenCRLF = true;
			else
			{
				if (seenCRLF && at == ' ')
				{
					seenCRLF = false;
					continue;
				}
				j++;
				output[j] = at;
				seenCRLF = false;
			}
		}
		
		return new String(output).trim();
	}
	/**
	 * Determines whether adjunct is eligible for re-inclusion in parser input.
	 *  Currently only adjunct comma tokens are re-inserted.
	 *  @param adjToken the given adjunct token
	 *  @return true if it is a comma token; false otherwise
	 */
	protected boolean reinsertAdjunct(IToken adjToken)
	{
		if (adjToken.getKind() == getCommaTokenKind())
			return true;
		else
			return false;
	}

	public IToken getFirstToken()
	{
		return this.firstToken;
	}

	public void setFirstToken(IToken firstToken)
	{
		this.firstToken = firstToken;
	}

	public IToken getLastToken()
	{
		return this.lastToken;
	}

	public void setLastToken(IToken lastToken)
	{
		this.lastToken = lastToken;
	}

	public String getLanguageId()
	{
		return this.languageId;
	}

	public void setLanguageId(String languageId)
	{
		this.languageId = languageId;
	}

	public void setParseStreamHelper(IParseStreamHelper psHelper)
	{
		this.parseStreamHelper = psHelper;
	}

	public IParseStreamHelper getParseStreamHelper()
	{
		return this.parseStreamHelper;
	}

	public IAst getContents()
	{
		return this.contents;
	}

	public Monitor getMonitor()
	{
		return this.monitor;
	}
	public IParser getParser()
	{
		return this.parser;
	}

	public void setContents(IAst contents)
	{
		this.contents = contents;
	}

	public void setMonitor(Monitor monitor)
	{
		this.monitor = monitor;
	}

	public void setParser(IParser parser)
	{
		this.parser = parser;
	}

	public void setEmbeddedLanguageMessageHandler(EmbeddedLanguageMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public EmbeddedLanguageMessageHandler getEmbeddedLanguageMessageHandler()
	{
		return this.messageHandler;
	}

	public void setOrderedTerminalSymbols(String[] orderedTerminalSymbols)
	{
		this.orderedTerminalSymbols = orderedTerminalSymbols;
	}
	
	public String[] getOrderedTerminalSymbols()
	{
		return this.orderedTerminalSymbols;
	}
	
	public void setIdentifierTokenKind(int identifierTokenKind)
	{
		this.identifierTokenKind = identifierTokenKind;
	}
	
	public int getIdentifierTokenKind()
	{
		return identifierTokenKind;
	}
	
	public void setColonTokenKind(int colonTokenKind)
	{
		this.colonTokenKind = colonTokenKind;
	}
	public int getColonTokenKind()
	{
		return colonTokenKind;
	}

	public void setCommaTokenKind(int commaTokenKind)
	{
		this.commaTokenKind = commaTokenKind;
	}
	public int getCommaTokenKind()
	{
		return commaTokenKind;
	}
	public void setDisplaySQLAnnotations(boolean displaySQLAnnotations)
	{
		this.displaySQLAnnotations = displaySQLAnnotations;
	}
	
	public boolean isDisplaySQLAnnotations()
	{
		return displaySQLAnnotations;
	}
	
	public CommonEditor.HostLanguage getHostLanguage()
	{
		return hostLanguage;
	}
	
	public void setHostLanguage(CommonEditor.HostLanguage hostlang)
	{
		hostLanguage = hostlang;
	}

	private static boolean checkedForDli = false;
	private static boolean dliAvailable = false;
	public static boolean isDliAvailable()
	{
		if (!checkedForDli)
		{
			IExtensionRegistry extReg = Platform.getExtensionRegistry();
			IExtension extension = extReg.getExtension("com.ibm.systemz.common.editor.EmbeddedLanguage", "com.ibm.systemz.common.editor.execdli.DLI");
			dliAvailable = (extension != null);
			checkedForDli = true;
		}
		return dliAvailable;
	}

	private String extralingualCharacters = null;
	public void setExtralingualCharacters(String extralingualChars)
	{
		this.extralingualCharacters = extralingualChars;
	}	
	public String getExtralingualCharacters()
	{
		return extralingualCharacters;
	}	}
