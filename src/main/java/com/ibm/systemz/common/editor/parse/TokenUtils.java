package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.embedded.EmbeddedLanguageManager;
import com.ibm.systemz.common.editor.embedded.IEmbeddedLanguageParserUtilities;

import lpg.runtime.IAst;
import lpg.runtime.IToken;
import lpg.runtime.PrsStream;

/**
 * Bunch of helper util fcns for tokens
 */
public abstract class TokenUtils {

	public static final String copyright = "Licensed Materials - Property of IBM "
			+ //$NON-NLS-1$
			"5724T07" //$NON-NLS-1$
			+ //$NON-NLS-1$
			" (C) Copyright IBM Corp. 2010" //$NON-NLS-1$
			+ //$NON-NLS-1$
			" All Rights Reserved. US Government Users Restricted Rights - " //$NON-NLS-1$
			+ //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule " //$NON-NLS-1$
			+ //$NON-NLS-1$
			"Contract with IBM Corp."; //$NON-NLS-1$

	/**
	 * A null lookup is retried on every call, unlike the DLI lookup below.
	 */
	private static IEmbeddedLanguageParserUtilities cicsParseUtilities = null;
	private static IEmbeddedLanguageParserUtilities sqlParseUtilities = null;

	/**
	 * The offset shifts embedded-stream positions onto host positions. An embedded token at 5 with
	 * offset 200 matches a host token starting at 205.
	 */
	public static boolean isCicsKeyword(IAst ast, IToken token, int offset) {
		
		//use foreign parser utilities to do this generically (decouple)
		if(cicsParseUtilities == null)
			cicsParseUtilities = getUtilities("CICS"); //$NON-NLS-1$

		if(cicsParseUtilities != null){
			
			// The ast's left token must come from a PrsStream, or this cast throws.
			PrsStream parseStream = (PrsStream)ast.getLeftIToken().getIPrsStream();
			
			//all foreign prs starts with EMBEDDED token so we skip that one
			boolean skipFirst=true;
			for (Object obj: parseStream.getTokens()) {
				// since we skipped first
		     	if(skipFirst){ 
		     		skipFirst=false;
		     		continue;
		     	}            				           		
		        if (obj instanceof IToken){ 
		            IToken cicsToken = (IToken)obj;
		            // With a null token nothing matches, so the result is false.
		            if(cicsToken != null && token != null)
		            	if((cicsToken.getStartOffset()+offset)==token.getStartOffset())
		            		return cicsParseUtilities.isKeywordType(cicsToken.getKind());
		        }
		    }			
		}					
		
		return false;
	}
	
	public static boolean isSqlKeyword(IAst ast, IToken token, int offset) {
		
		//use foreign parser utilities
		if(sqlParseUtilities == null) 
			sqlParseUtilities = getUtilities("SQL"); //$NON-NLS-1$

		if(sqlParseUtilities != null){
			
			PrsStream parseStream = (PrsStream)ast.getLeftIToken().getIPrsStream();
			
			//all foreign prs starts with EMBEDDED token so we skip that one
			boolean skipFirst=true;
			for (Object obj: parseStream.getTokens()) {
				// since we skipped first
		     	if(skipFirst){ 
		     		skipFirst=false;
		     		continue;
		     	}            				           		
		        if (obj instanceof IToken){ 
		            IToken sqlToken = (IToken)obj;
		            if(sqlToken != null && token != null)
		            	if((sqlToken.getStartOffset()+offset)==token.getStartOffset())
		            		return sqlParseUtilities.isKeywordType(sqlToken.getKind());
		        }
		    }			
		}		
		
		return false;
	}	
	
	
	/**
	 * Comments are adjuncts, not tokens, so no leading EMBEDDED entry is skipped. The shifted
	 * comment range must fully enclose the token.
	 */
	public static boolean isSqlComment(IAst ast, IToken token, int offset) {
		
		//use foreign parser utilities to do this generically (decouple)
		if(sqlParseUtilities == null) 
			sqlParseUtilities = getUtilities("SQL"); //$NON-NLS-1$
				
		PrsStream parseStream = (PrsStream)ast.getLeftIToken().getIPrsStream();
		for (Object adj: parseStream.getAdjuncts()) {
		  if (adj instanceof IToken) {
			  IToken comment = (IToken) adj;
			  if(comment != null && token != null)
					if(sqlParseUtilities != null && sqlParseUtilities.isComment(comment.getKind()))
						if((comment.getStartOffset()+offset)<=token.getStartOffset()
								&& (comment.getEndOffset()+offset)>=token.getEndOffset())
							return true;
		  }
		}				
		
		return false;
	}	
	
	/**
	 * Set after the first lookup, so a missing DLI provider is never looked up again.
	 */
	private static boolean checked4DLI = false;
	private static IEmbeddedLanguageParserUtilities dliUtils = null;
	public static boolean isDliKeyword(IAst ast, IToken token, int offset) {
		
		//use foreign parser utilities to do this generically (decouple)
		if(!checked4DLI){
			dliUtils = getUtilities("DLI"); //hardcoded is hack... //$NON-NLS-1$
			checked4DLI = true;
		}

		if(dliUtils != null){
			
			PrsStream parseStream = (PrsStream)ast.getLeftIToken().getIPrsStream();
			
			//all foreign prs starts with EMBEDDED token so we skip that one
			boolean skipFirst=true;
			for (Object obj: parseStream.getTokens()) {
				// since we skipped first
		     	if(skipFirst){ 
		     		skipFirst=false;
		     		continue;
		     	}            				           		
		        if (obj instanceof IToken){ 
		            IToken dliToken = (IToken)obj;
		            if(dliToken != null && token != null)
		            	if((dliToken.getStartOffset()+offset)==token.getStartOffset())
		            		return dliUtils.isKeywordType(dliToken.getKind());
		        }
		    }			
		}					
		
		return false;
	}
	
	/**
	 * A null result means the language has no provider, and the callers then answer false.
	 */
	static public IEmbeddedLanguageParserUtilities getUtilities(String id){
		return EmbeddedLanguageManager.getUtilities(id);
	}	
	
}
