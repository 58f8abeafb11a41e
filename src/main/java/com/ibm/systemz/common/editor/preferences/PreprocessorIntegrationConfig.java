package com.ibm.systemz.common.editor.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A configuration class for users to set in different plugins.
 * <p>Note: each editor passes its own plugin ID and logical
 * margins, so the preferences and ignored columns may differ per editor.
 * </p>
 */
public class PreprocessorIntegrationConfig
    implements ICommonPreferenceConstants {

	public static final String copyright = "Licensed Materials - Property of IBM " //$NON-NLS-1$
		+ "5724T07" //$NON-NLS-1$
		+ " (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - " //$NON-NLS-1$
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

	public boolean runPreprocessorsOnSave = false; // java automatically initializes this to false, but lets do it anyway, for good measure.
	public boolean runPreprocessorsOnOpen= false; // java automatically initializes this to false, but lets do it anyway, for good measure.
	public boolean ignoreCase = true;
	public boolean ignoreWhiteSpace = true;
	
	// -1 unless sequence numbers are ignored, then the given margins
	public int ignoreLeft = -1;
	public int ignoreRight = -1;
	
	/**
	 * Constructor
	 * @param store
	 * @param pluginID
	 * @param leftMargin
	 * @param rightMargin
	 */
	public PreprocessorIntegrationConfig(IPreferenceStore store, String pluginID, int leftMargin, int rightMargin) {
	    
	    runPreprocessorsOnSave = store.getBoolean(pluginID+C_PREPROCESSOR_ONSAVE);
	    runPreprocessorsOnOpen = store.getBoolean(pluginID+C_PREPROCESSOR_ONOPEN);
	    ignoreCase = store.getBoolean(pluginID+C_PREPROCESSOR_IGNORE_CASE);
	    ignoreWhiteSpace = store.getBoolean(pluginID+C_PREPROCESSOR_IGNORE_WHITESPACE);
	    
	    if (store.getBoolean(pluginID+C_PREPROCESSOR_IGNORE_SEQUENCENUMBERS)){
	        ignoreLeft = leftMargin;
	        ignoreRight = rightMargin;
	    }
	}

}
