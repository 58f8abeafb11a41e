/*
 * Loads the configurations of one extension point into a static set ordered by priority, then
 * merges proposals from every configured provider whose host language and environment filters
 * accept a given context. The set is filled on the first call to getConfigSet, so hasProviders and
 * both merge methods share one lazily built list. For each matching definition a provider is
 * created through createExecutableExtension and asked for proposals. Because the caller's set is
 * modified in place, each provider receives the proposals already added by providers that ran
 * before it.
 */
package com.ibm.systemz.common.editor.contentassist;

import com.ibm.ftt.common.language.manager.contentassist.PossibleProposal;
import com.ibm.ftt.common.logging.LogUtil;
import com.ibm.ftt.common.tracing.Trace;
import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.CommonEditor;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Locates and runs any additional proposal providers configured in the extension point
 */
public class AdditionalContentProposerManager {
	private static final String EXTENSION_POINT_ID = "com.ibm.systemz.common.editor.AdditionalProposalProvider"; //$NON-NLS-1$
    private static final int DEFAULT_PRIORITY = 5;
    private static final String PRIORITY_ATTRIBUTE = "providerPriority"; //$NON-NLS-1$
    private static final String ENVIRONMENT_ATTRIBUTE = "environment"; //$NON-NLS-1$
    private static final String HOSTLANGUAGE_ATTRIBUTE = "hostLanguage"; //$NON-NLS-1$
    private static final String DEFINEDENVIRONMENT_ATTRIBUTE = "definedEnvironmentProposals"; //$NON-NLS-1$

	private static final String PROVIDER_CLASS_ATTRIBUTE = "providerClass"; //$NON-NLS-1$
	/**
	 * Null until the first getConfigSet call; shared by all instances.
	 */
	protected static SortedSet<ContentProposerDefinition> configSet;
	
	/**
	 * Stores a configuration from the extension point
	 *
	 */
	static class ContentProposerDefinition implements Comparable<ContentProposerDefinition>{
		IConfigurationElement configElem;
		int priority;
		String environment;
		CommonEditor.HostLanguage hostLanguage;
		boolean definedEnvironmentProposals;
		
		ContentProposerDefinition(IConfigurationElement configElem){
			this.configElem = configElem;	
			String priStr = configElem.getAttribute(PRIORITY_ATTRIBUTE);
			// A missing priority becomes 5; a non-numeric value throws NumberFormatException out
			// of the constructor and so out of initialize.
			priority = priStr==null ? DEFAULT_PRIORITY:Integer.valueOf(priStr).intValue();
			environment = configElem.getAttribute(ENVIRONMENT_ATTRIBUTE);
			hostLanguage = CommonEditor.HostLanguage.fromString(configElem.getAttribute(HOSTLANGUAGE_ATTRIBUTE));
			String depStr = configElem.getAttribute(DEFINEDENVIRONMENT_ATTRIBUTE);
			// Boolean.valueOf yields true only for "true" in any letter case, so other text means
			// false.
			definedEnvironmentProposals = (depStr == null ? false : Boolean.valueOf(depStr).booleanValue());

		}
		IAdditionalProposalProvider getProposer(){
			try {
				// Builds the provider from the class attribute; a created object that does not
				// implement the interface, or a CoreException (which is logged), gives null.
				Object obj = configElem.createExecutableExtension(PROVIDER_CLASS_ATTRIBUTE);
				if (!(obj instanceof IAdditionalProposalProvider)) return null;
				return (IAdditionalProposalProvider)obj;
			} catch (CoreException e) {
				LogUtil.log(IStatus.ERROR, e.getLocalizedMessage(), Activator.PLUGIN_ID, e);
			}
			return null;			
		}
		
		IAdditionalProposalProvider getProposer(AdditionalProposalContext context){
			// A null host language or environment imposes no restriction. Otherwise the
			// environment must equal the embedded language, unless definedEnvironmentProposals is
			// set and the context marks it defined. For example, environment "A", embedded
			// language "B", flag true and setDefined("A") called still yields a provider.
			if(hostLanguage!= null&& hostLanguage != context.getHostLanguage())return null;
			if(environment!= null
					&&!environment.equals(context.getEmbeddedLanguage())
					&& (!(definedEnvironmentProposals && context.isDefined(environment)))) return null;
			return getProposer();
			
		}
	
		@Override
		public int compareTo(ContentProposerDefinition other) {
			// Lower priority values sort first, so priority 2 runs before the default 5. Equal
			// priorities are ordered by hashCode and 0 is never returned, so the TreeSet keeps
			// definitions that share a priority instead of treating them as duplicates.
			return priority < other.priority ? -1 :  priority > other.priority ? 1 : (hashCode()<other.hashCode()?-1:1);
		}
		
	}
	public static SortedSet<ContentProposerDefinition> getConfigSet(){
		if (configSet==null) initialize();
		return configSet;
	}
	public static boolean hasProviders(){return !getConfigSet().isEmpty();}

	protected static void initialize(){
		// Reuses the existing set by clearing it, so a repeated call reloads the extensions rather
		// than appending to them.
		if (configSet == null) {
			configSet = new TreeSet<ContentProposerDefinition>();
		}else configSet.clear();
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IConfigurationElement[] configEles = extReg.getConfigurationElementsFor(EXTENSION_POINT_ID);
		for (int i = 0; i < configEles.length; i++){
			configSet.add(new ContentProposerDefinition(configEles[i]));

		}
		
	}
	/**
	 * Adds the proposals of every matching provider to the given set.
	 * 
	 * @param proposals
	 *   the proposals found so far; new ones are added to it
	 * @param context the proposal context
	 */
	public void mergePossibleProposals(Set<PossibleProposal> proposals, AdditionalProposalContext context){
		// Walks the definitions in priority order; any definition whose filters reject the
		// context, or whose provider cannot be created, is skipped.
		for (Iterator<ContentProposerDefinition> iterator = getConfigSet().iterator(); iterator.hasNext(); ) {
			ContentProposerDefinition proposerDefinition =  iterator.next();
			IAdditionalProposalProvider provider = proposerDefinition.getProposer(context);
			if (provider != null){
				Trace.trace(this,"com.ibm.systemz.common.editor", 1,  "Merging additional proposals from "+provider.getClass().getName()
							+"\n\t original count="+proposals.size()+",  word="+context.getFilterWord());
				Set<AdditionalProposal> newProposals = provider.getAdditionalProposals(proposals, context);
				// Null or empty results are ignored; addAll relies on PossibleProposal equality to
				// drop proposals already present.
				if((newProposals != null ) && (!newProposals.isEmpty()))proposals.addAll(newProposals);
				Trace.trace(this,"com.ibm.systemz.common.editor", 1,  "Merged additional proposals from "+provider.getClass().getName()
						+"\n\t new count="+(newProposals == null ? 0 : newProposals.size())+
						" resulting count="+proposals.size());
			}
		}
	}

	/**
	 * Same flow as mergePossibleProposals, but the providers return completion proposal arrays.
	 */
	public void mergeCompletionProposals(Set<ICompletionProposal> proposals, AdditionalProposalContext context){
		for (Iterator<ContentProposerDefinition> iterator = getConfigSet().iterator(); iterator.hasNext(); ) {
			ContentProposerDefinition proposerDefinition =  iterator.next();
			IAdditionalProposalProvider provider = proposerDefinition.getProposer(context);
			if (provider != null){
				Trace.trace(this,"com.ibm.systemz.common.editor", 1,  "Merging additional proposals from "+provider.getClass().getName()
							+"\n\t original count="+proposals.size()+",  word="+context.getFilterWord());
				ICompletionProposal[] newProposals = provider.getCompletionProposals(proposals, context);
				if(newProposals != null ){
					// Elements are added one at a time; duplicates by equality are dropped by the
					// set.
					for(ICompletionProposal newProposal : newProposals){
						proposals.add(newProposal);
					}
				}
				Trace.trace(this,"com.ibm.systemz.common.editor", 1,  "Merged additional proposals from "+provider.getClass().getName()
						+"\n\t new count="+(newProposals == null ? 0 : newProposals.length)+
						" resulting count="+proposals.size());
			}
		}
	}
}
