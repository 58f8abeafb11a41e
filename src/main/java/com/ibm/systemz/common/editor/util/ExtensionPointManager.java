/*
 * Groups the configuration elements contributed to one extension point by their upper-cased id
 * attribute, and creates handler objects from them on demand. Subclasses supply the extension
 * point and the attribute that names the executable class. The synchronized methods share one map,
 * which is built lazily on the first lookup. It is rebuilt whenever a looked-up element is no
 * longer valid.
 */
package com.ibm.systemz.common.editor.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public abstract class ExtensionPointManager<T> {

	protected abstract String getExtensionPoint();

	protected abstract String getExecutableAttribute();

	/**
	 * Null until initialize runs; keys are upper-cased ids, so lookups ignore letter case.
	 */
	protected Hashtable<String, List<IConfigurationElement>> configMap;

	/**
	 * Returns null when the id has no elements or when any extension fails to instantiate. The
	 * cast to T is unchecked here, so a handler of the wrong class is not detected in this method.
	 */
	public List<T> getHandlers(String id) {
		List<IConfigurationElement> configElems = getConfigs(id);
		if (configElems == null) {
			return null;
		}

		List<T> list = new ArrayList<T>();
		try {
			for (IConfigurationElement configElem : configElems) {
				Object obj = configElem.createExecutableExtension(this
						.getExecutableAttribute());
				list.add((T) obj);
			}
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}

		return list;
	}

	protected synchronized List<IConfigurationElement> getConfigs(String id) {
		if (configMap == null) {
			initialize();
		}

		List<IConfigurationElement> configElems = configMap.get(id
				.toUpperCase());
		if (configElems == null) {
			return null;
		}

		for (IConfigurationElement configElem : configElems) {
			if (!configElem.isValid()) {
				// stale extension element: rebuild the map and look the id up again
				reload();
				configElems = configMap.get(id.toUpperCase());
			}
		}

		return configElems;
	}

	protected synchronized void initialize() {
		if (configMap != null) {
			return;
		}

		configMap = new Hashtable<String, List<IConfigurationElement>>();

		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IConfigurationElement configEles[] = extReg
				.getConfigurationElementsFor(this.getExtensionPoint());
		for (int i = 0; i < configEles.length; i++) {
			String id = configEles[i].getAttribute("id").toUpperCase();

			// Elements whose ids differ only in letter case share one list, kept in registry
			// order.
			List<IConfigurationElement> mapList = configMap.get(id);
			if (mapList == null) {
				mapList = new ArrayList<IConfigurationElement>();
				configMap.put(id, mapList);
			}
			mapList.add(configEles[i]);
		}
	}

	protected synchronized void reload() {
		// The map must be cleared first, because initialize returns at once while a map exists.
		configMap = null;
		initialize();
	}
}
