/*
 * Finds the copy/include availability adapter for an editor, and keeps a static registry of part
 * listeners that supplies it. For an LPEX editor, the registered listeners are asked in turn for a
 * parse job on the editor's view, and the first job found is returned as the adapter. Any other
 * editor is asked for its reconciler adapter instead. Listeners must be registered through
 * addLpexPartListener before lookups can succeed for LPEX views.
 */
package com.ibm.systemz.common.editor;

import com.ibm.lpex.alef.LpexTextEditor;
import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.embedded.IEmbeddedLanguageConstants;
import com.ibm.systemz.common.editor.parse.ICommonLpexPartListener;
import com.ibm.systemz.common.editor.parse.ICopyIncludeAvailAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.ui.texteditor.ITextEditor;

public class CommonEditor implements IEmbeddedLanguageConstants
{

 	/**
 	 * Shared by every caller with no synchronization; duplicates are allowed, and remove drops
 	 * only the first matching entry.
 	 */
 	static List<ICommonLpexPartListener> lpexPartListeners = new ArrayList<ICommonLpexPartListener>();

 
    
    public static ICopyIncludeAvailAdapter getCopyIncludeAvailAdapter(LpexView view)
    {
    	ICopyIncludeAvailAdapter ret = null;
    	Job parseJob;
    	
    	// Registration order decides the winner when several listeners know the same view; with
    	// none registered the result is null.
    	for (ICommonLpexPartListener listener : lpexPartListeners)
    	{
    		if ((parseJob = listener.getParseJob(view)) != null)
    		{
    			// The listener's parse job is expected to be the adapter itself; a job of any
    			// other type makes this cast throw ClassCastException.
    			ret = (ICopyIncludeAvailAdapter) parseJob;
    			break;
    		}
    	}
    	return ret;       
    }
    
    
    public static ICopyIncludeAvailAdapter getCopyIncludeAvailAdapter(ITextEditor editor)
    {
      	ICopyIncludeAvailAdapter ret = null;
    	if (editor instanceof LpexTextEditor)
    	{
    		LpexView view = ((LpexTextEditor)editor).getLpexView();
    		ret = getCopyIncludeAvailAdapter(view);
    	}
    	else
    	{
    		// Non-LPEX editors expose the adapter through their reconciler
    		Object temp = editor.getAdapter(IReconciler.class);
    		if (temp != null && temp instanceof ICopyIncludeAvailAdapter )
    		{
    			ret = (ICopyIncludeAvailAdapter)temp;
    		}
    	}

      	return ret;
    
    }
    
    public static enum HostLanguage
    {
    	COBOL,
    	PLI;
    	/**
    	 * Use {@link HostLanguage#toString()} for getting the string
    	 */
    	public static HostLanguage fromString(String name)
    	{
    		if (name == null) return null;
    		if (name.equals("COBOL")) return COBOL;
    		if (name.equals("PLI")) return PLI;
    		return null;
    	}
    }
    
    
    public static void addLpexPartListener(ICommonLpexPartListener lpexPartListener)
    {
    	lpexPartListeners.add(lpexPartListener);
    }
    
    public static void removeLpexPartListener(ICommonLpexPartListener lpexPartListener)
    {
    	lpexPartListeners.remove(lpexPartListener);
    }
    
     
    
}
