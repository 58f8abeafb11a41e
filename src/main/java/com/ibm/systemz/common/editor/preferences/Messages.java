package com.ibm.systemz.common.editor.preferences;

import org.eclipse.osgi.util.NLS;

/**
 * Messages class to extract strings from their constant variables
 * 
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME =  "com.ibm.systemz.common.editor.preferences.messages";	 //$NON-NLS-1$

	/**Displayed to the user in a preference page to prompt the user to invoke help on the related preferences*/
	public static String PreferencePage_SEE_HELP_RAC;
	
	/**Displayed to the user in the ELSH preference page*/
	public static String PreferencePage_DESCRIPTION;
	public static String PreferencePage_HOST_INSTALLED;
	public static String PreferencePage_HOST_LOCAL;
	public static String PreferencePage_HOST_INTRANET;
	public static String PreferencePage_HOST_INTERNET;
	public static String PreferencePage_CICS_IC_GROUP;
	public static String PreferencePage_CICS_IC_GROUP_DESCRIPTION;
	public static String PreferencePage_IM_IC_GROUP;
	public static String PreferencePage_IM_IC_GROUP_DESCRIPTION;
	public static String PreferencePage_HOST_WHERE;
	public static String PreferencePage_ELSH_HOST;
	public static String PreferencePage_ELSH_PORT;
	public static String PreferencePage_NEED_VALID_HOST;
	public static String PreferencePage_NEED_VALID_PORT;
	
	/**Displayed to the user as a description for autosave in a preference page*/
	public static String preferencePage_AutosaveLabel;
	
	/**Displayed to the user as a description for the autosave frequency in a preference page*/
	public static String preferencePage_AutosaveFreqLabel;		

	/**Displayed to the user as a tooltip for a description of the autosave capability in a preference page*/
	public static String preferencePage_AutosaveTooltip;
	
	/**Displayed to the user as a tooltip for a description of the autosave frequency capability in a preference page*/
	public static String preferencePage_AutosaveFreqTooltip;	
	
	/**Displayed to the user as an error if the autosave frequency does not contain a integer value that is within a valid range*/
	public static String preferencePage_AutosaveFreqError;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);		
	}
	
	
	private Messages() {}
}
