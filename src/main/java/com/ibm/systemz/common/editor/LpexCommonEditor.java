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

/**
 * This is the class in Editor contract for a Lpex editor
 *
 */

public class LpexCommonEditor implements IEmbeddedLanguageConstants {


	/******Copy Includes Available Adapter******/
	static List<ICommonLpexPartListener> lpexPartListeners = 
		new ArrayList<ICommonLpexPartListener> ();
	
	/**
	 * Method returns the ICopyIncludeAvailAdapter of the first
	 * registered part listener that has a parse job for the view
	 *  
	 * @param lpexView
	 * @return the parse job as adapter, or null if none found
	 */
	public static ICopyIncludeAvailAdapter getCopyIncludeAvailAdapter(LpexView lpexView){
		Job parseJob = null;
		for(ICommonLpexPartListener lpexPrsListner : lpexPartListeners){
			if((parseJob = lpexPrsListner.getParseJob(lpexView))!= null) {
				return (ICopyIncludeAvailAdapter)parseJob;
			}
		}
		return null;
	}
	
	public static ICopyIncludeAvailAdapter getCopyIncludeAvailAdapter(ITextEditor editor) {
		ICopyIncludeAvailAdapter ret = null;
		if (editor instanceof LpexTextEditor) {
			ret = getCopyIncludeAvailAdapter(((LpexTextEditor) editor).getLpexView());
		}
		else  {
			Object test = editor.getAdapter(IReconciler.class);
			if (test!=null && test instanceof ICopyIncludeAvailAdapter) {
				ret = (ICopyIncludeAvailAdapter) test;
			}
		}
		return ret;
	}
	
	
	/**
	 * Add the particular lpex part listener. Each editor should add their
	 * respective LpexPartListeners.
	 * 
	 * @param lpexPartListener
	 */
	public static void addLpexPartListener(ICommonLpexPartListener lpexPartListener){
		lpexPartListeners.add(lpexPartListener);
	}
	
	public static void removeLpexPartListener(ICommonLpexPartListener lpexPartListener) {
		lpexPartListeners.remove(lpexPartListener);
	}

}
