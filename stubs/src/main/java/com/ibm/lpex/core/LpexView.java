// Stand-in for IBM's LPEX com.ibm.lpex.core.LpexView, written from this plug-in's callers:
// a view over an Eclipse text viewer's document; elements are 1-based lines, positions 1-based columns,
// the block is the viewer's selection and the cursor its end.
package com.ibm.lpex.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

public class LpexView {
	private final ITextViewer viewer;
	private final Map<String, String> settings = new HashMap<String, String>();
	private final LpexNls nls = new LpexNls(this);
	LpexParser parser;

	public LpexView(ITextViewer viewer) {
		this.viewer = viewer;
	}

	/** Block queries answer from the selection; other names from the settings made by "set name value". */
	public String query(String name) {
		Point sel = viewer.getSelectedRange();
		if (name.startsWith("block.") && sel.y == 0)
			return "block.inView".equals(name) ? "off" : null;
		LpexDocumentLocation top = location(sel.x), bottom = location(sel.x + sel.y);
		switch (name) {
		case "block.inView": return "on";
		case "block.type": return "stream";
		case "block.text": return get(sel.x, sel.y);
		case "block.topElement": return "" + top.element;
		case "block.bottomElement": return "" + bottom.element;
		case "block.topPosition": return "" + top.position;
		case "block.bottomPosition": return "" + bottom.position;
		}
		return settings.get(name.startsWith("current.") ? name.substring(8) : name);
	}

	public boolean queryOn(String name) {
		return "on".equals(query(name));
	}

	/** Commands: "insertText text", "deleteText n", "block delete", "set name value"; others (screenShow, parse) do nothing. */
	public void doCommand(String command) {
		String[] words = command.split(" ", 2);
		String arg = words.length > 1 ? words[1] : "";
		int cursor = cursor();
		if (words[0].equals("insertText")) {
			replace(cursor, 0, arg);
			viewer.setSelectedRange(cursor + arg.length(), 0);
		} else if (words[0].equals("deleteText")) {
			replace(cursor, Integer.parseInt(arg.trim()), "");
		} else if (command.equals("block delete")) {
			Point sel = viewer.getSelectedRange();
			replace(sel.x, sel.y, "");
			viewer.setSelectedRange(sel.x, 0);
		} else if (words[0].equals("set")) {
			String[] nv = arg.split(" ", 2);
			settings.put(nv[0], nv.length > 1 ? nv[1] : "");
		}
	}

	/** Moves the cursor to the location, then runs the command there. */
	public void doCommand(LpexDocumentLocation location, String command) {
		jump(location);
		doCommand(command);
	}

	public void doDefaultCommand(String command) {
		doCommand(command);
	}

	/**
	 * Does nothing in this stub, unlike LPEX, which runs the given command.
	 */
	public static void doGlobalCommand(String command) {
	}

	public LpexDocumentLocation documentLocation() {
		return location(cursor());
	}

	public void jump(LpexDocumentLocation location) {
		try {
			viewer.setSelectedRange(doc().getLineOffset(location.element - 1) + location.position - 1, 0);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns the element unchanged, so this stub has no show elements; in LPEX, show elements are
	 * not counted as document lines.
	 */
	public int lineOfElement(int element) {
		return element;
	}

	public int currentElement() {
		return documentLocation().element;
	}

	public int currentPosition() {
		return documentLocation().position;
	}

	public String lineFullText(int line) {
		try {
			IRegion r = doc().getLineInformation(line - 1);
			return get(r.getOffset(), r.getLength());
		} catch (BadLocationException e) {
			return null;
		}
	}

	public LpexParser parser() {
		return parser;
	}

	public LpexNls nls() {
		return nls;
	}

	private IDocument doc() {
		return viewer.getDocument();
	}

	private int cursor() {
		Point sel = viewer.getSelectedRange();
		return sel.x + sel.y;
	}

	private LpexDocumentLocation location(int offset) {
		try {
			int line = doc().getLineOfOffset(offset);
			return new LpexDocumentLocation(line + 1, offset - doc().getLineOffset(line) + 1);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private String get(int offset, int length) {
		try {
			return doc().get(offset, length);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void replace(int offset, int length, String text) {
		try {
			doc().replace(offset, length, text);
		} catch (BadLocationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
