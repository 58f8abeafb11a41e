package com.ibm.systemz.common.editor.contentassist;

import com.ibm.systemz.common.editor.CommonEditor;
import com.ibm.systemz.common.editor.embedded.EmbeddedLocationScanner;
import com.ibm.systemz.common.editor.embedded.ParserWrapper;
import com.ibm.systemz.common.editor.parse.BaseParseController;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;

/**
 *  Data for building a proposal, passed from the base proposal processor
 * @see AdditionalProposal
 * 
 */
public class AdditionalProposalContext {
	private CommonEditor.HostLanguage hostLanguage = CommonEditor.HostLanguage.COBOL;
	private String embeddedLanguage;
	private String filterWord;
	private Object ast;
	private BaseParseController parseController;
	private ParserWrapper parserWrapper;
	private Set<String> definedSet = new HashSet<String>();
	private Object partListener;	
	private IFile inputFile;
	private int offset;
	private IDocument document;
	private EmbeddedLocationScanner embeddedLocationScanner;


	public CommonEditor.HostLanguage getHostLanguage() {return hostLanguage;}
	public void setHostLanguage(CommonEditor.HostLanguage lang) {this.hostLanguage = lang;}
	/**
	 * @return the embeddedLanguage
	 */
	public String getEmbeddedLanguage() {
		return embeddedLanguage;
	}
	/**
	 * @param language the embeddedLanguage to set
	 */
	public void setEmbeddedLanguage(String language) {
		this.embeddedLanguage = language;
	}
	/**
	 * @return the word used to filter the proposals list
	 */
	public String getFilterWord() {
		return filterWord;
	}
	/**
	 * @param word the word used to filter the proposals list
	 */
	public void setFilterWord(String word) {
		this.filterWord = word;
	}
	/**
	 * @param ast the ast to set
	 */
	public void setAst(Object ast) {
		this.ast = ast;
	}
	/**
	 * @return the ast
	 */
	public Object getAst() {
		return ast;
	}
	/**
	 * @return the partListener
	 */
	public Object getPartListener() {
		return partListener;
	}
	/**
	 * @param parseController the parseController to set
	 */
	public void setParseController(BaseParseController parseController) {
		this.parseController = parseController;
	}
	/**
	 * @return the parseController
	 */
	public BaseParseController getParseController() {
		return parseController;
	}
	/**
	 * @param partListener the partListener to set
	 */
	public void setPartListener(Object partListener) {
		this.partListener = partListener;
	}
	public IFile getInputFile() {
		return inputFile;
	}
	public void setInputFile(IFile inputFile) {
		this.inputFile = inputFile;
	}
	
	public boolean isDefined(String	environment){
		return definedSet.contains(environment);
	}
	public void setDefined(String environment){setDefined(environment, true);}
	public void setDefined(String environment, boolean isDefined){
		if(isDefined){
			definedSet.add(environment);
		}else definedSet.remove(environment);
		
	}
		
	/**
	 * @param parserWrapper the parserWrapper to set
	 */
	public void setParserWrapper(ParserWrapper parserWrapper) {
		this.parserWrapper = parserWrapper;
	}
	/**
	 * @return the parserWrapper
	 */
	public ParserWrapper getParserWrapper() {
		return parserWrapper;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public IDocument getDocument() {
		return document;
	}
	public void setDocument(IDocument document) {
		this.document = document;
	}
	public EmbeddedLocationScanner getEmbeddedLocationScanner() {
		return embeddedLocationScanner;
	}
	public void setEmbeddedLocationScanner(
			EmbeddedLocationScanner embeddedLocationScanner) {
		this.embeddedLocationScanner = embeddedLocationScanner;
	}
}
