package com.ibm.systemz.common.editor;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Persistent resource properties kept by the preprocessor integration.
 */
public interface IEditorConstants {

	/** Workspace path of the preprocessor output file of a source file */
	public static final QualifiedName QN_PREPROCESSOR_OUTPUT_PATH = new QualifiedName(Activator.PLUGIN_ID, "preprocessorOutputPath"); //$NON-NLS-1$

	/** Name of the stored replacement map of a source file */
	public static final QualifiedName QN_PREPROCESSOR_REPLACEMENTS_PATH = new QualifiedName(Activator.PLUGIN_ID, "preprocessorReplacementsPath"); //$NON-NLS-1$
}
