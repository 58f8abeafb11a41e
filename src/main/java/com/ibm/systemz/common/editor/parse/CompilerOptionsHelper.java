package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.util.ExtensionPointManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;

/**
 * It maintains a map of key as LANGUAGE name and value as instances of CompilerOptionsHelper.
 * When compiler options needs to be fetched for a particular resource for a given LANGUAGE, use static method 
 * getCompilerOptions method with resource and LANGUAGE as parameters.
 * 
 */
public class CompilerOptionsHelper{
	/**
	 * One helper per language name, created on first request and kept for the life of the class.
	 * The map is only touched inside the synchronized getInstance.
	 */
	private static Map<String, CompilerOptionsHelper> helperMap = new HashMap<String, CompilerOptionsHelper>();
	
	/**
	 * @param lang is the LANGUAGE name.
	 * @return a CompilerOptionsHelper instance corresponding to the <code>LANGUAGE</code> parameter.
	 */
	public static synchronized CompilerOptionsHelper getInstance(String lang){
		// Lookup and insert run under the class lock, so concurrent callers asking for the same
		// language get the same instance.
		CompilerOptionsHelper helper = helperMap.get(lang);
		if(helper == null){
			helper = new CompilerOptionsHelper(lang);
			if(helper != null)
				helperMap.put(lang, helper);
		}
			
		return helper;
	}
	
	/**
	 * should be used while compiler options needs to be fetched for a particular resource for a given LANGUAGE
	 * @param resource
	 * @param lang is the LANGUAGE name.
	 * @return compiler option string corresponding to the provide LANGUAGE and resource combination.
	 */
	public static String getCompilerOptions(IResource resource, String lang){
		CompilerOptionsHelper helper = getInstance(lang);
		String opts = helper.getCompilerOptions(resource);
		Tracer.trace(CompilerOptionsHelper.class, 1, "Compiler Options found = " + opts); //$NON-NLS-1$
		return helper.getCompilerOptions(resource);
	}
	
	public CompilerOptionsHelper(String lang){
		this.lang = lang;
	}

	/**
	 * Extension point manager for com.ibm.systemz.common.editor.CompilerOptionsProvider extension point.
	 */
	private ExtensionPointManager<ICompilerOptionsProvider> compilerOptionManager = new ExtensionPointManager<ICompilerOptionsProvider>(){

		@Override
		protected String getExtensionPoint() {
			// Provider contributions must declare this extension point id to be found.
			return "com.ibm.systemz.common.editor.CompilerOptionsProvider"; //$NON-NLS-1$
		}

		@Override
		protected String getExecutableAttribute() {
			// Contributions name their provider class under this attribute.
			return "handler"; //$NON-NLS-1$
		}
		
	};



	
	private String lang;
	
	/**
	 * Obtains compiler options for the current resource from a registered ICompilerOptionsProvider if one exists.
	 * 
	 * @param resource The resource currently being operated on.
	 * @return A String containing the compiler options provided for the current resource.
	 */
	private String getCompilerOptions(IResource resource) {
		String options = null;
		// Providers are asked in list order, and the first non-empty answer wins. Later providers
		// are consulted only when earlier ones return null or an empty string.
		List<ICompilerOptionsProvider> optionsProviders = compilerOptionManager.getHandlers(lang);
		if (optionsProviders != null) {
			Iterator<ICompilerOptionsProvider> iterator = optionsProviders.iterator();
			while(iterator.hasNext()) {
				ICompilerOptionsProvider provider = iterator.next();
				options = provider.getCompilerOptions(resource);
				if(options != null && !options.equals("")) //$NON-NLS-1$
					break;
			}
		}
		// The result is never null. An empty string means no provider supplied options.
		if (options == null) {
			options = ""; //$NON-NLS-1$
		}
		return options;
	}
}
