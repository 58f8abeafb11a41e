package com.ibm.systemz.common.editor.embedded;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Embedded mark occurrences handler manager
 *
 */
public class MarkOccurrencesManager {
	
	 /**
	  * volatile so a map published by initialize is seen by threads that read it without the lock.
	  * Keys are upper-cased ids.
	  */
	 protected static volatile Hashtable<String, IConfigurationElement> configMap;

	 /**
	  *  method to get extension point
	  * @return extension point
	  */
	protected static String getExtensionPoint() {
		return "com.ibm.systemz.common.editor.EmbeddedMarkOccurrencesHandler"; //$NON-NLS-1$
	}
	
	/**
	 * 
	 * @return handler
	 */
	protected static String getExecutableAttribute() {
		return "handler"; //$NON-NLS-1$
	}

	/**
	 * return configMap
	 */
	public static Map<String, IConfigurationElement> getConfigMap() {
		if (configMap == null) {
			initialize();
		}
		// The view is read-only for callers, but changes made by reload show through it.
		return Collections.unmodifiableMap(configMap);
	}

	/**
	 * Create the handler registered under the given id, or null.
	 */
	public static IMarkOccurrencesHandler getHandler(String action) {
		IConfigurationElement configElem = getConfig(action);
		if (configElem == null) {
			return null;
		}

		try {
			Object obj = configElem.createExecutableExtension(getExecutableAttribute());
			if (!(obj instanceof IMarkOccurrencesHandler)) {
				return null;
			}
			return (IMarkOccurrencesHandler) obj;
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Look up the configuration element for the id, reloading if it is no longer valid.
	 * @param id
	 */
	protected static IConfigurationElement getConfig(String id) {
		if (configMap == null) {
			initialize();
		}
		// Lookup ignores case because the keys are upper-cased. A null id throws.
		IConfigurationElement configElem = configMap.get(id.toUpperCase());
		
		if (configElem == null) {
			return null;
		}	

		// A stale element triggers a full reload. The second lookup may then return null.
		if (!configElem.isValid()) {
			reload();
			configElem = configMap.get(id.toUpperCase());
		}

		return configElem;
	}

	/**
	 * initialize
	 */
	protected synchronized static void initialize() {
		// Checked again under the lock, because callers test for null without it.
		if (configMap != null) {
			// someone was quicker than us and has initialized
			return;
		}

		Hashtable<String, IConfigurationElement> map = new Hashtable<String, IConfigurationElement>();

		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IConfigurationElement[] configEles = extReg.getConfigurationElementsFor(getExtensionPoint());

		for (int i=0; i<configEles.length; i++) {
			// An element without an id attribute throws here. With duplicate ids, the later
			// element replaces the earlier one.
			String id = configEles[i].getAttribute("id").toUpperCase(); //$NON-NLS-1$
			map.put(id, configEles[i]);
		}
		// Published only once it is fully built, so readers never see a partial map.
		configMap = map;
	}
	

	/**
	 * Updates the existing map in place. Changed elements are replaced, missing ids are removed
	 * and new ids are added.
	 */
	protected static void reload() {
		if (configMap == null) {
			initialize();
			return;
		}

		Hashtable<String, IConfigurationElement> tempMap = new Hashtable<String, IConfigurationElement>();
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IConfigurationElement[] configEles = extReg.getConfigurationElementsFor(getExtensionPoint());

		for (int i=0; i<configEles.length; i++) {
			String id = configEles[i].getAttribute("id").toUpperCase(); //$NON-NLS-1$
			tempMap.put(id, configEles[i]); 
		}

		// Iterates over a copy of the keys, so removing entries does not break the iteration.
		for (String key : new ArrayList<String>(configMap.keySet())) {
			if (tempMap.containsKey(key)) {
				if (!tempMap.get(key).equals(configMap.get(key))) {
					configMap.put(key, tempMap.get(key));
				}
				tempMap.remove(key);
			} else {
				configMap.remove(key);
			}
		}

		if (!tempMap.isEmpty())
			configMap.putAll(tempMap);
	}

}
