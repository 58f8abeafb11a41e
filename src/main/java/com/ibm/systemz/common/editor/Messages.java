/*
 * Holds the localized user-facing strings as public static fields, filled in once when the class
 * loads. The static initializer hands the bundle base name and this class to NLS, which sets each
 * field from the bundle entry whose key matches the field name. Callers read the fields directly
 * after that, and no other state or call order is involved.
 */
package com.ibm.systemz.common.editor;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Base name of the properties bundle, resolved on the classpath relative to this package, with
	 * locale-specific variants picked by the NLS lookup.
	 */
	private static final String BUNDLE_NAME = "com.ibm.systemz.common.editor.messages";//$NON-NLS-1$

	/**
	 * Each field name must equal a key in the bundle exactly, so renaming a field means renaming
	 * its key as well, or the text for that field is lost.
	 */
	public static String AbstractToolingStatusLineContributionItem_DISABLED_VIA_EXTENSION;
	public static String AbstractToolingStatusLineContributionItem_DISABLED_VIA_NO_FILE;
	public static String AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE;
	public static String AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE_OVERRIDE;
	public static String AbstractToolingStatusLineContributionItem_IN_SYNC;
	public static String AbstractToolingStatusLineContributionItem_INITIALIZING;
	public static String AbstractToolingStatusLineContributionItem_NOT_INITIALIZED;
	public static String AbstractToolingStatusLineContributionItem_OUT_OF_SYNC;
	/**
	 * Message shown when embedded-language content cannot be handled as expected.
	 */
	public static String EmbeddedLanguageMessageHandler_UNEXPECTED_INPUT;
	/**
	 * These strings give readable text for the kinds of parse error the parsers report, such as
	 * insertions, deletions, merges and invalid tokens.
	 */
	public static String ParseErrorCodes_BEFORE_CODE;
	public static String ParseErrorCodes_DELETION_CODE;
	public static String ParseErrorCodes_EOF_CODE;
	public static String ParseErrorCodes_ERROR_CODE;
	public static String ParseErrorCodes_ERROR_RULE_WARNING;
	public static String ParseErrorCodes_INSERTION_CODE;
	public static String ParseErrorCodes_INVALID_CODE;
	public static String ParseErrorCodes_INVALID_TOKEN_CODE;
	public static String ParseErrorCodes_LEX_ERROR_CODE;
	public static String ParseErrorCodes_MERGE_CODE;
	public static String ParseErrorCodes_MISPLACED_CODE;
	public static String ParseErrorCodes_NO_MESSAGE_CODE;
	public static String ParseErrorCodes_SCOPE_CODE;
	public static String ParseErrorCodes_SUBSTITUTION_CODE;
	public static String ParseErrorCodes_INVALID_FUNCTION_NAME;
	
	/**
	 * Texts for failures in lexer lookup and in creating editor annotations.
	 */
	public static String ERROR_FINDING_LEXER;
	public static String COULD_NOT_EMIT_ANNOTATION;
	
	/**
	 * Texts for identifier checks and for running a preprocessor: task names for progress
	 * reporting, dialog titles and bodies, and labels for its preference page.
	 */
	public static String BAD_IDENTIFIER_NAME;
	public static String PREPROCESSOR_EXECUTION_TASK;
	public static String PREPROCESSOR_INTEGRATING_TASK;
	public static String PREPROCESSOR_ANALYSING;
	public static String PREPROCESSOR_UPDATING;
	public static String PREPROCESSOR_SAVE_REQUIRED_TITLE;
	public static String PREPROCESSOR_SAVE_REQUIRED_DESCRIPTION;
	public static String PREPROCESSOR_CLEANUP_THREAD;
	public static String PREPROCESSOR_INVOKING_EXTENSION_TASK;
	public static String PREPROCESSOR_READING_OUTPUT_FILE;
	public static String PREPROCESSOR_SELECT_OTHER_TITLE;
	public static String PREPROCESSOR_SELECT_OTHER_DESCRIPTION;
	public static String PREPROCESSOR_PREFERENCES_INVOCATION_GROUP;
	/**
	 * Labels for the preference group that controls when the preprocessor runs, on open and on
	 * save.
	 */
	public static String PREPROCESSOR_PREFERENCES_INVOCATION_ON_OPEN;
	public static String PREPROCESSOR_PREFERENCES_INVOCATION_ON_SAVE;
	public static String PREPROCESSOR_PREFERENCES_INVOCATION_EXPLANATION;
	public static String PREPROCESSOR_PREFERENCES_COMPARE_GROUP;
	/**
	 * Labels for the comparison options, which can ignore case, whitespace and sequence numbers.
	 */
	public static String PREPROCESSOR_PREFERENCES_COMPARE_LABEL;
	public static String PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_CASE;
	public static String PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_WHITESPACE;
	public static String PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_SEQNUM;
	/**
	 * Reason, title and body used when reporting a preprocessor failure.
	 */
	public static String Preprocessor_Error_Reason;
	public static String Preprocessor_Error_Title;
	public static String Preprocessor_Error_Message;
	
	/* Common Refactoring items */
	public static String Common_CHECK_FINAL_CONDITIONS;
	/**
	 * Shared progress and status texts for refactoring operations, covering condition checks,
	 * parsing and creating changes.
	 */
	public static String Common_CHECK_INITIAL_CONDITIONS;
	public static String Common_CREATING_CHANGES;
	public static String Common_FAILED_FINAL_CONDITIONS;
	public static String Common_FAILED_INITIAL_CONDITIONS;
	public static String Common_FORCE_PREVIEW;
	public static String Common_LOCATING_AST_NODE;
	public static String Common_NO_SOURCE_FILE;
	public static String Common_PARSING;
	public static String Common_PARSING_CHANGES;
	public static String Common_READ_ONLY;
	public static String Common_UNABLE_TO_PARSE;
	public static String Common_WARNING;
	public static String Common_OPERATION_UNAVAILABLE;
	
	/*RenameInputPage */
	public static String RenameInputPage_NEW_NAME;
	
	/*Rename Processor */
	public static String CobolRenameProcessor_RENAME;
	
	/*RenameDelegate Common */
	public static String RenameDelegate_CHECKING_NAME_CHANGE;
	/**
	 * Progress and failure texts used while collecting references and building changes for a
	 * rename.
	 */
	public static String RenameDelegate_COLLECTING_REFS_TO;
	public static String RenameDelegate_CREATING_CHANGES_FOR_DECL;
	public static String RenameDelegate_CREATING_CHANGE_FOR_REF_AT;
	public static String RenameDelegate_DECLARATION_ID_AS;
	public static String RenameDelegate_FAILED_INITIAL_FOR;
	public static String RenameDelegate_FAILED_LOCATING_AST;
	public static String RenameDelegate_FAILED_RETRIEVING_DECLARATION_FOR;
	public static String RenameDelegate_FAILED_DECLARATION_COPYBOOK;
	public static String RenameDelegate_FAILED_COPYBOOK;
	public static String RenameDelegate_FAILED_DECLARATION_PREPARSER;
	public static String RenameDelegate_FOUND_NUM_REFS_TO;
	public static String RenameDelegate_RETRIEVING_DECLARATION_FOR;
	/**
	 * Prompt and title for confirming that a file should be opened with a particular editor.
	 */
	public static String OPEN_WITH_CONFIRMATION;
	public static String OPEN_WITH_CONFIRMATION_TITLE;
	
	/* Autosave */
	public static String AUTOSAVE_LABEL;
	/**
	 * Autosave label, background job name and progress text.
	 */
	public static String AUTOSAVE_JOBNAME;
	public static String AUTOSAVE_PROGRESS;
	
	/* Autosave Dialog*/
	public static String MSG_AUTOSAVE_EXISTS;
	/**
	 * Texts shown when an autosave copy already exists or conflicts with the saved file.
	 */
	public static String MSG_AUTOSAVE_EXISTS_DETAIL;
	public static String MSG_AUTOSAVE_CONFLICT;
	public static String MSG_AUTOSAVE_CONFLICT_DETAIL;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}

}
