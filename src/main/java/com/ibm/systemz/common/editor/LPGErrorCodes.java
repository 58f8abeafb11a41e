/*
 * Holds the translated MessageFormat patterns for LPG parse error codes in a static array that
 * callers index directly by error code. The static initializer fills it once, when the class is
 * first used. Codes without an assigned pattern stay null. The private constructor keeps it a pure
 * holder of static data.
 */
package com.ibm.systemz.common.editor;

import lpg.runtime.ParseErrorCodes;

/**
 * Translated MessageFormat patterns for the error codes of
 * {@link ParseErrorCodes}.
 */
public class LPGErrorCodes {

	/** Indexed by error code; 18 is a copybook message forwarded by SubSectionMessageHandler */
	public static String[] errorMsgText = new String[19];

	static {
		// Each ParseErrorCodes constant is used as an array index, so any constant of 19 or more
		// would make class initialization fail.
		errorMsgText[ParseErrorCodes.LEX_ERROR_CODE] = Messages.ParseErrorCodes_LEX_ERROR_CODE;
		errorMsgText[ParseErrorCodes.ERROR_CODE] = Messages.ParseErrorCodes_ERROR_CODE;
		errorMsgText[ParseErrorCodes.BEFORE_CODE] = Messages.ParseErrorCodes_BEFORE_CODE;
		errorMsgText[ParseErrorCodes.INSERTION_CODE] = Messages.ParseErrorCodes_INSERTION_CODE;
		errorMsgText[ParseErrorCodes.INVALID_CODE] = Messages.ParseErrorCodes_INVALID_CODE;
		errorMsgText[ParseErrorCodes.SUBSTITUTION_CODE] = Messages.ParseErrorCodes_SUBSTITUTION_CODE;
		errorMsgText[ParseErrorCodes.DELETION_CODE] = Messages.ParseErrorCodes_DELETION_CODE;
		errorMsgText[ParseErrorCodes.MERGE_CODE] = Messages.ParseErrorCodes_MERGE_CODE;
		errorMsgText[ParseErrorCodes.MISPLACED_CODE] = Messages.ParseErrorCodes_MISPLACED_CODE;
		errorMsgText[ParseErrorCodes.SCOPE_CODE] = Messages.ParseErrorCodes_SCOPE_CODE;
		errorMsgText[ParseErrorCodes.EOF_CODE] = Messages.ParseErrorCodes_EOF_CODE;
		errorMsgText[ParseErrorCodes.INVALID_TOKEN_CODE] = Messages.ParseErrorCodes_INVALID_TOKEN_CODE;
		errorMsgText[ParseErrorCodes.ERROR_RULE_WARNING_CODE] = Messages.ParseErrorCodes_ERROR_RULE_WARNING;
		errorMsgText[ParseErrorCodes.NO_MESSAGE_CODE] = Messages.ParseErrorCodes_NO_MESSAGE_CODE;
		// The pattern "{0}" formats to the first errorInfo string unchanged; for example, {"abc"}
		// gives "abc".
		errorMsgText[18] = "{0}"; //$NON-NLS-1$
	}

	/**
	 * Blocks instantiation, since every member is static.
	 */
	private LPGErrorCodes() {
	}
}
