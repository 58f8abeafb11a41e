package com.ibm.systemz.common.editor.preferences;

/**
 * This interface stores preference constants that are common to all plugins that want
 * to provide a preference page for preprocessor integration to switch off or on 
 * preprocessor integration for a particular plugin instance (ie. configure the
 * plugin to run preprocessors when the user opens an editor on a module,
 * or when the user saves the file). All preference strings are prepended
 * with the pluginID of the plugin that they belong to. To see an example of how
 * this works, see AbstractPreprocessorIntegrationPreferencePage.
 */
public interface ICommonPreferenceConstants {	
	// Symbolic suffix names for preferences;  There's nothing magic about
	// these strings, they simply need to be distinct suffixes for the
	// PluginID, to create valid keys into
    // our Preference Store.
	
	public static final String C_PREPROCESSOR_ONSAVE = ".preproc.onsave"; //$NON-NLS-1$
	public static final String C_PREPROCESSOR_ONOPEN = ".preproc.onopen"; //$NON-NLS-1$
	public static final String C_PREPROCESSOR_IGNORE_CASE = ".preproc.ignore.case"; //$NON-NLS-1$
	public static final String C_PREPROCESSOR_IGNORE_WHITESPACE = ".preproc.ignore.space"; //$NON-NLS-1$
	public static final String C_PREPROCESSOR_IGNORE_SEQUENCENUMBERS = ".preproc.ignore.seqnum"; //$NON-NLS-1$
	
}
