/*
 * Registers a default in the plug-in's preference store for each of the ten connection keys,
 * pairing each key with its default from ElshPreferenceConstants. setDefault only sets the
 * fallback returned when no value is stored, so values a user has saved are kept.
 */
package com.ibm.systemz.common.editor.preferences;

import com.ibm.systemz.common.editor.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class ElshPreferenceInitializer extends AbstractPreferenceInitializer {

	public ElshPreferenceInitializer() {
		super();
	}

	/*
	 * @see AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {		
		// The store comes from the activator's shared instance, so that instance must exist before
		// this method runs.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(ElshPreferenceConstants.P_CICS_ACCESS_METHOD, ElshPreferenceConstants.P_CICS_ACCESS_METHOD_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_CICS_LOCAL_HOST, ElshPreferenceConstants.P_CICS_LOCAL_HOST_DEFAULT);
		// Ports use the int overload of setDefault, so callers read them as ints; the CICS local
		// port, for example, yields 9999.
		store.setDefault(ElshPreferenceConstants.P_CICS_LOCAL_PORT, ElshPreferenceConstants.P_CICS_LOCAL_PORT_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_CICS_INTRANET_HOST, ElshPreferenceConstants.P_CICS_INTRANET_HOST_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_CICS_INTRANET_PORT, ElshPreferenceConstants.P_CICS_INTRANET_PORT_DEFAULT);
		
		// The IM group repeats the CICS keys one for one, differing only in its port defaults
		// (8801).
		store.setDefault(ElshPreferenceConstants.P_IM_ACCESS_METHOD, ElshPreferenceConstants.P_IM_ACCESS_METHOD_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_IM_LOCAL_HOST, ElshPreferenceConstants.P_IM_LOCAL_HOST_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_IM_LOCAL_PORT, ElshPreferenceConstants.P_IM_LOCAL_PORT_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_IM_INTRANET_HOST, ElshPreferenceConstants.P_IM_INTRANET_HOST_DEFAULT);
		store.setDefault(ElshPreferenceConstants.P_IM_INTRANET_PORT, ElshPreferenceConstants.P_IM_INTRANET_PORT_DEFAULT);
	}
}
