package com.ibm.systemz.common.editor.embedded;

import com.ibm.systemz.common.editor.Tracer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Manages information regarding embedded languages.
 * <p>
 * Manages access to embedded language providers and information: the parser,
 * the content assist processor and the parser utilities of each embedded language.
 */
public class EmbeddedLanguageManager implements IEmbeddedLanguageConstants
{
    /**
     * Keys are the upper-cased "id" attributes. The field is volatile so a map built by
     * initialize() is seen fully filled by readers that check it without locking.
     */
    protected static volatile Hashtable<String, IConfigurationElement> configMap;
	
    /**
     * Returns the configuration map
     */
    public static Map<String, IConfigurationElement> getConfigMap()
    {
    	if (configMap == null)
    		initialize();
    	
    	// This is a read-only view of the shared map. It still reflects later reloads.
    	return Collections.unmodifiableMap(configMap);
    }
    
    /**
     * Retrieves the parser for the given language id.
     * 
     * @param id the given language id
     * @return an IEmbeddedLanguageParser  or null, if there is no parser for the given language
     */
    public static IEmbeddedLanguageParser getParser(String id)
    {
        IConfigurationElement configElem = getConfig(id);
        if (configElem == null) return null;
        try
        {
            Object obj = configElem.createExecutableExtension("parser");
            // A class that does not implement the interface gives null, the same as an
            // unregistered id.
            if (!(obj instanceof IEmbeddedLanguageParser))
            	return null;
            return (IEmbeddedLanguageParser)obj;
        } catch (CoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieves the content assist provider for the given language id.
     * 
     * @param id the given language id
     * @return an IEmbeddedLanguageContentAssist or null, if there is no provider for 
     * the given language
     */
    public static IEmbeddedLanguageContentAssist getContentAssist(String id)
    {
        IConfigurationElement configElem = getConfig(id);
        if (configElem == null) return null;
        try
        {
            Object obj = configElem.createExecutableExtension("contentAssistProcessor");
            if (!(obj instanceof IEmbeddedLanguageContentAssist))
            	return null;
            return (IEmbeddedLanguageContentAssist)obj;
        } catch (CoreException e) {
            // A missing processor is only traced at level 1 and the method returns null.
            Tracer.trace(EmbeddedLanguageManager.class, 1, "No content assist processor for embedded language " + id, e); //$NON-NLS-1$
        }
        return null;
    }
    
    /**
     * Retrieves the file type specific processing utilities
     *  @return a IEmbeddedLanguageParserUtilities object.
     */
    public static IEmbeddedLanguageParserUtilities getUtilities(String id)
	{
		IConfigurationElement configElem = getConfig(id);
		if (configElem == null) return null;
       try{
			Object obj = configElem.createExecutableExtension("utilities");
			if (!(obj instanceof IEmbeddedLanguageParserUtilities))
           	return null;
			return (IEmbeddedLanguageParserUtilities)obj;
       } catch (CoreException e){
          e.printStackTrace();
       }
			return null;
	}

    /**
     * Retrieves the configuration element for the given parser or provider id.
     * 
     * @param id the given provider id
     * @return the configuration element, or null if the configuration is not found.
     */
    protected static IConfigurationElement getConfig(String id)
	{
        if (configMap == null)
        	initialize();
        // The lookup ignores case because keys were upper-cased when read, so "sql" and "SQL" find
        // the same entry.
        IConfigurationElement configElem = configMap.get(id.toUpperCase());
        if (configElem == null)
        	return null;
        // An element stops being valid when its contributing extension leaves the registry. After
        // a reload the lookup is repeated, and it gives null if the id is gone.
        if (!configElem.isValid())
        {
        	reload();
        	configElem = configMap.get(id.toUpperCase());
        }
        return configElem;
	}
    
    /**
     * Retrieves the options requested for the embedded language
     * @param id the given language id
     * @return 0 if the embedded language is not registered for <code>id</code>;
     * 	1 if its format is "token".  Otherwise, it will be 2 or'ed with the following:
     * 	<ul>
     * 	<li>4 - when includeComments is not specified or is "true"</li>
     * 	<li>8 - when includeLineFeeds is "true"</li>
     * 	</ul>
     */
    public static int getOptions(String id)
    {
    	IConfigurationElement config = getConfig(id);
    	if (config == null) return 0;
    	String format = config.getAttribute("format");
    	if (format != null && format.equalsIgnoreCase("token"))
    		return 1;
    	// The options form a bit set, with 1 alone meaning token format. For example, no
    	// attributes gives 2|4 = 6, and includeComments="false" with includeLineFeeds="true" gives
    	// 2|8 = 10.
    	int ret = 2;
    	String includeComments = config.getAttribute("includeComments");
    	if (includeComments == null || includeComments.equalsIgnoreCase("true"))
    		ret |= 4;
    	String includeLineFeeds = config.getAttribute("includeLineFeeds");
    	if (includeLineFeeds != null && includeLineFeeds.equalsIgnoreCase("true"))
    		ret |= 8;
    	return ret;
    }
    
    /**
     * Reads all the embedded language extensions
     */
    protected static synchronized void initialize()
    {
        // This is the second check, done under the lock. A caller that raced past the null check
        // returns here instead of rebuilding.
        if (configMap != null) return;
        Hashtable<String, IConfigurationElement> map = new Hashtable<String, IConfigurationElement>();
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] configEles = reg.getConfigurationElementsFor("com.ibm.systemz.common.editor.EmbeddedLanguage");
        for (int i = 0; i < configEles.length; i++)
        {
            String id = configEles[i].getAttribute("id").toUpperCase();
            map.put(id, configEles[i]);
        }
        // The map is filled before it is assigned, so unsynchronized readers never see a
        // half-built map.
        configMap = map;
    }
    
    /**
     * Reloads extensions when one of them is not valid.
     */
    protected static synchronized void reload()
    {
    	if (configMap == null)
    	{
    		initialize();
    		return;
    	}
    	
    	// build a fresh map from the registry
        Hashtable<String, IConfigurationElement> tempMap = new Hashtable<String, IConfigurationElement>();
        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] configEles = reg.getConfigurationElementsFor("com.ibm.systemz.common.editor.EmbeddedLanguage");
        for (int i = 0; i < configEles.length; i++)
        {
            String id = configEles[i].getAttribute("id").toUpperCase();
            tempMap.put(id, configEles[i]);
        }
        // The shared map is updated in place rather than swapped. Ids the registry no longer has
        // are dropped, changed elements are replaced, and new ids are added last.
        Iterator<String> iter = configMap.keySet().iterator();
        while (iter.hasNext())
        {
        	String key = iter.next();
        	if (!tempMap.containsKey(key))
        	{
        		iter.remove();
        	}
        	else
        	{
        		// they have the same key, are they the same configuration element?
        		// replace changed elements and remove the key from the temp map
        		if (!tempMap.get(key).equals(configMap.get(key)))
        			configMap.put(key, tempMap.get(key));
        		// Matched keys are removed here, so tempMap ends up holding only ids that are new
        		// since the last load.
        		tempMap.remove(key);
        	}
        }
        // add in the rest of tempMap
        if (!tempMap.isEmpty())
        {
        	configMap.putAll(tempMap);
        }
   }

}
