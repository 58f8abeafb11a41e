package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Tracer;

import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Utility class for obtaining ICompilerVersionValidators
 */
public class CompilerVersionValidationUtils {

	/**
	 * Filled on first use and not reloaded afterwards. A TreeMap keeps the ids sorted, so the id
	 * array comes back in ascending order.
	 */
	private static TreeMap<String, ICompilerVersionValidator> versionValidators = null;
	
	/**
	 * Obtains a particular ICompilerVersionValidator by Id.
	 * 
	 * @param id The validator's Id
	 * @return The ICompilerVersionValidator if a matching one is found. Null otherwise.
	 */
	public static ICompilerVersionValidator getCompilerVersionValidator(String id) {
		if (versionValidators == null) {
			loadVersionValidators();
		}
		// An id that no extension registered yields null.
		return versionValidators.get(id);
	}

	/**
	 * Obtains an array of all the Ids of ICompilerVersionValidators that have been registered.
	 * 
	 * @return array of Ids for all registered ICompilerVersionValidators or null if there are no
	 * 		registered ICompilerVersionValidators
	 */
	public static String[] getAllCompilerVersionValidatorIds() {
		if (versionValidators == null) {
			loadVersionValidators();
		}		
		// After loading, the map is never null, so a null return here means nothing was
		// registered.
		if (versionValidators != null && versionValidators.size() > 0)
			return versionValidators.navigableKeySet().toArray(new String[0]);
		else
			return null;
	}

	/**
	 * Loads all of the registered ICompilerVersionValidators
	 */
	private static void loadVersionValidators() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint ep = registry.getExtensionPoint("com.ibm.systemz.common.editor.CompilerVersionValidator"); //$NON-NLS-1$
		IExtension[] extensions = ep.getExtensions();
		// Created before scanning, so an empty registry still counts as loaded and is not
		// rescanned on every call.
		versionValidators = new TreeMap<String, ICompilerVersionValidator>();

		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			IConfigurationElement[] configElements = extension.getConfigurationElements();
			// Validators are keyed by extension id, so extensions without one are skipped. Within
			// one extension, a later matching element replaces an earlier one.
			if (extension.getUniqueIdentifier() != null)
				for (int j = 0; j < configElements.length; j++) {
					IConfigurationElement element = configElements[j];
					if (element.getName().equalsIgnoreCase("compilerVersionValidator")) { //$NON-NLS-1$
						try {
							Object validator = element.createExecutableExtension("class"); //$NON-NLS-1$
							// Classes not implementing ICompilerVersionValidator are dropped
							// without notice.
							if (validator instanceof ICompilerVersionValidator) {
								versionValidators.put(extension.getUniqueIdentifier().toString(), (ICompilerVersionValidator) validator);
							}
						} catch (CoreException ce) {
							// A contribution that fails to instantiate is reported and skipped,
							// and the remaining elements still load.
							ce.printStackTrace();
							Tracer.trace(CompilerVersionValidationUtils.class, 1, ce.getLocalizedMessage(), ce);
						}
					}
				}
		}
	}

}
