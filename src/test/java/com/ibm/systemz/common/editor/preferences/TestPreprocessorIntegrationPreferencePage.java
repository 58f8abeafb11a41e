/*
 * Concrete preprocessor page over the activator's store; PLUGIN_ID is the prefix of its preference
 * keys.
 */
package com.ibm.systemz.common.editor.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

import com.ibm.systemz.common.editor.Activator;

/** A language plug-in's preprocessor page. */
public class TestPreprocessorIntegrationPreferencePage extends AbstractPreprocessorIntegrationPreferencePage {

	/**
	 * Prefix of keys such as PLUGIN_ID + ".preproc.onsave".
	 */
	public static final String PLUGIN_ID = "com.ibm.systemz.common.editor.testlang";

	@Override
	protected IPreferenceStore returnPreferenceStore() {
		return Activator.getDefault().getPreferenceStore();
	}

	@Override
	protected String getPluginID() {
		return PLUGIN_ID;
	}
}
