/*
 * Lines up an editor's document with a preprocessor's output file line by line, turns each run of
 * differing lines into a document line range plus the output text for it, and records these as
 * preprocessor markers on the editor's file. The config-driven synchEditor reads the output file's
 * path from a persistent property and runs an instance; run builds two comparators, calls
 * RangeDifferencer and passes the resulting map to updateMarkersAndParser. The extension-driven
 * synchEditor gets the same kind of map directly from an IPreprocessorExtension.
 * updateMarkersAndParser keeps markers whose position still matches, creates missing ones and
 * deletes stale ones, then hands the line-to-text map and queued document events to the parse
 * controller. The comparators share the outer instance's config, encoding cache and monitor, and
 * abort a running comparison by throwing ArithmeticException when that monitor is cancelled.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.IEditorConstants;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.cache.CharsetEncoding;
import com.ibm.systemz.common.editor.preferences.PreprocessorIntegrationConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.ILineRange;
import org.eclipse.jface.text.source.LineRange;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Does the compare-and-mark pass for one editor against one preprocessed file; the static methods
 * can also be called without an instance.
 */
public class MarkPreprocessorStatementsRunnable implements
		IRunnableWithProgress, IEditorConstants {

	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	ITextEditor editor;
	IFile preprocessedFile;
	SectionedParseController<?> parseController = null;
	PreprocessorIntegrationConfig config;
	/**
	 * Set in run to the SubMonitor before the comparison starts; rangesEqual dereferences it to
	 * poll for cancellation, so comparators must not compare before run has set it.
	 */
	IProgressMonitor monitorReference = null;
	/**
	 * A clone made at construction; rangesEqual uses it to turn configured byte columns into char
	 * offsets when the text holds multi-byte characters.
	 */
	CharsetEncoding encodingCache = null;

	public MarkPreprocessorStatementsRunnable(ITextEditor editor,
			IFile preprocessedFile,
			SectionedParseController<?> parseController,
			PreprocessorIntegrationConfig config) {
		super();
		this.editor = editor;
		this.preprocessedFile = preprocessedFile;
		this.parseController = parseController;
		this.config = config;
		// parseController must be non-null, since it is dereferenced here.
		this.encodingCache = parseController.cloneCharsetEncodingCache();
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		Tracer.trace(MarkPreprocessorStatementsRunnable.class,
				3, "run"); //$NON-NLS-1$

		// Only file-backed editors are handled; for any other input, or an already cancelled
		// monitor, run does nothing.
		if (editor.getEditorInput() instanceof IFileEditorInput
				&& !monitor.isCanceled()) {
			// preload the monitor
			int numToExec = 100;
			// 100 units: 10 are reported after reading the output file and 80 go to the comparison
			// child.
			SubMonitor progress = SubMonitor.convert(monitor, numToExec);
			monitorReference = progress;
			IFile editorFile = ((IFileEditorInput) editor.getEditorInput())
					.getFile();
			IDocument document = editor.getDocumentProvider().getDocument(
					editor.getEditorInput());
			// The document is the left side and the output file the right side, so left indices
			// are document lines and right indices are output-file lines.
			DocumentLineComparator documentComparator = new DocumentLineComparator(
					document, parseController.cloneCharsetEncodingCache());
			progress.setTaskName(Messages.PREPROCESSOR_INTEGRATING_TASK);

			progress.subTask(Messages.PREPROCESSOR_READING_OUTPUT_FILE);
			// Reads the entire output file into memory in the constructor.
			FileLineComparator fileComparator = new FileLineComparator(
					preprocessedFile,
					parseController.cloneCharsetEncodingCache());
			progress.worked(10);
			if (progress.isCanceled())
				return;
			progress.subTask(Messages.PREPROCESSOR_ANALYSING);
			IProgressMonitor child = progress.newChild(80);
			RangeDifference[] differences = null;
			Tracer.trace(this, 2, "Preprocessor compare start: " + System.currentTimeMillis()); //$NON-NLS-1$
			// the comparators raise an ArithmeticException when cancelled
			try
			{
				// Lines count as equal when rangesEqual finds them equal after applying the
				// configured column, whitespace and case rules.
				differences = RangeDifferencer.findDifferences(child,
						documentComparator, fileComparator);
			}
			catch (ArithmeticException ae){}
			Tracer.trace(this, 2, "Preprocessor compare end: " + System.currentTimeMillis()); //$NON-NLS-1$
			Tracer.trace(MarkPreprocessorStatementsRunnable.class,
					2,
					" found:" + (differences == null ? 0 : differences.length)); //$NON-NLS-1$

			// Checked before differences is used.
			if (progress.isCanceled())
				return;
			child.done();
			progress.subTask(Messages.PREPROCESSOR_UPDATING);
			// Keys are line ranges in the document; values are the output-file text that stands
			// for them.
			HashMap<ILineRange, String> replacements = new HashMap<ILineRange, String>(
					differences.length);

			try {
				/* gather info on the differences */
				int position = 1;
                for (RangeDifference diff : differences) {
                    StringBuffer replacement = null;
                    int rstart = diff.leftStart();
                    replacement = new StringBuffer();
                    // when the last difference starts on an empty line, the
                    // region is the preceding line up to that empty line
                    final int docNumOfLines = document.getNumberOfLines();
                    final int charStart;
                    final int regionStart;
                    int charEnd;
                    final int regionEnd;
                    if (differences.length == position
                        && document.getLineLength(rstart) == 0
                        && docNumOfLines > 1) {
                        charStart = document.getLineOffset(rstart - 1);
                        regionStart = charStart;
                        charEnd = document.getLineOffset(rstart);
                        regionEnd = charEnd;
                        replacement.append(document.get(charStart, charEnd
                            - charStart));
                        replacement.append("\n"); //$NON-NLS-1$

                    }
                    else {
                        /*
                         * chars to replace defined by regionEnd-regionStart are the
                         * lines that have been changed by the preprocessor
                         */
                        final int leftLength = diff.leftLength();
                        charStart = document.getLineOffset(rstart);
                        regionStart = charStart;
                        // leftLength 0 means the output inserted lines; the region is then
                        // zero-width at the start of line rstart.
                        charEnd = charStart; // just to insert
                        // if we are replacing lines, the region ends before
                        // the delimiter of the last replaced line
                        if (leftLength != 0) {
                            charEnd = document.getLineOffset(rstart + leftLength - 1)
                                + document.getLineLength(rstart + leftLength - 1);
                                final String endLineDelimiter = document.getLineDelimiter(
                                rstart + leftLength - 1);
                                if (endLineDelimiter != null){
				                	charEnd -= endLineDelimiter.length();
				                }
                        }
                        regionEnd = charEnd;
                    }
                    // Output lines are joined with "\n" and get no trailing newline.
                    if (diff.rightLength() > 0) {
                        for (int i = 0; i < diff.rightLength(); i++) {
                            if (i > 0) {
                                replacement.append("\n"); //$NON-NLS-1$
                            }
                            replacement
                                .append(fileComparator.getLine(diff.rightStart() + i));
                        }
                    }
                    /*
                     * if the range character length is zero length indicating
                     * an insert, then we report on a line range of length zero
                     */
                    final int startLine = document.getLineOfOffset(regionStart);
                    final int endLine = document.getLineOfOffset(regionEnd);
                    final int rangeLength = charStart == charEnd ? 0 : ((endLine
                        - startLine) + 1);
                    replacements.put(new LineRange(startLine, rangeLength),
                        replacement.toString());
                    position++;
                }
			} catch (BadLocationException e) {
				e.printStackTrace();
				return;
			}
			updateMarkersAndParser(replacements, editorFile, document,
					parseController, progress);
		}
	}

	/**
	 * Runs inside IWorkspace.run with a null rule and AVOID_UPDATE, so the marker creations and
	 * deletions happen as one workspace operation. The passed monitor is the one that is marked
	 * done.
	 */
	public static void updateMarkersAndParser(Map<ILineRange, String> replacements, IFile editorFile, IDocument document,final SectionedParseController<?> parseController, IProgressMonitor monitor) {
		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor)
						throws CoreException {
					// Keyed by start line only, so two ranges starting on the same line keep just
					// one text.
					HashMap<Integer, String> lineReplacements = new HashMap<Integer, String>();
					// Collected during marker work and queued only after the new replace map is
					// set on the parse controller.
					Vector<DocumentEvent> documentEvents = new Vector<DocumentEvent>();

					// try to reuse existing.
					Tracer.trace(MarkPreprocessorStatementsRunnable.class,
							1, "updateMarkersAndParser" + " #ranges=" + replacements.size()); //$NON-NLS-1$ //$NON-NLS-2$
					for (ILineRange range : replacements.keySet()) {
						Tracer.trace(MarkPreprocessorStatementsRunnable.class,
								2, "updateMarkersAndParser" + ": range(" + range.getStartLine() + "," + range.getNumberOfLines() + "): " + replacements.get(range)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
					try {
						// Only markers of this type set directly on the editor's file, without
						// subtypes.
						IMarker[] existingMarkers = editorFile.findMarkers(
								"com.ibm.systemz.common.editor.jface.editor.preprocessormarker", false, //$NON-NLS-1$
								IResource.DEPTH_ONE);
						for (ILineRange range : replacements.keySet()) {
							int line = range.getStartLine();
							lineReplacements.put(line, replacements
									.get(range));
							int charStart = document.getLineOffset(line);
							// A zero-line range ends where it starts; otherwise the end is the
							// last line's offset plus its length, which getLineInformation gives
							// without the delimiter.
							int charEnd = (0 == range
									.getNumberOfLines()) ? charStart
									: document
											.getLineInformation(range
													.getStartLine()
													+ range.getNumberOfLines()
													- 1).getOffset()
											+ document
													.getLineInformation(range
															.getStartLine()
															+ range
																	.getNumberOfLines()
															- 1)
													.getLength();

							// A match needs line, start and end all equal; the matched entry is
							// nulled so it cannot match again and is not deleted below.
							boolean foundExistingMatch = false;
							if (existingMarkers != null) {
								for (int i = 0; i < existingMarkers.length; i++) {
									if (existingMarkers[i] != null
											&& existingMarkers[i]
													.getAttribute(
															IMarker.LINE_NUMBER,
															-1) == line
											&& existingMarkers[i]
													.getAttribute(
															IMarker.CHAR_START,
															-1) == charStart
											&& existingMarkers[i]
													.getAttribute(
															IMarker.CHAR_END,
															-1) == charEnd) {
										foundExistingMatch = true;
										existingMarkers[i] = null;
										break;
									}
								}
							}

							// A kept marker gets an event only when its text differs from what the
							// parse controller holds for that line.
							if (foundExistingMatch) {
								// if the text of the marker for this line has
								// changed, need to fire a document event so
								// that it can be reported to the changed line.
								String existingReplacement = parseController
										.getPreparseMarkerText(line);
								String newReplacement = lineReplacements
										.get(line);
								// The event replaces the region with the document's own text
								// upper-cased, so its offset and length match the marker region
								// exactly.
								if ((null != existingReplacement)
										&& (null != newReplacement)
										&& false == existingReplacement
												.equals(newReplacement)) {
									// create a document event to force markers
									// to be reset On update of
									// parse maps in parser,
									documentEvents
											.add(new DocumentEvent(
													document,
													charStart,
													charEnd - charStart,
													document.get(
															charStart,
															charEnd
																	- charStart)
															.toUpperCase()));
								}
							} else { // create a new marker
								// New markers carry the same three attributes that the matching
								// above compares on the next call.
								IMarker marker = editorFile
										.createMarker("com.ibm.systemz.common.editor.jface.editor.preprocessormarker"); //$NON-NLS-1$
								marker
										.setAttribute(IMarker.LINE_NUMBER,
												line);
								marker
										.setAttribute(IMarker.CHAR_START,
												charStart);
								marker
										.setAttribute(IMarker.CHAR_END,
												charEnd);
								// create a document event to force markers to be
								// reset On update of parse maps in parser,
								documentEvents.add(new DocumentEvent(document,
										charStart, charEnd - charStart,
										document.get(charStart, charEnd
												- charStart).toUpperCase()));
							}
						}
						// now simply delete existing that didn't match
						if (existingMarkers != null) {
							// Entries still non-null matched no current range; an event covering
							// each one's old region is queued before it is deleted, and markers
							// without stored offsets are just deleted.
							for (int i = 0; i < existingMarkers.length; i++) {
								if (existingMarkers[i] != null) {
									int charStart = existingMarkers[i]
											.getAttribute(IMarker.CHAR_START, -1);
									int charEnd = existingMarkers[i]
											.getAttribute(IMarker.CHAR_END, -1);
									if (charStart > -1 && charEnd > -1)
										// create a document event to force
										// markers to be reset On update of
										// parse maps in parser,
										documentEvents.add(new DocumentEvent(
												document, charStart, charEnd
														- charStart, document
														.get(charStart,
																charEnd
																		- charStart)
														.toUpperCase()));

									existingMarkers[i].delete();
								}
							}
						}
					} catch (CoreException ce) {
						logException(ce);
					} catch (BadLocationException ble) {
						logException(ble);
					} finally {
						// Reached even after an exception, and done is called again below.
						monitor.done();
					}

					// Saved and set even when the marker work failed part way, with whatever lines
					// were gathered before the failure.
					PreprocessorIntegrationUtils.saveMarkerReplaceMap(
							editorFile, lineReplacements);
					// update marker and remap maps in parser.
					parseController.setPreparseMarkerReplaceMap(
							lineReplacements);

					// finally we need to update the parser of the marker
					// changes.
					for (DocumentEvent event : documentEvents) {
						// Queued after setPreparseMarkerReplaceMap, so the parser sees the new map
						// when it handles these events.
						parseController.queueDocumentEvent(event);
					}
					monitor.worked(1);
					monitor.done();
				}
			}
			, null, IWorkspace.AVOID_UPDATE, monitor);
		} catch (CoreException ce) {
			logException(ce);
		}
	}

	/*
	 * Compares lines, optionally ignoring columns on the left and right,
	 * blanks and tabs, and case, as configured.
	 */

	private abstract class PreprocessorComparator implements IRangeComparator {
		/**
		 * Applies the right-column cut, then the left-column cut, then whitespace removal, then
		 * the case rule, to both lines.
		 */
		public boolean rangesEqual(int this_line,
				IRangeComparator other_uncast, int that_line) {
			// Division by zero throws ArithmeticException, which unwinds
			// RangeDifferencer.findDifferences and is caught in run.
			if (monitorReference
					.isCanceled()) {
				// force an ArithmeticException to abort the comparison
				@SuppressWarnings("unused")
				int oops = 2/0;

			}
			String this_content = getLine(this_line);
			String that_content = ((PreprocessorComparator) other_uncast)
					.getLine(that_line);
			boolean containsMultipleByteChars = encodingCache != null
					&& encodingCache
							.containsMultipleByteCharacters();

			// A value of -1 turns this off; otherwise a line keeps only its first ignoreRight
			// characters, e.g. 72 keeps chars 0 to 71 of an 80-char line.
			if (config.ignoreRight > -1) {
				int ignoreRight = config.ignoreRight;
				if (containsMultipleByteChars) {
					/*
					 * the configured column is a byte offset, so convert it
					 * to a char offset in this line
					 */
					ignoreRight = encodingCache
							.convertByteOffsetToCharOffset(this_content
									.toCharArray(), ignoreRight);
					// A result of -1 from the conversion means it could not be done, so the raw
					// byte value is used as a char offset.
					if (ignoreRight == -1) {
						// the conversion failed, fall back to the
						// configured value
						ignoreRight = config.ignoreRight;
					}
				}
				if (this_content.length() > ignoreRight) {
					this_content = this_content.substring(0, ignoreRight);
				}
				// reset to the byte offset
				ignoreRight = config.ignoreRight;
				if (containsMultipleByteChars) {
					ignoreRight = encodingCache
							.convertByteOffsetToCharOffset(that_content
									.toCharArray(), ignoreRight);
					if (ignoreRight == -1) {
						// the conversion failed, fall back to the
						// configured value
						ignoreRight = config.ignoreRight;
					}
				}
				if (that_content.length() > ignoreRight) {
					that_content = that_content.substring(0, ignoreRight);
				}
			}

			// Runs on text already cut on the right, so with ignoreLeft 6 and ignoreRight 72 chars
			// 6 to 71 remain.
			if (config.ignoreLeft > -1) {
				int ignoreLeft = config.ignoreLeft;
				if (containsMultipleByteChars) {
					/*
					 * the configured column is a byte offset, so convert it
					 * to a char offset in this line
					 */
					ignoreLeft = encodingCache
							.convertByteOffsetToCharOffset(this_content
									.toCharArray(), ignoreLeft);
					if (ignoreLeft == -1) {
						// the conversion failed, fall back to the
						// configured value
						ignoreLeft = config.ignoreLeft;
					}
				}
				// A line not longer than ignoreLeft becomes empty, so any two such short lines
				// compare equal.
				if (this_content.length() > ignoreLeft) {
					this_content = this_content.substring(ignoreLeft);
				} else {
					this_content = ""; //$NON-NLS-1$
				}
				// reset to byte offset
				ignoreLeft = config.ignoreLeft;
				if (containsMultipleByteChars) {
					ignoreLeft = encodingCache
							.convertByteOffsetToCharOffset(that_content
									.toCharArray(), ignoreLeft);
					if (ignoreLeft == -1) {
						// the conversion failed, fall back to the
						// configured value
						ignoreLeft = config.ignoreLeft;
					}
				}
				if (that_content.length() > ignoreLeft) {
					that_content = that_content.substring(ignoreLeft);
				} else {
					that_content = ""; //$NON-NLS-1$
				}
			}

			// Only spaces and tabs are removed; other whitespace still counts.
			if (config.ignoreWhiteSpace) {
				StringBuffer buf = new StringBuffer(this_content.length());
				for (int i = 0; i < this_content.length(); i++) {
					char ch = this_content.charAt(i);
					if (ch == ' ' || ch == '\t') {
						continue;
					} else {
						buf.append(ch);
					}
				}
				this_content = buf.toString();

				buf = new StringBuffer(that_content.length());
				for (int i = 0; i < that_content.length(); i++) {
					char ch = that_content.charAt(i);
					if (ch == ' ' || ch == '\t') {
						continue;
					} else {
						buf.append(ch);
					}
				}
				that_content = buf.toString();
			}
			if (config.ignoreCase) {
				return this_content.equalsIgnoreCase(that_content);
			} else {
				return this_content.equals(that_content);
			}
		}

		/**
		 * Returning false makes the differencer compare every pair of ranges.
		 */
		public boolean skipRangeComparison(int this_length,
				int that_length, IRangeComparator other_uncast) {
			return false;
		}

		/**
		 * Also used by run to fetch output-file text for the replacements.
		 */
		public abstract String getLine(int index);

	}

	private class FileLineComparator extends PreprocessorComparator {
		/**
		 * Holds the output file's lines without line terminators, as readLine returns them.
		 */
		public ArrayList<String> lines = new ArrayList<String>();

		public FileLineComparator(IFile file,
				CharsetEncoding charsetEncoding) {
			super();
			// Decoded with the file's own charset; if reading fails the list keeps the lines read
			// so far, possibly none.
			try (InputStream is = file.getContents(false);
					BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, file.getCharset()))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			} catch (UnsupportedEncodingException e) {
				logException(e);
			} catch (CoreException e) {
				logException(e);
			} catch (IOException e) {
				logException(e);
			}
			Tracer.trace(FileLineComparator.class, 2,
					" file:" + lines.size()); //$NON-NLS-1$
		}

		public int getRangeCount() {
			return lines.size();
		}

		/**
		 * An index past the last line throws IndexOutOfBoundsException.
		 */
		public String getLine(int i) {
			return lines.get(i);
		}

	}

	private class DocumentLineComparator extends PreprocessorComparator {
		public IDocument document = null;

		public DocumentLineComparator(IDocument document,
				CharsetEncoding charsetEncoding) {
			super();
			this.document = document;
			Tracer.trace(DocumentLineComparator.class, 2,
					" document:" + document.getNumberOfLines()); //$NON-NLS-1$
		}

		public int getRangeCount() {
			return document.getNumberOfLines();
		}

		/**
		 * Returns the line's text without its delimiter, or null when the index is out of range.
		 */
		public String getLine(int i) {
			String retval = null;

			try {
				int offset = document.getLineOffset(i);
				int length = document.getLineLength(i);
				String delim = document.getLineDelimiter(i);
				if (delim != null) {
					length -= delim.length();
				}
				retval = document.get(offset, length);
			} catch (BadLocationException e) {
				logException(e);
			}
			return retval;
		}
	}

	/**
	 * Returns false when the editor is dirty, has no file input or the extension's work is
	 * cancelled. It returns true otherwise, even when the extension threw or gave null and no
	 * markers were updated.
	 */
	public static boolean synchEditor(ITextEditor editor,
			SectionedParseController<?> parseController,
			IProgressMonitor monitor, IPreprocessorExtension extension) {
		if (false == editor.isDirty()
				&& editor.getEditorInput() instanceof IFileEditorInput) {
			// 3 units: 2 for the extension's transformations and 1 for the marker update.
			SubMonitor progress = SubMonitor.convert(monitor, 3);
			IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
			IDocument document = editor.getDocumentProvider().getDocument(
					editor.getEditorInput());
			String name = extension.getPreprocessorBehaviorName(file);
			progress.subTask((Messages.bind(
					Messages.PREPROCESSOR_INVOKING_EXTENSION_TASK, name)));
			SubMonitor child = progress.newChild(2);

			Map<ILineRange, String> replacements = null;
			try{
				replacements = extension.getPreprocessorBehaviorTransformations(
					file, document, child);
			}catch(Exception error){
				logException(error);
			}

			// A cancelled child means no markers are touched.
			if (child.isCanceled()) return false;
			child.done();
			if (replacements != null) {
				progress.subTask(Messages.PREPROCESSOR_ANALYSING);
				updateMarkersAndParser(replacements, file, document,
					parseController, progress.newChild(1));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the compare-and-mark pass synchronously on the caller's thread. It returns true
	 * whenever the output-path property is set, even if the file it names does not exist.
	 */
	public static boolean synchEditor(ITextEditor editor,
			SectionedParseController<?> parseController,
			IProgressMonitor monitor, PreprocessorIntegrationConfig config) {
		// pass off to MarkPreprocessorStatementsRunnable
		if (false == editor.isDirty()
				&& editor.getEditorInput() instanceof IFileEditorInput) {
			IFile editorFile = ((IFileEditorInput) editor.getEditorInput())
					.getFile();

			String initialPath = null;

			try {
				initialPath = editorFile
						.getPersistentProperty(QN_PREPROCESSOR_OUTPUT_PATH);
			} catch (CoreException ce) {
				logException(ce);
			}

			if (null == initialPath)
				return false;

			// The stored value is used as a full workspace path, resolved from the workspace root.
			IPath path = new Path(initialPath);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IFile preprocessedFile = root.getFile(path);

			if (preprocessedFile != null && preprocessedFile.exists()) {
				try {
					(new MarkPreprocessorStatementsRunnable(editor,
							preprocessedFile, parseController, config)).run(monitor);
				} catch (InvocationTargetException e) {
					logException(e);
				} catch (InterruptedException e) {
					logException(e);
				}
			}
			return true;

		} 
		else
		{
			return false;			
		}
	}

	/**
	 * Prints the stack trace and also sends the exception to the Tracer at level 1.
	 */
	private static void logException(Exception e) {
		e.printStackTrace();
		Tracer.trace(MarkPreprocessorStatementsRunnable.class, 1,
				"", e); //$NON-NLS-1$

	}
}
