package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.parse.BaseParseController;
import com.ibm.systemz.common.editor.parse.ILexer;

import java.util.ArrayList;
import java.util.List;

import lpg.runtime.IPrsStream;
import lpg.runtime.IToken;

import org.eclipse.jface.text.IDocument;

/**
 * Locates the embedded language EXEC block that encloses a given offset
 * in the parsed token stream. Subclasses supply the token kinds.
 */
public abstract class EmbeddedLocationScanner {
	protected String embeddedLang = null;
	protected List<IToken> embeddedCmd = new ArrayList<IToken>();
	protected IToken embeddedToken = null;
	protected BaseParseController parseController;
	protected int offset;
	protected int offsetIndex;
	protected int embeddedIndex;
	protected int startOffset;
	protected boolean computeEndBlock=false;
	protected int endOffset;
	protected int endIndex;
	protected IDocument document;
	protected String statement;
	protected int offsetZone=-1; // 0 is Before the EXEC, 1 is inside, 2 is after

	public String getEmbeddedLang() {
		return embeddedLang;
	}

	public List<IToken> getEmbeddedCmd() {
		return embeddedCmd;
	}
	
	public IToken getEmbeddedToken(){
		return embeddedToken;
	}
	
	public int getOffsetIndex(){
		return offsetIndex;
	}
	
	public int getEmbeddedIndex(){
		return embeddedIndex;
	}

	public EmbeddedLocationScanner(BaseParseController baseParseController,int offset){
		this.parseController = baseParseController;
		this.offset = offset;
	}
	
	/**
	 * Walks backward from the token at the offset. It stops at the first EXEC whose next token is
	 * the handled embedded type, or at an END_EXEC that starts before the offset. If neither is
	 * found, no field is set.
	 */
	public void scan(){
		if (parseController != null) {
			ILexer lexer = parseController.getLexer();
			if (lexer != null && lexer.getILexStream() != null && lexer.getILexStream().getIPrsStream() != null){
				IPrsStream iPrsStream = lexer.getILexStream().getIPrsStream();
				int index = iPrsStream.getTokenIndexAtCharacter(offset);
				// a negative result below -2 is turned into a token index
				if(index<-2)index=Math.abs(index)-2;
				int offsetIndex = index;

				ArrayList tokenList = iPrsStream.getTokens();
				
				//Get the token kinds for END_EXEC and EXEC
				int _TOKEN_EXEC = getEXEC();
				int _TOKEN_END_EXEC = getEND_EXEC();
				
				// Index 0 is never inspected. Because of the index > 1 test, an EXEC at index 0 is
				// never matched.
				while (index > 0) {
					IToken token = (IToken) tokenList.get(index);
					if (index > 1 &&
						getTokenKind(tokenList,index-1)==_TOKEN_EXEC &&
						isEMBEDDED_TYPE(getTokenKind(tokenList,index))){
						//This is the embedded language context. Bail out.
						String lang = tokenList.get(index).toString();
						setContext(lang,iPrsStream,index,offset,offsetIndex);
						return;
					}	
					// an END_EXEC before the offset means we are not inside an EXEC block
					if((getTokenKind(tokenList,index))==_TOKEN_END_EXEC){
						// An END_EXEC that starts at or after the offset is skipped, and the
						// search goes on toward earlier tokens.
						if(token.getStartOffset() < offset){
							return;
						}
					}
					index--;
				}
			}
		}
	}

	/**
	 * Return the EXEC token kind
	 */
	public abstract int getEXEC();

	/**
	 * Return the END_EXEC token kind
	 */
	public abstract int getEND_EXEC();

	/**
	 * Is the EXEC type correct for this editor plugin.
	 * @param exec token kind
	 * @return true if this is the embedded type handled by this scanner
	 */
	public abstract boolean isEMBEDDED_TYPE (int exec);

	/**
	 * return the tokenkind, or 0 if the index is past the end of the list
	 * @param tokenList
	 * @param i
	 */
	protected int getTokenKind(ArrayList tokenList, int i) {
		if (i >= tokenList.size()) 
			return 0;
		else
			return  ((IToken) tokenList.get(i)).getKind();
	}

	/**
	 * Requires embIndex >= 1 and a token at embIndex+1, otherwise get throws. scan only calls this
	 * with embIndex >= 2.
	 */
	protected void setContext(String lang,IPrsStream iPrsStream,int embIndex,int offset,int offsetIndex){
		embeddedLang = lang.toUpperCase();
		embeddedIndex=embIndex;
		this.offsetIndex = offsetIndex;
		ArrayList tokenList = iPrsStream.getTokens();
		IToken execToken = (IToken) tokenList.get(embIndex-1);
		IToken embToken = (IToken) tokenList.get(embIndex);
		IToken firstStatementToken = (IToken) tokenList.get(embIndex+1);
		
		// Takes the earlier of the two. With offset 40 and the first statement token at 52, the
		// start is 40.
		setStartOffset(Math.min(offset,firstStatementToken.getStartOffset()));
		// Collects at most three tokens after the language token, leaves out END_EXEC tokens, and
		// stops at the end of the list.
		for(int i=1;i<=3 && embIndex+i<tokenList.size();i++){
			IToken cmdToken = (IToken) tokenList.get(embIndex+i);
			if(cmdToken.getKind()!=getEND_EXEC()){
				embeddedCmd.add(cmdToken);
			}
		}
		embeddedToken=(IToken) tokenList.get(offsetIndex);

		// An offset one past the token end still counts as inside. For a token at 10..14, offset
		// 15 gives 1, 16 gives 2 and 9 gives 0.
		if(offset>embeddedToken.getEndOffset()+1){
			setOffsetZone(2);
		}else if(offset>=embeddedToken.getStartOffset()){
			setOffsetZone(1);
		}else {
			setOffsetZone(0);
		}

		// computeEnd reads text from the document, so it only runs when it was requested and a
		// document is set.
		if(getComputeEndBlock() && getDocument()!=null){
			computeEnd();
		}
	}

	/**
	 * Where the offset lies relative to the token at the offset index
	 * @return 0 - Before, 1 - Inside, 2 - After
	 */
	public int getOffsetZone(){
		return offsetZone;
	}

	protected void setOffsetZone(int zone){
		offsetZone=zone;
	}
	
	protected void computeEnd()
	{
		// The start equals the offset when the offset is at or before the first statement token.
		// That case gives an empty statement.
		if(startOffset==offset)
		{
			this.setEndOffset(startOffset);
			setEndIndex(offsetIndex);
			setStatement("");
			return;
		}
		
		if(parseController != null)
		{
			ILexer lexer = parseController.getLexer();
			if (lexer != null && lexer.getILexStream() != null && lexer.getILexStream().getIPrsStream() != null)
			{
				IPrsStream iPrsStream = lexer.getILexStream().getIPrsStream();
				int endTokIndex = offsetIndex;
				int endOffset = offset;
				try
				{
					int _TOKEN_EXEC = getEXEC();
					int _TOKEN_END_EXEC = getEND_EXEC();
					ArrayList tokenList = iPrsStream.getTokens();
					// The last token is never visited. If no terminator is found, the end is that
					// of the last visited token.
					for(;endTokIndex < tokenList.size()-1;endTokIndex++)
					{
						Trace.trace(this, "com.ibm.systemz.common.editor", 3, "compute end offset, etI =" + endTokIndex +",tok=" + tokenList.get(endTokIndex).toString());
						// Tokens at index 2 or lower are never treated as terminators.
						if(endTokIndex > 2)
						{
							String tok = tokenList.get(endTokIndex).toString();
							int thisTokenKind = this.getTokenKind(tokenList, endTokIndex);
							if(thisTokenKind == _TOKEN_END_EXEC || thisTokenKind == _TOKEN_EXEC || tok.equalsIgnoreCase("$EOF")){
								// The statement ends one character before the terminator, so the
								// terminator is not part of it.
								endOffset = ((IToken) tokenList.get(endTokIndex)).getStartOffset()-1;
								break;
							}
						}
						endOffset = ((IToken) tokenList.get(endTokIndex)).getEndOffset();
					}
					int startOffset = ((IToken) tokenList.get(embeddedIndex+1)).getStartOffset();
					// endOffset is inclusive, hence the +1. For 100..109 this gives 10 characters.
					String stmt = getDocument().get(startOffset, endOffset-startOffset+1);
					this.setEndOffset(endOffset);
					setEndIndex(endTokIndex);
					setStatement(stmt);
					Trace.trace(this, "com.ibm.systemz.common.editor", 1,  "Found embedded statement: " + stmt);
				}
				catch(Exception e)
				{
					// On failure the end, index and statement fields keep their earlier values.
					Trace.trace(this, "com.ibm.systemz.common.editor", 3, "Exception while computing end offset, etI =" + endTokIndex	+ ", endOffset=" + endOffset, e);
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	public void setComputeEndBlock(boolean b){
		computeEndBlock=b;
	}
	
	public boolean getComputeEndBlock(){
		return computeEndBlock;
	}

	public IDocument getDocument() {
		return document;
	}

	public void setDocument(IDocument document) {
		this.document = document;
	}

	public int getStartOffset() {
		return startOffset;
	}

	protected void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}
}
