/*
 * Builds on first use, then serves by parser language, the ELSH contributors declared on the
 * elshContributor extension point. On the first query it reads every extension, creates each
 * element's contributor class, sets the element's parserLanguage attribute on it, and keeps it in
 * the order declared. Later queries only filter that list by exact language.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.editor.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ElshContributorRegistry {
	public static final String COPY_RIGHT =
		"  Licensed Materials - Property of Example Corp., 5724-T07,"
		+ " Copyright Example Corp. 2001, 2004 All rights reserved.  US Government"
		+ " Users Restricted Rights - Use, duplication or disclosure"
		+ " restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	public static final String EXTENSION_POINT_PLUGIN = "com.ibm.systemz.common.editor";
	public static final String EXTENSION_POINT_NAME = "elshContributor";
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static ElshContributorRegistry inst;
	
	private List<IElshContributor> factoryRegistry = null;

	private void populateRegistry() {
		
		// The list is assigned before any reading, so a failure partway keeps the contributors
		// gathered so far, and population is not tried again.
		if( factoryRegistry == null ) {
			factoryRegistry = new ArrayList<IElshContributor>();
			
			String parserLanguageName = "";
			try{
				
				IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
				
				IExtensionPoint ep = extensionRegistry.getExtensionPoint(EXTENSION_POINT_PLUGIN, EXTENSION_POINT_NAME);
				
				IExtension[] extensions = ep.getExtensions();
				
				for( int i = 0; i < extensions.length; i++ ) {
					  IExtension extension = extensions[i];
					  
					  IConfigurationElement[] elements = extension.getConfigurationElements();
					  
					  Vector<IElshContributor> contributors = new Vector<IElshContributor>();
					  
						 for( int j = 0; j < elements.length; j++){
						    IConfigurationElement element = elements[j];
						    
						    if( element.getName().equalsIgnoreCase(EXTENSION_POINT_NAME)) {
						    	// A missing attribute yields null, which is set on the contributor
						    	// as is.
						    	parserLanguageName = element.getAttribute("parserLanguage");
						    	
						    	IElshContributor value = null;
						    	try {
									// A class that cannot be created or is not an IElshContributor
									// is printed and skipped; the extension's remaining elements
									// are still read.
									value = (IElshContributor) element.createExecutableExtension("elshContributorClass");
									if ( value != null ) {
										value.setParserLanguage(parserLanguageName);
										contributors.addElement(value);
									}					    			
						    	} catch (CoreException | ClassCastException e) {
									e.printStackTrace();
								}
						    }
						  }
					  // Each extension's contributors are appended after all of its elements are
					  // read, which keeps the declaration order.
					  factoryRegistry.addAll(contributors);
				}
			} catch ( Exception e) {
				// Any other failure, such as a missing extension point, is logged and ends
				// population with what was gathered.
				LogUtil.log(IStatus.ERROR, "Unable to read the ELSH contributors", Activator.PLUGIN_ID, e); //$NON-NLS-1$
			}
		}
	}
	
	public IElshContributor[] getElshContributors(String parserLanguage) {
		populateRegistry();
		if( factoryRegistry != null ) {
			List<IElshContributor> contributors = new ArrayList<IElshContributor>(factoryRegistry.size());

			for ( IElshContributor contributor : factoryRegistry ){
				// Matching is exact and case-sensitive; an unknown language yields an empty array,
				// not null.
				if ( contributor.getParserLanguage().equals(parserLanguage) ) {
					contributors.add(contributor);
				}
			}
			return contributors.toArray(new IElshContributor[contributors.size()]);
		}
		return null;
	}
	
	public static ElshContributorRegistry getInstance() {
		if( inst == null ) {
			inst= new ElshContributorRegistry();
		}
		return inst;
	}

}
