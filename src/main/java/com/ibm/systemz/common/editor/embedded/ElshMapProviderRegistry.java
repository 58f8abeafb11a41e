/*
 * Collects the ELSH map providers contributed to this plugin's elshMapProvider extension point,
 * configures each from its element attributes and serves them filtered by language and platform.
 * populateRegistry builds the list on first use and sorts it ascending by sort value, so
 * getElshMapProviders returns matches in that order. A single shared instance comes from
 * getInstance.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.systemz.common.editor.Activator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ElshMapProviderRegistry {
    public static final String COPY_RIGHT = "  Licensed Materials - Property of Sample Vendor, 5724-T07, Copyright Sample Vendor 2001, 2004 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor."; //$NON-NLS-1$
    /**
     * Extension point plugin ID
     */
    public static final String EXTENSION_POINT_PLUGIN = "com.ibm.systemz.common.editor"; //$NON-NLS-1$

    /**
     * Extension point name.
     */
    public static final String EXTENSION_POINT_NAME = "elshMapProvider"; //$NON-NLS-1$

    private static ElshMapProviderRegistry  inst;

    /**
     * Null until the first populateRegistry call. It is assigned before the extensions are read,
     * so a failure partway through keeps the providers read so far and is not retried.
     */
    private List<IElshMapProvider> factoryRegistry = null;
    private void populateRegistry()
    {
        if(factoryRegistry == null)
        {
            factoryRegistry = new ArrayList<IElshMapProvider>();
            try
            {
                IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
                IExtensionPoint ep = extensionRegistry.getExtensionPoint(EXTENSION_POINT_PLUGIN, EXTENSION_POINT_NAME);
                IExtension[] extensions = ep.getExtensions();
                for(int i = 0; i < extensions.length; i++)
                {
                    IExtension extension = extensions[i];
                    IConfigurationElement[] elements = extension.getConfigurationElements();
                    Vector<IElshMapProvider> contributors = new Vector<IElshMapProvider>();
                    for(int j = 0; j < elements.length; j++)
                    {
                        IConfigurationElement element = elements[j];
                        // Only elements named elshMapProvider, ignoring case, are instantiated;
                        // other element kinds are skipped.
                        if(element.getName().equalsIgnoreCase(EXTENSION_POINT_NAME))
                        {
                            IElshMapProvider value = null;
                            try
                            {
                                // A class that cannot be created or does not implement
                                // IElshMapProvider is printed and skipped, while the other
                                // elements still load.
                                value = (IElshMapProvider)element.createExecutableExtension("elshMapProviderClass"); //$NON-NLS-1$
                                if(value != null)
                                {
                                    value.setEmbeddedLanguage(element.getAttribute("parserLanguageExtension"));//$NON-NLS-1$
                                    value.setDocPluginId(element.getAttribute("elshDocPluginid"));//$NON-NLS-1$
                                    value.setMapPropertiesId(element.getAttribute("elshMapPropertiesid"));//$NON-NLS-1$
                                    value.setMapPluginId(element.getAttribute("elshMapPluginid"));//$NON-NLS-1$
                                    value.setPlatform(element.getAttribute("targetPlatform"));//$NON-NLS-1$
                                    // For ElshMapProvider, a missing or non-numeric sort attribute
                                    // keeps the value 50.
                                    value.setSort(element.getAttribute("sort"));//$NON-NLS-1$
                                    contributors.addElement(value);
                                }
                            }
                            catch(CoreException | ClassCastException e){
                            	e.printStackTrace();
                            }
                        }

                    }
                    factoryRegistry.addAll(contributors);
                }
                
                //sort the list
                if(factoryRegistry.size() > 1){
                	
                	// Collections.sort is stable, so providers with equal sort values keep their
                	// extension order; lower values come first.
                	Collections.sort(factoryRegistry, new Comparator<IElshMapProvider>(){
	               		 public int compare(IElshMapProvider provider1, IElshMapProvider provider2) {
	               			 
	               			 int map1sort = provider1.getSort();
	               			 int map2sort = provider2.getSort();
	               			 
	               			 if(map1sort > map2sort){
	               				 return 1;
	               			 }
	               			 else if(map1sort < map2sort){
	               				 return -1;
	               			 }
	               				 return 0;
	               			 }
	               		 }
	               		);
                }
            }
            catch(Exception e)
            {
                LogUtil.log(IStatus.ERROR, "Unable to read the ELSH map providers", Activator.PLUGIN_ID, e); //$NON-NLS-1$
            }
        }
    }

    public IElshMapProvider[] getElshMapProviders(String embeddedLanguage, String platform)
    {
        populateRegistry();
        if(factoryRegistry != null)
        {
        	List<IElshMapProvider> providers = new ArrayList<IElshMapProvider>(factoryRegistry.size());
            Iterator<IElshMapProvider> it = factoryRegistry.iterator();
            while(it.hasNext())
            {
            	IElshMapProvider provider = it.next();
                // The language must match ignoring case. The platform matches when the two are
                // equal ignoring case, or when the request or the provider uses *, so a provider
                // with platform * is returned for any platform.
                if(provider.getEmbeddedLanguage().equalsIgnoreCase(embeddedLanguage)
                        && (provider.getPlatform().equalsIgnoreCase(platform) || platform.equals("*")//$NON-NLS-1$
                        || provider.getPlatform().equals("*")))//$NON-NLS-1$
                    providers.add(provider);
            }
            return providers.toArray(new IElshMapProvider[providers.size()]);
        } else
        {
            return null;
        }
    }


    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ElshMapProviderRegistry getInstance()
    {
        if(null == inst)
            inst = new ElshMapProviderRegistry();
        return inst;
    }


}
