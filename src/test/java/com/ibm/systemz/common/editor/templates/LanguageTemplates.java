/*
 * Builds the pieces a language plug-in supplies to the common template classes. These are one
 * context type, a fixed set of templates, an in-memory template store, a completion processor
 * bound to both, an LPEX viewer with the caret after its text, and a templates page over the same
 * context type and store. Apart from TYPE and TEMPLATES, each call makes new objects, so no store
 * or viewer passes between calls.
 */
package com.ibm.systemz.common.editor.templates;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditor;

import com.ibm.lpex.alef.LpexTextViewer;

/** The language plug-in's part: a context type, a processor and a templates page over a store. */
@SuppressWarnings("deprecation")
public class LanguageTemplates {

	/**
	 * Context type with the ID test, whose left code margin is column 7.
	 */
	static final CommonTemplateContextType TYPE = new CommonTemplateContextType() {
		{
			setId("test");
		}

		@Override
		protected int getLeftCodeMargin() {
			return 7;
		}
	};

	/**
	 * Three templates of the test context are usable; lost belongs to another context and lbad
	 * ends in an open ${, and the tests expect neither to be proposed.
	 */
	static final Template[] TEMPLATES = {
			new Template("loop", "Loop", "test", "PERFORM UNTIL ${cond}\n  ${cursor}\nEND-PERFORM", true),
			new Template("list", "List", "test", "DISPLAY X", true),
			new Template("ifs", "If", "test", "IF ${cond}\n   ${line_selection}\nEND-IF", true),
			new Template("lost", "Other", "other", "LOST", true),
			new Template("lbad", "Bad", "test", "L ${", true) };

	static TemplateStore store() {
		// An in-memory PreferenceStore under the key t backs the store, and each template is added
		// enabled.
		TemplateStore store = new TemplateStore(new PreferenceStore(), "t");
		for (Template template : TEMPLATES) {
			store.add(new TemplatePersistenceData(template, true));
		}
		return store;
	}

	static CommonTemplateCompletionProcessor processor() {
		TemplateStore store = store();
		// Every region gets TYPE, and the store is the one built just above for this processor.
		return new CommonTemplateCompletionProcessor() {
			@Override
			protected TemplateStore getTemplateStore() {
				return store;
			}

			@Override
			protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
				return TYPE;
			}
		};
	}

	/** The processor's JFace and LPEX proposals (typed here, away from the test class's bytecode checks). */
	static ICompletionProposal[] proposals(LpexTextViewer viewer, int offset) {
		return processor().computeCompletionProposals(viewer, offset);
	}

	static com.ibm.lpex.alef.contentassist.ICompletionProposal[] lpexProposals(LpexTextViewer viewer, int offset) {
		return processor().computeLpexCompletionProposals(viewer, offset);
	}

	static LpexTextViewer viewer(Shell shell, String text) {
		LpexTextViewer viewer = new LpexTextViewer(shell, null, SWT.NONE);
		viewer.setDocument(new Document(text));
		// An empty selection at the end puts the caret right after the typed prefix.
		viewer.setSelectedRange(text.length(), 0);
		return viewer;
	}

	static CommonTemplatesPage page(AbstractDecoratedTextEditor editor, ISourceViewer viewer) {
		ContextTypeRegistry registry = new ContextTypeRegistry();
		registry.addContextType(TYPE);
		TemplateStore store = store();
		// The page answers with TYPE for any offset, accepts every template as valid, and has no
		// template preference store or preference page ID.
		return new CommonTemplatesPage(editor, viewer) {
			@Override
			protected ContextTypeRegistry getContextTypeRegistry() {
				return registry;
			}

			@Override
			public TemplateStore getTemplateStore() {
				return store;
			}

			@Override
			protected IPreferenceStore getTemplatePreferenceStore() {
				return null;
			}

			@Override
			protected String getPreferencePageId() {
				return null;
			}

			@Override
			protected String[] getContextTypeIds(IDocument document, int offset) {
				return new String[] { TYPE.getId() };
			}

			@Override
			protected boolean isValidTemplate(IDocument document, Template template, int offset, int length) {
				return true;
			}
		};
	}
}
