package com.ibm.systemz.common.editor.parse;

import com.ibm.lpex.core.LpexView;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPropertyListener;

/**
 * IPartListener that provides information on parse jobs.
 */
public interface ICommonLpexPartListener extends IPartListener, IDocumentListener, IPropertyChangeListener, IPropertyListener {
	/**
	 * 
	 * @param view (LpexView) editor to get parse job for
	 */
	public Job getParseJob(LpexView view);

}
