/*
 * Turns parser messages into editor annotations and applies them to the editor's annotation model
 * in batches. Messages reported between startMessageGroup and endMessageGroup wait in a
 * pending-addition map, and clearMessages(int, ...) and clearMessageGroup only queue deletion
 * requests. endMessageGroup resolves those requests against the per-group record of annotations
 * this handler has placed, trims the additions to a problem cap, and sends deletions and additions
 * to the model in one replaceAnnotations call on the UI thread. Removal works only through that
 * per-group record, so an annotation placed in the model by other code is never removed here.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lpg.runtime.IMessageHandler;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.services.IDisposable;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public abstract class CommonLpexMessageHandler
	implements IMessageHandler, IMessageHandlerExtension, MessageHandler, IDisposable
{
	/**
	 * Special "marker" to avoid showing parser error message on annotation model.
	 */
	private boolean isEditorAnnotationEnabled;
 
	public static final String copyright = 
		"Licensed Materials - Property of IBM " +  //$NON-NLS-1$
		"5724T07 " +  //$NON-NLS-1$
		"(C) Copyright IBM Corp. 2010 " +  //$NON-NLS-1$
		"All Rights Reserved. " +  //$NON-NLS-1$
		"US Government Users Restricted Rights - Use, duplication or " +  //$NON-NLS-1$
		"disclosure restricted by GSA ADP Schedule " +  //$NON-NLS-1$
		"Contract with IBM Corp."; //$NON-NLS-1$

	public static final String BLANK_ICON_ANNOTATION_TYPE = "com.ibm.systemz.cobol.editor.core.blank"; //$NON-NLS-1$
	public static final String WARNING_ANNOTATION_TYPE = "org.eclipse.ui.workbench.texteditor.warning"; //$NON-NLS-1$
	
	/**
	 * Annotations reported in the current group, held until endMessageGroup applies them or
	 * startMessageGroup or resetMessageGroup discards them.
	 */
	private HashMap<Annotation,Position> batchAnnotationAdditions = new HashMap<Annotation,Position>();
	/**
	 * Deletion requests from clearMessages(int, ...) and clearMessageGroup; they are acted on only
	 * in endMessageGroup.
	 */
	private HashSet<AnnotationDeletionRequests> batchAnnotationDeletionRequests = new HashSet<AnnotationDeletionRequests>();
	
	/**
	 * Annotations this handler has put into the model, keyed by group name; the key is null while
	 * no group has been started. Range and group deletions, clearMessages and the problem cap all
	 * read this record.
	 */
	private Map<String, Set<Annotation>> currentAnnotations = new HashMap<String, Set<Annotation>>();
	private String messageGroup = null;

	/**
	 * Pairs an annotation with its position so the pending batch can be sorted by document offset
	 * when it is clipped to the cap.
	 */
	public class AnnotationSortable implements Comparable<AnnotationSortable> {

		Annotation ann;
		Position pos;

		public AnnotationSortable(Annotation ann, Position pos) {
			this.ann = ann;
			this.pos = pos;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof AnnotationSortable && ((AnnotationSortable)obj).ann == ann)
				return true;
			else return false;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		/**
		 * Orders by offset, then by length, then by identity hash; for example, offsets 40 and 12
		 * give 28, so the entry at offset 12 sorts first. The same annotation compares as 0.
		 */
		public int compareTo(AnnotationSortable o) {
			if (ann == o.ann) {
				return 0;
			} else {
				if (pos.offset != o.pos.offset) {
					return pos.offset - o.pos.offset;
				} else if (pos.length != o.pos.length) {
					return pos.length - o.pos.length;
				} else {
					return hashCode() - o.hashCode();
				}
			}
		}
	}
	
	protected ITextEditor editor = null;

	public CommonLpexMessageHandler(ITextEditor textEditor) {
		editor = textEditor;
	}
	
	/**
	 * A new input makes every annotation placed for the old input stale, so all of them are
	 * removed at once.
	 */
	public void setEditorInput(IEditorInput input) {
		clearMessages();
	}

	/**
	 * With the editor gone, later endMessageGroup and clearMessages calls return without touching
	 * a model. Annotations already in the model are left there.
	 */
	public void dispose() {
		editor = null;
		currentAnnotations.clear();
		batchAnnotationAdditions.clear();
		batchAnnotationDeletionRequests.clear();
	}

	/**
	 * Adding the same annotation again replaces its position.
	 */
	public void addAnnotation(Annotation annotation, Position position) {
		if (isEditorAnnotationEnabled) { 
			batchAnnotationAdditions.put(annotation, position);
		} 
	}

	public void handleSimpleMessage(String msg, int startOffset, int endOffset,
			int startCol, int endCol, int startLine, int endLine) {
		handleSimpleMessage(msg, startOffset, endOffset,
				startCol, endCol, startLine, endLine, null);
	}

	/**
	 * Offsets are inclusive, so start 10 and end 14 give Position(10, 5). Reversed offsets such as
	 * 14 and 10 are swapped first, but a negative end offset skips the swap.
	 */
	public void handleSimpleMessage(String msg, int startOffset, int endOffset,
			int startCol, int endCol, int startLine, int endLine,
			String annotationType) {
		
		if (!isEditorAnnotationEnabled)
			return;
		
		if (endOffset>=0 && endOffset < startOffset) {
			// Swap start and end offsets
			int temp = startOffset;
			startOffset = endOffset;
			endOffset = temp;
		}
		int length = 1 + endOffset - startOffset;
		Position pos = new Position(startOffset,length);
		if(annotationType == null){
			annotationType = WARNING_ANNOTATION_TYPE;
		}
		Annotation annotation = new Annotation(
				annotationType,
				false, 
				msg);
		addAnnotation(annotation, pos);
	
	}

	public void endMessageGroup() {		
		// do annotations
		if (editor != null) {
			IDocumentProvider provider = editor
					.getDocumentProvider();
			// Returning early keeps the queued deletion requests for a later call. The next
			// startMessageGroup still discards the pending additions.
			if (provider == null) {
				return;
			}
			final IAnnotationModel model = provider
					.getAnnotationModel(editor.getEditorInput());
			if (model == null)
				return;
			
			final HashSet<Annotation> deletions = new HashSet<Annotation>();
			for(AnnotationDeletionRequests request : batchAnnotationDeletionRequests) {
				// A request naming a group with no recorded annotations does nothing.
				if (currentAnnotations.containsKey(request.group)
						&& !currentAnnotations.get(request.group).isEmpty()) {
					
					// For group-deletions, no need to call getAnnotationIterator, just delete everything indiscriminately
					if (request.deleteWholeGroup) {
						deletions.addAll(currentAnnotations.get(request.group));
						currentAnnotations.get(request.group).clear(); 
					} else { // individual annotations
						// Asks the model for annotations in the requested range, with the edge
						// rules set by canStartBefore and canEndAfter. Only those recorded for the
						// request's group are removed, so other groups keep theirs. The model must
						// implement IAnnotationModelExtension2 for this cast.
						Iterator it = ((IAnnotationModelExtension2) model).getAnnotationIterator(request.startOffset, request.length, request.canStartBefore, request.canEndAfter);
						Annotation annotation;
						while (it.hasNext()) {
							annotation = (Annotation) it.next();
							
							if(currentAnnotations.get(request.group).contains(annotation)) {
								currentAnnotations.get(request.group).remove(annotation);
								deletions.add(annotation);
							}
		
						}
					}
				}
			}
			
			// For large files ... clip the set of items.
			int maximumAdditions = Math.max(0, getMaximumNumberOfProblemsSupported()-getCurrentNumberOfMessages());
			// The cap counts annotations already shown, after the deletions above have left the
			// record. With the default 200 and 150 current, at most 50 pending additions are kept;
			// with 210 current, max(0, ...) gives 0 and all are dropped.
			int additionsAvailable = batchAnnotationAdditions.size();
			if (additionsAvailable > maximumAdditions) {
				// Shedding some weight
				if (maximumAdditions!=0) {
					// Keeps the earliest entries by offset, so when the batch is clipped, problems
					// near the start of the document are the ones kept.
					ArrayList<AnnotationSortable> list = new ArrayList<AnnotationSortable>(batchAnnotationAdditions.size());
					Iterator it = batchAnnotationAdditions.keySet().iterator();
					while (it.hasNext()) {
						Annotation next = (Annotation)it.next();
						list.add(new AnnotationSortable(next,batchAnnotationAdditions.get(next)));
					}
					// Sort it in the natural order (by offset)
					Collections.sort(list);
					batchAnnotationAdditions.clear();
					for (int i = 0; i<maximumAdditions;i++) {
						batchAnnotationAdditions.put(list.get(i).ann,list.get(i).pos);
					}
				} else {
					// Drop all the weight
					batchAnnotationAdditions.clear();
				}
			}

			
			// The update runs synchronously on the UI thread, so the pending map is not recorded
			// or cleared until the model has received it.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {

					((IAnnotationModelExtension) model)
							.replaceAnnotations(deletions
									.toArray(new Annotation[0]),
									batchAnnotationAdditions
									);
						}
			});
			
			// Update the internal list
			if (!currentAnnotations.containsKey(messageGroup))
				currentAnnotations.put(messageGroup, new HashSet<Annotation>());
			// Records the accepted additions under the current group so that later deletion
			// requests and the cap can see them.
			currentAnnotations.get(messageGroup).addAll(batchAnnotationAdditions.keySet());
			
			// Clean up
			batchAnnotationAdditions.clear();
			batchAnnotationDeletionRequests.clear();
		}
	}

	/**
	 * Removes the annotations of every group at once, without batching, and drops all pending
	 * work. If the model lacks IAnnotationModelExtension, nothing is removed and the record is
	 * kept.
	 */
	public void clearMessages() {
		if (editor == null || editor.getDocumentProvider() == null || editor.getEditorInput() == null)
			return;
		
		final IAnnotationModel model = editor.getDocumentProvider()
				.getAnnotationModel(editor.getEditorInput());
		if (model == null)
			return;
		if (model instanceof IAnnotationModelExtension) {
			// First, copy the list of annotations ...
			final HashSet<Annotation> deletions = new HashSet<Annotation>();
			for (String g : currentAnnotations.keySet())
				deletions.addAll(currentAnnotations.get(g));
			
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					((IAnnotationModelExtension) model)
							.replaceAnnotations(
									deletions.toArray(new Annotation[0]), null);
				}

			});

			currentAnnotations.clear();
			batchAnnotationAdditions.clear();
			batchAnnotationDeletionRequests.clear();
		}
	}

	/**
	 * Queued deletion requests are kept, so clear requests made before the group starts are still
	 * applied when it ends.
	 */
	public void startMessageGroup(String groupName) {
		// Start a fresh set of annotations for this group
		batchAnnotationAdditions.clear();
		messageGroup = groupName;
	}

	/**
	 * Discards pending additions but keeps the group name and the queued deletion requests.
	 */
	public void resetMessageGroup() {
		batchAnnotationAdditions.clear();
	}

	/**
	 * Queued rather than applied, so that the deletions and the group's new additions reach the
	 * model together in endMessageGroup.
	 */
	public void clearMessages(int startOffset, int length, boolean canStartBefore,
			boolean canEndAfter, String group) {
		/*
		 * Do not do deletions as each item is read
		 */
		batchAnnotationDeletionRequests.add(new AnnotationDeletionRequests(startOffset, length, canStartBefore, canEndAfter, group, false));
	}

	/**
	 * The offsets and edge flags are ignored for a whole-group request.
	 */
	public void clearMessageGroup(String group) {
		/*
		 * Do not do deletions as each item is read
		 */
		batchAnnotationDeletionRequests.add(new AnnotationDeletionRequests(0, 0, false, false, group, true)); 
	}
	
	public int getCurrentNumberOfMessages() {
		int retval = 0;
		for(Set<Annotation> set : currentAnnotations.values()) {
			retval+=set.size();
		}
		return retval;
	}

	/**
	 * Extenders can optionally determine a maximum supported number of
	 * problems before suppressing additional problems.
	 * 
	 * The default is 200.
	 * 
	 * @return The maximum number of errors and warnings supported per editor
	 */
	public int getMaximumNumberOfProblemsSupported() {
		return 200;
	}
	
	/**
	 * Equality is by identity, so requests with matching fields are still separate set elements.
	 */
	public class AnnotationDeletionRequests {
		int startOffset;
		int length;
		boolean canStartBefore;
		boolean canEndAfter;
		String group; 
		boolean deleteWholeGroup;
		public AnnotationDeletionRequests(int startOffset, int length,
				boolean canStartBefore, boolean canEndAfter, String group, boolean deleteWholeGroup) {
			super();
			this.startOffset = startOffset;
			this.length = length;
			this.canStartBefore = canStartBefore;
			this.canEndAfter = canEndAfter;
			this.group = group;
			this.deleteWholeGroup = deleteWholeGroup;
		}
	}
	
	public boolean isEditorAnnotationEnabled() {
		return isEditorAnnotationEnabled;
	}

	public void setEditorAnnotationEnabled(boolean isEditorAnnotationEnabled) {
		this.isEditorAnnotationEnabled = isEditorAnnotationEnabled;
	}

	/**
	 * Messages routed through this overload use the workbench warning type.
	 */
	public void handleMessage(int errorCode, int[] msgLocation, int[] errorLocation, String filename, String[] errorInfo) {
		handleMessage(errorCode, msgLocation, errorLocation, filename, errorInfo, WARNING_ANNOTATION_TYPE);
	}

}
