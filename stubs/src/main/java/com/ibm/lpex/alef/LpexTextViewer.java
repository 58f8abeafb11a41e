// Stand-in for IBM's LPEX com.ibm.lpex.alef.LpexTextViewer, written from this plug-in's callers:
// Eclipse's source viewer with an LpexView over it.
package com.ibm.lpex.alef;

import com.ibm.lpex.core.LpexDocumentLocation;
import com.ibm.lpex.core.LpexView;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Composite;

public class LpexTextViewer extends SourceViewer {
	private final LpexView view = new LpexView(this);

	public LpexTextViewer(Composite parent, IVerticalRuler ruler, int styles) {
		super(parent, ruler, styles);
	}

	public LpexView getLpexView() {
		return view;
	}

	public LpexDocumentLocation getLpexDocumentLocation(int offset) {
		try {
			int line = getDocument().getLineOfOffset(offset);
			return new LpexDocumentLocation(line + 1, offset - getDocument().getLineOffset(line) + 1);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public int getDocOffset(LpexDocumentLocation location) {
		try {
			return getDocument().getLineOffset(location.element - 1) + location.position - 1;
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
