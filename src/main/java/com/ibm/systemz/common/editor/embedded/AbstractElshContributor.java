/*
 * Finds a help page for the embedded-language code at the caret or block selection in an LPEX
 * view. getElshPage(LpexView, ...) parses the view, checks that the parser's language equals this
 * contributor's, turns the selection into a parser offset through getTextSelection, and has the
 * subclass's EmbeddedLocationScanner classify the embedded language, command and token at that
 * offset. Each map provider registered for that language and platform is then asked until one
 * returns a non-empty page. Subclasses supply the parse controller, the scanner and the
 * line-to-offset mapping, and parserLanguage must be set before getElshPage runs.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.tracing.Trace;
import com.ibm.lpex.core.LpexCommonParser;
import com.ibm.lpex.core.LpexParser;
import com.ibm.lpex.core.LpexView;
import com.ibm.systemz.common.editor.parse.BaseParseController;

import lpg.runtime.IAst;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.ITextSelection;

public abstract class AbstractElshContributor implements IElshContributor {

	String parserLanguage;

	public String getParserLanguage() {
		return parserLanguage;
	}
	
	public void setParserLanguage( String language ) {
		parserLanguage = language;
	}
	
	/**
	 * Minimal ITextSelection whose length is that of its text; the start and end lines stay -1
	 * unless the four-argument constructor is used.
	 */
	protected class LpexTextSelection implements ITextSelection {

		private int startLine = -1; 
		private int endLine = -1;
		private int offset;
		private String text;
		
		public LpexTextSelection(int offset,
				String text ) {
			this.offset = offset;
			this.text = text;
		}

		public LpexTextSelection(int offset,
				String text, int startLine, int endLine) {
			this.offset = offset;
			this.text = text;
			this.startLine = startLine;
			this.endLine = endLine;			
		}
		
		public int getEndLine() {
			return endLine;
		}

		public int getLength() {
			if ( text == null ) {
				return 0;
			}
			return text.length();
		}

		public int getOffset() {
			return offset;
		}

		public int getStartLine() {
			return startLine;
		}

		public String getText() {
			return text;
		}

		public boolean isEmpty() {
			if ( text == null || text.length() == 0 ) {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * Compute the parser offset for a given Lpex {line, position}, for languages whose
	 * parser locations differ from the source columns on some lines.
	 * 
	 * @param line
	 * @param position
	 * @param lv
	 * @return the corrected location
	 */
    abstract protected int computeOffset(int line, int position, LpexView lv);

	/**
	 * Returns an empty selection at offset 0 for a missing view, a line number of zero or less, or
	 * an empty line.
	 */
	protected ITextSelection getTextSelection(LpexView lv, Object ast ) {
		if ( lv == null ) {
			return new LpexTextSelection(0,"");
		}
		int line = 0;     // top line
		int endLine = 0;  // bottom line
		int position = 0; // start position
		int endPosition = 0; // end position
		int startOffset = 0; // start offset
		int endOffset = 0;   // end offset
		// A non-empty block gives the top and bottom lines and positions; otherwise the caret
		// gives a one-character range, e.g. caret position 5 gives positions 5 to 6.
		if ( lv.query("block.text") != null && !"".equals(lv.query("block.text"))) {
			line = lv.lineOfElement(Integer.parseInt(lv.query("block.topElement")));
			endLine = lv.lineOfElement(Integer.parseInt(lv.query("block.bottomElement")));
			position = Integer.parseInt(lv.query("block.topPosition"));
			endPosition = Integer.parseInt(lv.query("block.bottomPosition"));
		} else {
			line = endLine = lv.lineOfElement(lv.currentElement());
			position = lv.currentPosition();
			endPosition = position + 1;
		}
		
		if ( line <= 0) 
			return new LpexTextSelection(0,"");
		
		// With a parsed AST, offsets are the lex stream's start offset for each line (line-1
		// converts the 1-based LPEX line) plus the position, and the text is read from the stream
		// up to endOffset-1.
		if ( (ast != null) && (ast instanceof IAst )) {
			startOffset = ((IAst)ast).getLeftIToken().getILexStream().getLineOffset(line-1) + position;
			endOffset = ((IAst)ast).getLeftIToken().getILexStream().getLineOffset(endLine-1) + endPosition;
			return new LpexTextSelection(startOffset,((IAst)ast).getLeftIToken().getILexStream().toString(startOffset, endOffset-1));
		}
		
		String text = lv.lineFullText(line);
		
		if(text == null || text.length() == 0)
			return new LpexTextSelection(0,"");

		/*
		 * Lpex positions are 1-based.
		 */
		Trace.trace(this, "com.ibm.systemz.common.editor", 3,
				".getTextSelection(): position=" +
				position +", endPosition = " + endPosition +
				", line = " + line + ", endLine = " + endLine + 
				", text[" + (text == null ? "N" : text.length()) + "] = " + text);
		// Positions are 1-based. Example: positions 3 to 6 on one line take string indexes 2 to 4,
		// which are three characters; a block spanning several lines takes its first line up to
		// the end.
		if ((position >= 0) && (endPosition <= text.length() || endLine > line && position <= text.length()) ) {
			String name = text.substring(position-1,endLine > line ? text.length() : endPosition-1);
			
			startOffset = (line == 1) ? position - 1 : this.computeOffset(line, position-1, lv);
	
			LpexTextSelection selection = new LpexTextSelection(startOffset, name);
			return selection;
		}
		// A caret at or past the end of the line selects the last character instead. Example: on a
		// 10-character line the virtual position is 10, and the selected text is the tenth
		// character.
		if ( position >= text.length() ) {
			//location is pointing past end of line presumably because
			//to end of line is being selected.  We can assume offsets are
			//correct in this case
			int virtualPosition = text.length();
			int virtualEndPosition = virtualPosition + 1;
			String name = text.substring(virtualPosition-1,virtualEndPosition-1);
			
			startOffset = (line == 1) ? virtualPosition - 1 : this.computeOffset(line, virtualPosition-1, lv);
	
			LpexTextSelection selection = new LpexTextSelection(startOffset, name);
			return selection;
		} else
			return new LpexTextSelection(0,"");

	}

	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.embedded.IElshContributor#getElshPage(com.ibm.lpex.core.LpexView, java.lang.String)
	 */
	public String getElshPage(LpexView lv, String platform) {
		LpexParser parser = lv.parser();
		// Views whose parser is not an LpexCommonParser get no page.
		if (parser == null || ( parser != null && ! (parser instanceof LpexCommonParser)) ) {
			return null;
		}
		 
		// Runs the LPEX parse and screenShow commands before the language and the AST are read.
		lv.doDefaultCommand("parse");
		LpexView.doGlobalCommand("screenShow");
		((LpexCommonParser) parser).getLshToken();
		String lang = ((LpexCommonParser) parser).getLanguage();
		if (lang == null) {
			return null;
		}
		if (this.getParserLanguage().equals(lang)) {
			BaseParseController parseController = getParseController(lv);
			if ( parseController  == null)
				return null;
			// When an AST is present, getTextSelection takes its offsets from the lex stream
			// instead of computeOffset.
			ITextSelection sel = getTextSelection(lv, parseController.getCurrentAst() );
			Trace.trace(this, "com.ibm.systemz.common.editor", 3,
					"getElshPage() for selection: " + sel.getOffset() + ":"
							+ sel.getText());

			String helpPage = getElshPage(parseController, sel.getOffset(), platform);
			return helpPage;
		}
		return null;
    }

	protected abstract BaseParseController getParseController(LpexView lv);
	
	protected abstract EmbeddedLocationScanner getEmbeddedLocationScanner(BaseParseController parseController, int start);

	public String getElshPage(BaseParseController parseController, int start, String platform) {
		EmbeddedLocationScanner elc = getEmbeddedLocationScanner(parseController, start);
		// scan() must run before the getters below, which report its results; a null language
		// means no providers are asked.
		elc.scan();
		Trace.trace(this, "com.ibm.systemz.common.editor", 3,
			"ELC results are: LANG=" + elc.getEmbeddedLang()
					+ ", CMD=" + elc.getEmbeddedCmd().toString()
					+ ", TOKEN="	+ elc.getEmbeddedToken());
	
		String helpPage = null;
		if( elc.getEmbeddedLang() != null)
			helpPage = getElshPage(elc, platform);
		return helpPage;		
	}

	protected String getElshPage(EmbeddedLocationScanner elc, String platform) {
		String helpPage = null;
		IElshMapProvider[] elshMapProviders = ElshMapProviderRegistry
				.getInstance().getElshMapProviders(elc.getEmbeddedLang(), platform);
		if (elshMapProviders != null) {
			// Providers are asked in registry order; the first non-empty page is returned, and
			// null or empty answers fall through to the next.
			for (int k = 0; k < elshMapProviders.length; k++) {
				IElshMapProvider elshMapProvider = elshMapProviders[k];
				helpPage = elshMapProvider.getElshPage(elc.getEmbeddedCmd(), elc.getEmbeddedToken());
				if (helpPage != null && helpPage.length() > 0) {
					return helpPage;
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.systemz.common.editor.embedded.IElshContributor#isElshAvailable(org.eclipse.core.resources.IFile, java.lang.String)
	 */
	public boolean isElshAvailable(IFile ifile, String platform) {
		// Reports help as available for any file and platform; subclasses can override this.
		return true;
	}

}
