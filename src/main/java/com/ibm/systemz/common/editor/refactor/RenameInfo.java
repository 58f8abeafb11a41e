package com.ibm.systemz.common.editor.refactor;

import com.ibm.systemz.common.editor.cache.CharsetEncoding;

import org.eclipse.core.resources.IFile;

/**
 * This class defines the information necessary for tying together
 * the rename refactoring elements created by a language editor
 */
public class RenameInfo {

	/** The file being edited **/
	public IFile sourceFile;
	
	/** Starting offset of the cursor position selection where a rename is triggered **/
	public int startOffset;
	
	/** Ending offset of the cursor position selection where a rename is triggered **/
	public int endOffset;
	
	/** Name of the current element being identified for a rename **/
	public String oldName;
	
	/** Name that the element should be renamed to **/
	public String newName;
	
	/** Right margin for the source **/
	public int marginR = 73;
	
	/** The character encoding in which the file is encoded in */
	public CharsetEncoding encodingCache;
}
