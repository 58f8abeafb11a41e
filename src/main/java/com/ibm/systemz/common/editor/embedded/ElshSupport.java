/*
 * Resolves an ELSH help page for a language by asking each registered contributor in turn and
 * returning the first non-empty page it gets back. The two shorter overloads feed the main lookup
 * with either a parse controller and token offset or an LPEX view.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.tracing.Trace;
import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.BaseParseController;

/**
 * LSH: ELSH support provider
 * Looks up ELSH help pages from the registered contributors.
 */
public class ElshSupport {
	public static String getHelpPage(
			final String platform, 
			final String language, 
			final BaseParseController parseController, 
			final int tokenOffset,
			final LpexView lpexView)
	{
		String helpPage = null;
		// A null contributor array skips the loop, and the method returns null.
		IElshContributor[] contributors = ElshContributorRegistry.getInstance().getElshContributors(language);
		  
		if (contributors != null) {
			// find first help page
			for (int k = 0; k < contributors.length; ++k) {
				IElshContributor contributor = contributors[k];
				// A non-null view takes precedence, so the parse controller and offset are ignored
				// when both are given.
				if (lpexView != null){
					helpPage = contributor.getElshPage(lpexView, platform);
				} else{
					helpPage = contributor.getElshPage(parseController, tokenOffset, platform);
				}
				if ((helpPage != null) && (helpPage.length() > 0)){
					Trace.trace(ElshSupport.class, "com.ibm.systemz.common.editor", //$NON-NLS-1$
							3, "ELSH page found and returned: " + helpPage); //$NON-NLS-1$
					return helpPage;	// this overrides any other contributions
				}  			
			}
		}
		// Reaching here yields null, or the last contributor's empty string.
		return helpPage;
	}
	
	public static String getHelpPage(
			final String platform, 
			final String language, 
			final BaseParseController parseController, 
			final int tokenOffset)
	{
		return getHelpPage(platform, language, parseController, tokenOffset, null);
	}
	
	public static  String getHelpPage(
			final String platform, 
			final String language, 
			final LpexView lpexView){
		
		// The null controller and zero offset are only passed to contributors if the view itself
		// is null.
		return getHelpPage(platform, language, null, 0, lpexView);
	}

}
