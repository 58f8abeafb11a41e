/*
 * Resolves a help page URL for a token in an embedded-language command by looking up keys in a
 * properties map loaded from a contributed plugin. The registry fills in the setters; the first
 * lookup loads the map once through loadLanguageHelpMap, which also decides whether local help
 * exists and picks a stored prefix. getElshPage tries progressively shorter dot-joined keys built
 * by makeKey and falls back to DEFAULT_HELP. It then prepends a prefix chosen from the editor's
 * preference store by access method. The map, prefix and local-help flags are instance state
 * shared by these methods.
 */
package com.ibm.systemz.common.editor.embedded;

import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.Activator;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import lpg.runtime.IToken;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;

public class ElshMapProvider implements IElshMapProvider{
	

	/**
	 * Matched ignoring case by the registry's filter, and compared exactly to CICS in getUrlPrefix
	 * to choose which preference keys supply the URL prefix.
	 */
	String embeddedLanguage = null;
	public String getEmbeddedLanguage() {
		 return embeddedLanguage;
	 }
	
	public void setEmbeddedLanguage(String lang) {
		 embeddedLanguage = lang;
	 }
	 
	/**
	 * Symbolic name of the bundle holding the properties map; loadLanguageHelpMap logs an error
	 * and returns null if no bundle has this id.
	 */
	String mapPluginId = null;
	public void setMapPluginId(String mapPlugin) {
		 mapPluginId = mapPlugin;
	}
	public String getMapPluginId() {
		 return mapPluginId;
	}
	 
	 
	/**
	 * Symbolic name of the documentation bundle; whether it exists and has a file on disk decides
	 * isLocalHelpAvailable.
	 */
	String docPluginId = null;
	public void setDocPluginId(String docPlugin) {
		 docPluginId = docPlugin;
	}
	public String getDocPluginId() {
		 return docPluginId;
	}
	 
	/**
	 * Base name of the map file: .properties is appended and the file is looked up under the map
	 * bundle's $nl$ locale path.
	 */
	String mapPropertiesId = null;
	public void setMapPropertiesId(String mapProps) {
		 mapPropertiesId = mapProps;
	}
	public String getMapPropertiesId() {
		return mapPropertiesId;
	}
	
	/**
	 * Compared by the registry against the requested platform; a value of * matches any request.
	 */
	String platform = null;
	public void setPlatform(String platform) {
		 this.platform = platform;
	}
	public String getPlatform() {
		 return platform;
	}
	
	/**
	 * Ordering key for the registry, which sorts providers ascending, so a lower number comes
	 * first.
	 */
	int sort = 50;
	public int getSort(){
		return sort;
	}
	
	/**
	 * parseInt also throws NumberFormatException for null, so a missing or non-numeric string
	 * keeps the current value: "10" sets 10, while "ten" leaves 50 on a fresh instance.
	 */
	public void setSort(String sortString) {
		try {
			sort = Integer.parseInt(sortString);
		}
		catch (NumberFormatException nfe) {
			// use default 50   
		}
	}

	/**
	 * Map keys: URL_PREFIX is used for installed or locally served help, and ALT_URL_PREFIX for
	 * the Internet access method or when the doc bundle is missing.
	 */
	private static final String URL_PREFIX = "URL_PREFIX"; //$NON-NLS-1$
	private static final String ALT_URL_PREFIX = "ALT_URL_PREFIX"; //$NON-NLS-1$


//	Properties Suffix
   protected static String PROPERTIES = ".properties"; //$NON-NLS-1$
   
	//	The Elsh default help key
   protected static String DEFAULT_HELP = "DEFAULT_HELP"; //$NON-NLS-1$
   protected static String NO_TOKEN = "NO_TOKEN"; //$NON-NLS-1$
   
   /** Language the help map is for */
   protected String fLanguage;
   /** Language help map */
   protected Properties fLanguageHelpMap;
   /** URL prefix for help */
   private String fUrlPrefix;
   
	// Flag indicating that we have determined whether local help is available.
	private boolean localHelpTested = false;

	// Flag indicating whether local help is available.
	private boolean localHelpAvailable;

   
		/**
	 * Returns the Elsh page name or <code>null</code> if it cannot be
	 * determined.
	 * 
	 * @param cmd The tokens of the command.
	 * @param token The token under the cursor.
	 */
	public String getElshPage(List<IToken> cmd, IToken token) {
		
		//only return debug value to test URL prefix	
		boolean returnDebugValue = false;
		//as soon as this is called, we need to load the map properties.
		// we use the return value from the load to check if we failed.
		// (if load is called more than once, it occur just once)
		if( loadLanguageHelpMap() == null ){
			// A null map means the properties could not be loaded, so no lookup or prefix is
			// possible and the caller gets null.
			return null;
		}
		
		Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
				3, "ElshMapProvider.getElshPage("+cmd+","+token+")");//$NON-NLS-1$

		if(returnDebugValue  ){
			return "http://help.example/infocenter/index.jsp?topic=/sqlref/tablefunctionsintro.htm";//$NON-NLS-1$
		}
		
		// The prefix is added only to a page that was found. It is read from the preferences on
		// every call, so a changed access method takes effect without reloading the map.
		String returnPage = getHelpPage(cmd,token);
		if (returnPage != null){
			returnPage = getUrlPrefix() + returnPage;
		}
		
		Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
				2, "ElshMapProvider.getElshPage()= " + returnPage);//$NON-NLS-1$
		return returnPage;//$NON-NLS-1$
	}
	
	private String getUrlPrefix(){
		
		// Exact, case-sensitive match: any language other than CICS uses the ELSH_IM preference
		// keys.
		if(getEmbeddedLanguage().equals("CICS")){//$NON-NLS-1$
			return getCICSUrlPrefix();
		}
		return getIMUrlPrefix();
	}
		
	private String getCICSUrlPrefix(){
		IPreferenceStore prefStore = Activator.getDefault()  
												.getPreferenceStore();
		String accessMethod = prefStore.getString("ELSH_CICS_ACCESS_METHOD"); //$NON-NLS-1$
					
		if( "Installed".equals(accessMethod)){ //$NON-NLS-1$
				return fLanguageHelpMap.getProperty(URL_PREFIX, ""); //$NON-NLS-1$
		}
		else if("Local".equals(accessMethod)){ //$NON-NLS-1$
				return "http://" + prefStore.getString("ELSH_CICS_LOCAL_HOST")+ ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			            + prefStore.getString("ELSH_CICS_LOCAL_PORT") //$NON-NLS-1$
			            + "/help/topic" //$NON-NLS-1$
			            + fLanguageHelpMap.getProperty(URL_PREFIX, "");  //$NON-NLS-1$
		}
		else if("Intranet".equals(accessMethod)){ //$NON-NLS-1$
			return "http://" + prefStore.getString("ELSH_CICS_INTRANET_HOST")+ ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		            + prefStore.getString("ELSH_CICS_INTRANET_PORT") //$NON-NLS-1$
		            + "/help/topic" //$NON-NLS-1$
		            + fLanguageHelpMap.getProperty(URL_PREFIX, "");  //$NON-NLS-1$
		}
		else if("Internet".equals(accessMethod)){ //$NON-NLS-1$
			// Internet adds no host or port and returns the map's alternate prefix as it is.
			return 	fLanguageHelpMap.getProperty(ALT_URL_PREFIX, "");   //$NON-NLS-1$			
		}
		else{
			return null;
		}			
	}
	
	/**
	 * Uses the same four access methods as the CICS variant, read from the ELSH_IM keys.
	 */
	private String getIMUrlPrefix(){
		IPreferenceStore prefStore = Activator.getDefault()  
		.getPreferenceStore();
			String accessMethod = prefStore.getString("ELSH_IM_ACCESS_METHOD"); //$NON-NLS-1$
			
			if( "Installed".equals(accessMethod)){ //$NON-NLS-1$
				return fLanguageHelpMap.getProperty(URL_PREFIX, ""); //$NON-NLS-1$
			}
			else if("Local".equals(accessMethod)){ //$NON-NLS-1$
				return "http://" + prefStore.getString("ELSH_IM_LOCAL_HOST")+ ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		            + prefStore.getString("ELSH_IM_LOCAL_PORT") //$NON-NLS-1$
		            + "/help/topic" //$NON-NLS-1$
		            + fLanguageHelpMap.getProperty(URL_PREFIX, "");  //$NON-NLS-1$
			}
			else if("Intranet".equals(accessMethod)){ //$NON-NLS-1$
				return "http://" + prefStore.getString("ELSH_IM_INTRANET_HOST")+ ":" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		            + prefStore.getString("ELSH_IM_INTRANET_PORT") //$NON-NLS-1$
		            + "/help/topic" //$NON-NLS-1$
		            + fLanguageHelpMap.getProperty(URL_PREFIX, "");  //$NON-NLS-1$
			}
			else if("Internet".equals(accessMethod)){ //$NON-NLS-1$
				return 	fLanguageHelpMap.getProperty(ALT_URL_PREFIX, "");   //$NON-NLS-1$			
			}
			else{
				return null;
			}			
	}
	   /**
	    * Walks from the most specific key to the least and returns the first hit in the map. Keys
	    * from makeKey are upper-cased, while bare-token lookups use token.toString() unchanged.
	    * Any exception is logged and turned into null.
	    */
	   public String getHelpPage( List<IToken> cmd,  IToken token ) {
	      Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
	      3, "ElshMapProvider.getHelpPage(cmd,token) "+cmd.size()+" cmd="+cmd+",token="+token); //$NON-NLS-1$
	      String returnPage = null;
	      try{
	         
	         // A token outside cmd is first tried alone, then appended to cmd. This changes the
	         // caller's list, and the token becomes the last element for the keyed lookups below.
	         boolean wasInCmdTokens = cmd.contains(token);
	         if( !wasInCmdTokens ){
	            returnPage = mapLookup(token.toString());
	            if(returnPage != null){
	               return returnPage;
	            }	 
	            if( !cmd.contains(token)){
	            	cmd.add(token);
	            }
	         }
	         
		      // The cases have no break, so each size tries its own keys and then falls into every
		      // shorter form. With cmd A,B,C plus token D, the size is 4 and the keys tried are
		      // A.B.C.D, A.B.D, A.D, A.B.C, A.C, A.B, A, then DEFAULT_HELP. Sizes outside 1 to 4
		      // go straight to DEFAULT_HELP.
		      switch(cmd.size()){
		      	case 4:
		      		returnPage = mapLookup(makeKey(cmd.get(0),cmd.get(1),cmd.get(2),cmd.get(3)));
		           if(returnPage != null){
		              return returnPage;
		           }	
		      		returnPage = mapLookup(makeKey(cmd.get(0),cmd.get(1),null,cmd.get(3)));
		           if(returnPage != null){
		              return returnPage;
		           }	
		      		returnPage = mapLookup(makeKey(cmd.get(0),null,null,cmd.get(3)));
		           if(returnPage != null){
		              return returnPage;
		           }	
		            
		      	case 3:
		      		returnPage = mapLookup(makeKey(cmd.get(0),cmd.get(1),cmd.get(2),null));
		           if(returnPage != null){
		              return returnPage;
		           }	
		      		returnPage = mapLookup(makeKey(cmd.get(0),null,cmd.get(2),null));
		           if(returnPage != null){
		              return returnPage;
		           }	            
		        
		      	case 2:
		      		returnPage = mapLookup(makeKey(cmd.get(0),cmd.get(1),null,null));
		           if(returnPage != null){
		              return returnPage;
		           }	
		           
		      	case 1:
		      		// A token already in cmd was not tried alone earlier, so it is tried here
		      		// before the single-word key.
		      		if( wasInCmdTokens ){		   		
				         returnPage = mapLookup(token.toString());
				         if(returnPage != null){
				            return returnPage;
				         }	
				      }   
		      		returnPage = mapLookup(makeKey(cmd.get(0),null,null,null));
		           if(returnPage != null){
		              return returnPage;
		           }	      		
		        }
		        
			     // Reached when no key matched or the size is not 1 to 4; a map without
			     // DEFAULT_HELP gives null.
			     returnPage = mapLookup(DEFAULT_HELP);
		        if( returnPage == null){
		           return null;
		        }      
		        return returnPage;      
	      }catch (Exception e ){
	         Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
	                  3, "ElshMapProvider.getHelpPage(cmd,token) EXCEPTION: "+e ); //$NON-NLS-1$
	                  System.err.println("ElshMapProvider.getHelpPage(cmd,token) EXCEPTION: "+e); //$NON-NLS-1$
	                  e.printStackTrace(System.err);
	          return null;     
	      }
	   }
	   
	   /**
		 * Return true if local help is available.
		 */
		public boolean isLocalHelpAvailable() {
			// The flag is set before any check, so the test runs once per instance, and an early
			// return or exception leaves localHelpAvailable false from then on. When called from
			// loadLanguageHelpMap, the map field is already assigned, so the nested load returns
			// it without recursing.
			if (!localHelpTested) {
				localHelpTested = true;
				
				if( loadLanguageHelpMap() == null){
					return false;
				}
			
				try {
					
					Bundle docBundle = Platform.getBundle(getDocPluginId());
					if (docBundle == null) {
						return false;
					}
					
					fLanguageHelpMap.getProperty("URL_PREFIX_PLUGIN_TEST_FILE"); //$NON-NLS-1$
					
					// FileLocator.getBundleFile gives the bundle's jar or directory on disk, and
					// whether that file exists is the whole test.
					File testFile = FileLocator.getBundleFile(docBundle);
					
					// local help is available if the doc bundle's file exists
					localHelpAvailable =  testFile.exists();
					
				} catch (Exception e ){
			         Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
			                  3, "ElshMapProvider.isLocalHelpAvailable() EXCEPTION: "+e ); //$NON-NLS-1$
			                  System.err.println("ElshMapProvider.isLocalHelpAvailable() EXCEPTION: "+e); //$NON-NLS-1$
			                  e.printStackTrace(System.err);
			      }
			}
			return localHelpAvailable;
		}

	   
	   /**
	    * An exact, case-sensitive Properties lookup that returns null when the key is absent.
	    */
	   private String mapLookup( String key ){
	      String helpPage = fLanguageHelpMap.getProperty(key);
	      Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
	      3, "ElshMapProvider.mapLookup("+key+")="+helpPage); //$NON-NLS-1$
	      return helpPage;
	   }
	   
	   /**
	    * Joins the non-null tokens with dots and upper-cases the result, skipping a null in any
	    * position without leaving an empty segment. For example, (exec, null, null, map) gives
	    * EXEC.MAP, and all nulls give an empty string.
	    */
	   private String makeKey( IToken cmd, IToken cmd2, IToken cmd3, IToken cmd4 ){
	      Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
	      3, "ElshMapProvider.makeKey("+cmd+","+cmd2+","+cmd3+","+cmd4+")"); //$NON-NLS-1$
	      
	      String SEPARATOR = "."; //$NON-NLS-1$
	      String ret = new String();
	      if( cmd != null){
	         ret = cmd.toString();
	      }
	           
	      if( cmd2 != null){
	         if(ret.length() > 0){
	            ret = ret.concat(SEPARATOR); //$NON-NLS-1$
	         }
	         ret = ret.concat(cmd2.toString());
	      }
	      
	      if( cmd3 != null){
	         if(ret.length() > 0){
	            ret = ret.concat(SEPARATOR); //$NON-NLS-1$
	         }
	         ret = ret.concat(cmd3.toString());
	      }
	      
	      if( cmd4 != null){
	         if(ret.length() > 0){
	            ret = ret.concat(SEPARATOR); //$NON-NLS-1$
	         }
	         ret = ret.concat(cmd4.toString());
	      }
	      
	      return ret.toUpperCase();
	   }   
		
		//	ELSH pages are not determined per file; always returns <code>false</code>.

		public boolean isElshAvailable(IFile ifile){
			return false;
		}
		
		private static org.eclipse.ui.help.AbstractHelpUI helpUI = null;
		/**
		 * Creates an instance of the class declared by the first configuration element of the
		 * first org.eclipse.ui.help.helpSupport extension and caches it in a static field. If
		 * there is no extension or creation fails, helpUI stays null and the next call tries
		 * again.
		 */
		private static org.eclipse.ui.help.AbstractHelpUI getHelpUI() {
			if (helpUI == null) {
				org.eclipse.core.runtime.IExtensionRegistry registry =
					org.eclipse.core.runtime.Platform.getExtensionRegistry();
				org.eclipse.core.runtime.IExtensionPoint ep = registry.getExtensionPoint(
					"org.eclipse.ui.helpSupport"); //$NON-NLS-1$
				org.eclipse.core.runtime.IExtension[] extensions = 
					ep.getExtensions();
				if (extensions.length > 0) {
					org.eclipse.core.runtime.IExtension helpExtension = extensions[0];
					org.eclipse.core.runtime.IConfigurationElement[] configElements = 
						helpExtension.getConfigurationElements();
					org.eclipse.core.runtime.IConfigurationElement element = configElements[0];  
					try {
						Object obj = 
							element.createExecutableExtension("class"); //$NON-NLS-1$
						if (obj instanceof org.eclipse.ui.help.AbstractHelpUI) {
							helpUI = (org.eclipse.ui.help.AbstractHelpUI)obj;
						}
					} catch (org.eclipse.core.runtime.CoreException ce) {
						Trace.trace(ElshMapProvider.class, "com.ibm.systemz.common.editor", 1, ce.getLocalizedMessage(), ce); //$NON-NLS-1$
						ce.printStackTrace();
					}
				}
			}
			return helpUI;
		}
		
		/**
		 * Legacy method for getting a help page. 
		 * @deprecated Use getHelpPage(List<IToken> cmd, IToken token)
		 */
		@Deprecated
		public String getHelpPage( String token ) {
			// Unlike getElshPage, this prepends fUrlPrefix, which is fixed at load time, instead
			// of reading the preference store.
			if( loadLanguageHelpMap() == null){
				return null;
			}
			// Only the first whitespace-separated word is looked up, upper-cased, so "  select *
			// from" becomes SELECT. Blank input keeps the whole string.
			StringTokenizer st = new StringTokenizer(token);
			if (st.hasMoreTokens()) {
				token = st.nextToken();
			}
			token = token.toUpperCase();

			String helpPage = fLanguageHelpMap.getProperty(token);
			
			if( helpPage == null){
				helpPage = fLanguageHelpMap.getProperty(DEFAULT_HELP);
			}
			if( helpPage == null){
				// A lower-case default_help key is accepted as a second fallback.
				helpPage = fLanguageHelpMap.getProperty(DEFAULT_HELP.toLowerCase());
			}	
			if( helpPage != null){
				helpPage = fUrlPrefix + helpPage;
			}
			Trace.trace(this,"com.ibm.systemz.common.editor", //$NON-NLS-1$
			2, "LSH URL " + helpPage); //$NON-NLS-1$
			return helpPage;
		}
		

		/** Loads the language help map for the given language. */
		protected Properties loadLanguageHelpMap() {
			// The map loads once on success. On any failure the field stays null, so the next call
			// tries again.
			if( fLanguageHelpMap == null ){
				String out;
				Bundle mapBundle = Platform.getBundle(getMapPluginId());
				if (mapBundle == null) {
					 out = "*** SystemzLpex#loadLanguageHelpMap Unable to find the doc plugin:" + getMapPluginId();  //$NON-NLS-1$
					 LogUtil.log(IStatus.ERROR, out, "com.ibm.systemz.common.editor"); //$NON-NLS-1$
					 return null;
				}
				else{
					 out = "*** SystemzLpex#loadLanguageHelpMap Found plugin:"+mapBundle.toString(); //$NON-NLS-1$
					 Trace.trace(this,"com.ibm.systemz.common.editor",2, out); //$NON-NLS-1$
				}
	
				// FileLocator.find expands $nl$ to locale-specific folders inside the bundle and
				// falls back to the bundle root. A null URL makes openStream throw, which is
				// logged below.
				IPath mapPath = new Path("$nl$/").append(getMapPropertiesId() + PROPERTIES); //$NON-NLS-1$
				URL mapURL = org.eclipse.core.runtime.FileLocator.find(mapBundle,mapPath,null);
				File mapPluginDir = Platform.getStateLocation(mapBundle).toFile();
			
				if( mapPluginDir == null){
					out = "*** SystemzLpex#loadLanguageHelpMap Unable to find the file for:" + mapPath; //$NON-NLS-1$
					 LogUtil.log(IStatus.ERROR,out,"com.ibm.systemz.common.editor"); //$NON-NLS-1$
					return null; //$NON-NLS-1$
				}
	
				out = "*** SystemzLpex#loadLanguageHelpMap Opening LSHmap:"+mapURL; //$NON-NLS-1$
				Trace.trace(this,"com.ibm.systemz.common.editor",2, out); //$NON-NLS-1$
	
				InputStream mapStream = null;
				try{
					mapStream = mapURL.openStream();
				}catch(Exception e){
					
					 out = "*** SystemzLpex#loadLanguageHelpMap Failed to open LSHmap:"+mapURL; //$NON-NLS-1$
					 LogUtil.log(IStatus.ERROR,out,"com.ibm.systemz.common.editor",e); //$NON-NLS-1$
				}
			
				if(mapStream != null){
	
					out = "*** SystemzLpex#loadLanguageHelpMap Loading LSHmap:"+mapURL; //$NON-NLS-1$
					Trace.trace(this,"com.ibm.systemz.common.editor",2, out); //$NON-NLS-1$
				
					// try-with-resources closes the stream whether or not loading succeeds.
					try(InputStream stream = mapStream){
	
						// The map is assigned before isLocalHelpAvailable runs; that method calls
						// loadLanguageHelpMap, which sees a non-null field and returns at once.
						fLanguageHelpMap = new Properties();
						fLanguageHelpMap.load(stream);
						fUrlPrefix = fLanguageHelpMap.getProperty(URL_PREFIX, ""); //$NON-NLS-1$
						
						// Fall back to the alternate prefix when the doc plugin is not available locally.
						if(!isLocalHelpAvailable()){
							// Switches to ALT_URL_PREFIX when the doc bundle is not available;
							// fUrlPrefix is used only by the legacy getHelpPage(String).
							fUrlPrefix = fLanguageHelpMap.getProperty(ALT_URL_PREFIX, ""); //$NON-NLS-1$
						}
							
					}catch(Exception e){
						
						out = "*** SystemzLpex#loadLanguageHelpMap Failed to load LSHmap:"+mapURL; //$NON-NLS-1$
						LogUtil.log(IStatus.ERROR,out,"com.ibm.systemz.common.editor",e); //$NON-NLS-1$
						// Clearing the partly built map keeps later calls from using it and lets
						// the next call retry the load.
						fLanguageHelpMap = null;
					}
				}
	
				if( fLanguageHelpMap == null){
					out = "*** SystemzLpex#loadLanguageHelpMap LSH is unavailable"; //$NON-NLS-1$
					LogUtil.log(IStatus.ERROR,out,"com.ibm.systemz.common.editor"); //$NON-NLS-1$
				}			
			}
	
			return fLanguageHelpMap;
		}

	         
		
}
