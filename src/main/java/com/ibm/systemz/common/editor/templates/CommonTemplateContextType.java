/*
 * Expands template text before insertion so that each line after the first lines up with the
 * column where the template starts. resolve reads an optional missing-prefix width and rewrites
 * every line delimiter to the document default, shifting variable offsets to match.
 * generateReplacementBuffer then prepends the start column's spaces to later lines, and each
 * variable offset moves by the indentation added before it. If a selection variable sits past its
 * line start, the stored selection text is re-indented after the subclass's left code margin; the
 * base resolve then runs for every context.
 */
package com.ibm.systemz.common.editor.templates;

import com.ibm.systemz.common.editor.Tracer;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.text.edits.MalformedTreeException;

public abstract class CommonTemplateContextType extends TemplateContextType {
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	// Variable defining "missing prefix", specific to LPEX Implementation
	public static final String VARIABLE_LPEX_MISSING_PREFIX = "com.ibm.lpex.missingPrefixLength";
	
	/**
	 * The constructor registers the global variable resolvers that every instance supports.
	 */
	public CommonTemplateContextType() {
		addGlobalResolvers();
	}

	private void addGlobalResolvers()
	{
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.WordSelection());
		addResolver(new GlobalTemplateVariables.LineSelection());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new GlobalTemplateVariables.Date());
		addResolver(new GlobalTemplateVariables.Year());
		addResolver(new GlobalTemplateVariables.Time());
		addResolver(new GlobalTemplateVariables.User());
	}
	
	/**
	 * This method resolves the context type for the template
	 * @throws BadLocationException 
	 * @throws MalformedTreeException 
	 */
	public void resolve(TemplateBuffer buffer, TemplateContext context) throws MalformedTreeException, BadLocationException
	{
		// Indentation applies only to writable document contexts; other contexts go straight to
		// the base resolve.
		if(!context.isReadOnly() && context instanceof DocumentTemplateContext)
		{
			DocumentTemplateContext dtContext = (DocumentTemplateContext) context;
			

			// Support for prefix missing from LPEX prefix
			int trimmedPrefix = 0;
			// The width is set by the completion processor from LPEX sequence numbers; an
			// unparsable value leaves it at zero.
			if (dtContext.getVariable(CommonTemplateContextType.VARIABLE_LPEX_MISSING_PREFIX) != null)
				try {
					trimmedPrefix = Integer.valueOf(
							dtContext.getVariable(CommonTemplateContextType.VARIABLE_LPEX_MISSING_PREFIX).toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			
			String dl[] = dtContext.getDocument().getLegalLineDelimiters();
			
			Vector<String> delimiters = new Vector<String>(dl.length);
			for(String d:dl)
				delimiters.add(d);
			
			// Longest first, so a two-character delimiter such as "\r\n" matches before the "\r"
			// it starts with.
			Collections.sort(delimiters, new Comparator<String>(){
				public int compare(String object1, String object2) {
					return object2.length() - object1.length();
				}			
			});
			
			StringBuffer replacement = new StringBuffer(buffer.getString().length() * 2);
			Vector<Integer> lineOffsets = new Vector<Integer>(8);
		
			try {
				int lineNumber = dtContext.getDocument().getLineOfOffset(dtContext.getStart());
				int lineOffset = dtContext.getDocument().getLineOffset(lineNumber);
				// Indent width is the template start's column minus the missing prefix. For
				// example, start column 12 with a missing prefix of 6 gives 6 spaces.
				int capacity = dtContext.getStart() - lineOffset - trimmedPrefix;
				
				StringBuffer indent = new StringBuffer(capacity);
				for (int i = 0; i < capacity; i++)
					indent.append(" ");
				
				int selectionOffset = -1;
				String original = convertLineDelimiters(buffer, delimiters, 
						TextUtilities.getDefaultLineDelimiter(dtContext.getDocument()));  
				
				generateReplacementBuffer(original, replacement, indent, delimiters, lineOffsets, false, trimmedPrefix);  
				for (TemplateVariable variable : buffer.getVariables()) {
					for (int o = 0; o < variable.getOffsets().length; o++) {
						// Each lineOffsets entry is the start of a line after the first. An offset
						// at or past entry j lies on line j+2, which had j+1 indents added before
						// it. With capacity 4, an offset on the third line (j = 1) moves by 8;
						// offsets on the first line match no entry and stay put.
						for (int j = lineOffsets.size() - 1; j >= 0; j--) {
							if (variable.getOffsets()[o] >= lineOffsets.get(j)) {
								// Only the first line or word selection variable found on a later
								// line records its column within that line; one on the first line
								// leaves selectionOffset at -1.
								if (selectionOffset == -1 && (variable.getName().equals("line_selection") || variable.getName().equals("word_selection"))) // need to find the offset of the start of the current line.
									selectionOffset = variable.getOffsets()[o] - lineOffsets.get(j);
								
								variable.getOffsets()[o] += capacity * (j + 1);
								break;
							}
						}
					}
				}
				
				//code to add initial indent to selections that start the template(s)
				if (selectionOffset > 0) {
					// A selection variable at column 3 gives a 3-space indent, which the selection
					// mode of generateReplacementBuffer inserts past the left code margin.
					indent = new StringBuffer(selectionOffset);
					for (int i = 0; i < selectionOffset; i++)
						indent.append(" ");
					String selection = dtContext.getVariable("selection");
					if (selection != null && dtContext.getDocument().computeNumberOfLines(selection) >= 1) {
						StringBuffer selectionReplacement = new StringBuffer(selection.length() * 2);
						// Cleared so the line starts come from the selection's own text, not the
						// template's.
						lineOffsets.clear();
						generateReplacementBuffer(selection, selectionReplacement, indent, delimiters, lineOffsets, true, trimmedPrefix); // start fresh with the selection offsets
						dtContext.setVariable("selection", selectionReplacement.toString());
					}
				}
			}
			catch(BadLocationException ble){
				// The replacement is dropped, so the buffer keeps its unindented content, though
				// the base resolve still runs.
				Tracer.trace(CommonTemplateContextType.class,1, ble.getLocalizedMessage(), ble);
				ble.printStackTrace();
				replacement = null;
			}
			
			if (replacement != null)
				buffer.setContent(replacement.toString(), buffer.getVariables());
		}

		super.resolve(buffer, context);
	}
	
	/**
	 * This method converts everything to the default line delimiter for the document to make sure indents are kept
	 * @param tb
	 * @param delimiters
	 * @param targetDelimiter
	 * @return String
	 */
	private String convertLineDelimiters(TemplateBuffer tb, Vector<String> delimiters, String targetDelimiter) {
		String original = tb.getString();
		StringBuffer replacement = new StringBuffer(original.length());
		
		int lastDelimiterLocation = 0; 
		int delta = 0; //difference between delimiter sizes
		
		// Shifts go into copies while the tests use the unchanged offsets, so each is compared
		// with its position in the source text. For "a\r\nb" converted to "\n", delta is -1 and a
		// variable at offset 3 moves to 2.
		HashMap<TemplateVariable, int[]> newOffsets = new HashMap<TemplateVariable, int[]>(tb.getVariables().length);
		for (TemplateVariable variable : tb.getVariables())
			newOffsets.put(variable, TextUtilities.copy(variable.getOffsets()));
		
		for(int i = 0; i < original.length(); i++){
			for(int j = 0; j < delimiters.size(); j++){
				if(original.substring(i).startsWith(delimiters.get(j))){				
					replacement.append(original.substring(lastDelimiterLocation, i));
					replacement.append(targetDelimiter);
					delta = targetDelimiter.length() - delimiters.get(j).length();
					
					if(delta != 0){
						for (TemplateVariable variable : tb.getVariables())
							for(int k = 0; k < variable.getOffsets().length; k++){
								if(variable.getOffsets()[k] >= i){
									newOffsets.get(variable)[k] += delta;
								}
							}
					}
					lastDelimiterLocation = i + delimiters.get(j).length();
					// Skips the rest of the matched delimiter so its trailing characters are not
					// matched again.
					i += (delimiters.get(j).length() - 1);
					break;
				}
			}
		}

		// Text after the last delimiter, or the whole string when none is found, is appended
		// unchanged.
		replacement.append(original.substring(lastDelimiterLocation));
		
		for (TemplateVariable variable : tb.getVariables())
			variable.setOffsets(newOffsets.get(variable));

		return replacement.toString();
	}

	/**
	 * Column width, counted from line start, that selection lines keep ahead of the inserted
	 * indent.
	 */
	protected abstract int getLeftCodeMargin();
	
	/**
	 * This method determines the correct indentation of the template,
	 * keeping the left code margin of selections.
	 * @param original
	 * @param replacement
	 * @param indent
	 * @param delimiters
	 * @param lineOffsets used to store the starts of new lines
	 */
	protected void generateReplacementBuffer(String original, StringBuffer replacement, StringBuffer indent, Vector<String> delimiters, Vector<Integer> lineOffsets, boolean isSelectionVariable, int trimmedPrefix)
	{
		// For example, a margin of 7 with a missing prefix of 6 leaves 1.
		int leftCodeMargin = getLeftCodeMargin() - trimmedPrefix;
		int lastDelimiterLocation = 0;
		
		for(int i = 0; i < original.length(); i++)
		{
			for(int j = 0; j < delimiters.size(); j++)
			{
				if(original.substring(i).startsWith(delimiters.get(j)))
				{
					// The first line, seen while lineOffsets is still empty, is copied without
					// indent because it continues the line the template is inserted into.
					if(lineOffsets.size() > 0)
					{
						if (isSelectionVariable) {
							// In selection mode, a line longer than the margin gets the indent
							// after its first leftCodeMargin characters. With margin 7 and indent
							// 3, "123456 MOVE A" becomes "123456 ", three spaces, then "MOVE A";
							// shorter lines are copied as they are.
							if (i - lastDelimiterLocation > leftCodeMargin)
							{
								replacement.append(original.substring(lastDelimiterLocation, lastDelimiterLocation+leftCodeMargin));
								replacement.append(indent.toString());
								replacement.append(original.substring(lastDelimiterLocation+leftCodeMargin, i+delimiters.get(j).length()));
							}
							else
								replacement.append(original.substring(lastDelimiterLocation, i+delimiters.get(j).length()));
						}
						
						else { 
							// In template mode every later line gets the full indent in front.
							replacement.append(indent.toString());
							replacement.append(original.substring(lastDelimiterLocation, i+delimiters.get(j).length()));
						}
					}
					else
						replacement.append(original.substring(lastDelimiterLocation, i+delimiters.get(j).length()));

					// Positions are recorded in the input string before any indent, which is what
					// resolve compares variable offsets against.
					lineOffsets.add(i+delimiters.get(j).length());
					lastDelimiterLocation = i+delimiters.get(j).length();
					i += (delimiters.get(j).length() - 1);
					break;
				}
			}
		}
		
		// The last line, which has no trailing delimiter, follows the same rules; with no
		// delimiter at all the input is copied unchanged.
		if(lineOffsets.size() > 0)
		{ 
			if (isSelectionVariable) {
				if (original.length() - lastDelimiterLocation > leftCodeMargin)
				{
					replacement.append(original.substring(lastDelimiterLocation, lastDelimiterLocation+leftCodeMargin));
					replacement.append(indent.toString());
					replacement.append(original.substring(lastDelimiterLocation+leftCodeMargin));
				}
				else replacement.append(original.substring(lastDelimiterLocation));
			}

			else { 
				replacement.append(indent.toString());
				replacement.append(original.substring(lastDelimiterLocation));
			}
		}
		else
			replacement.append(original.substring(lastDelimiterLocation));
	}
}
