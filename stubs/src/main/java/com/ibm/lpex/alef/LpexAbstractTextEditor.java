// Stand-in for IBM's LPEX com.ibm.lpex.alef.LpexAbstractTextEditor, written from this plug-in's callers:
// Eclipse's own text editor with an LpexView over its viewer.
package com.ibm.lpex.alef;

import com.ibm.lpex.core.LpexView;

import org.eclipse.ui.editors.text.IEncodingSupport;
import org.eclipse.ui.editors.text.TextEditor;

public abstract class LpexAbstractTextEditor extends TextEditor {
	private LpexView view;

	public LpexView getLpexView() {
		if (view == null) {
			view = new LpexView(getSourceViewer());
			IEncodingSupport encoding = getAdapter(IEncodingSupport.class);
			view.doCommand("set sourceEncoding " + (encoding.getEncoding() != null ? encoding.getEncoding() : encoding.getDefaultEncoding()));
		}
		return view;
	}

	public LpexView getActiveLpexView() {
		return getLpexView();
	}
}
