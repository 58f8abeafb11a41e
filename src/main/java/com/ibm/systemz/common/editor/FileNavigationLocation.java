package com.ibm.systemz.common.editor;

import com.ibm.lpex.alef.LpexAbstractTextEditor;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;
import com.ibm.systemz.common.editor.parse.SectionedPrsStream;

import lpg.runtime.IAst;
import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * This is just a container to store the location of a file where the navigation can be initiated
 * from.
 *
 */
public class FileNavigationLocation {
	
	public String fileFullPath;
	public String compilationUnitFullPath;
	
	public int offset;
	public int length;
	public int lineNumber;
	public int streamOffset;
	public int streamColumn;
	
	public boolean isPreprocessorExpansion = false; 
	
	/**
	 * Spans the node from its first to its last token. End offsets are inclusive.
	 */
	public FileNavigationLocation(IAst astNode) {
		//Initialize the parameters of this file definition based on the ASTNode
		int nodeStart = astNode.getLeftIToken().getStartOffset();
		int nodeEnd = astNode.getRightIToken().getEndOffset();
		//if the end of the node is smaller than the start of the node, set the end to be equal to the start.
		if (nodeEnd < nodeStart) {
			nodeEnd = nodeStart;
		}
		
		lineNumber = astNode.getLeftIToken().getLine();
		fileFullPath = astNode.getLeftIToken().getILexStream().getFileName();
		streamOffset = nodeStart; //for the main source files, there is no compilation unit other than the source file, 
		//this offset will be used to determine which stream mapping 
		streamColumn = astNode.getLeftIToken().getColumn();
		SectionedPrsStream compilationRootPrsStream = (SectionedPrsStream) astNode.getLeftIToken().getIPrsStream();
		// Walks parent streams to the outermost one; a stream that is its own parent ends the
		// walk.
		while (compilationRootPrsStream.getParent()!=null) {
			SectionedPrsStream parentStream = compilationRootPrsStream.getParent();
			if (parentStream == compilationRootPrsStream) {
				//we are done
				break;
			} else {
				compilationRootPrsStream = parentStream;
			}
		} 
		// This can differ from fileFullPath when the node comes from an included source.
		compilationUnitFullPath = compilationRootPrsStream.getILexStream().getFileName();
		// Preprocessor tokens are relocated to their adjunct token in the source. streamOffset and
		// streamColumn keep the original token's values.
		if (PreprocessorIntegrationUtils.isTokenLocatedInPreprocessorStream(astNode.getLeftIToken())) {
			//we need to find the preprocessor adjunct containing this element
			IToken preprocessorAdjunctToken = PreprocessorIntegrationUtils.getPreprocessorAdjunctContainingToken(astNode.getLeftIToken());
			//check if we find the preprocessor adjunct, otherwise fallback to the original offsets
			if (preprocessorAdjunctToken != null) {
				nodeStart = preprocessorAdjunctToken.getStartOffset();
				nodeEnd = preprocessorAdjunctToken.getEndOffset();
				lineNumber = preprocessorAdjunctToken.getLine();
				//if the end of the node is smaller than the start of the node, set the end to be equal to the start.
				if (nodeEnd < nodeStart) {
					nodeEnd = nodeStart;
				}
				fileFullPath = preprocessorAdjunctToken.getILexStream().getFileName();
				this.isPreprocessorExpansion = true;
			}			
		}
		//now update the length and offset;
		offset = nodeStart;
		// Inclusive end: start 10 and end 14 give length 5.
		length = nodeEnd - nodeStart + 1;
	}
	
	public IEditorPart findExistingEditor() {
		IEditorPart editorPart = null; 
		if (fileFullPath != null) {
			IPath newPath = new Path(fileFullPath);
			IFile newFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newPath);
			if (newFile!=null) {
				// Searches only the active window's active page.
				editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findEditor(new FileEditorInput(newFile));
			}
		}
		return editorPart;
	}
	
	public void jumpToFileNavigationLocation(IEditorPart editorPart, boolean activateEditor) {
		
		if (editorPart!=null) {
			// Editors of other types get no selection but are still activated or brought to top.
			if (editorPart instanceof AbstractTextEditor) {
				((AbstractTextEditor) editorPart).selectAndReveal(offset, length);
			} else if (editorPart instanceof LpexAbstractTextEditor) {
				((LpexAbstractTextEditor) editorPart).selectAndReveal(offset, length);	
			}
			if (activateEditor) {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editorPart);
			} else {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().bringToTop(editorPart);
			}
		}
	}
}
