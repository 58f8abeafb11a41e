package com.ibm.systemz.common.editor.preferences;

import java.util.HashMap;

import com.ibm.systemz.common.editor.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Abstract form of all our preference pages...
 * 
 * <p>Note: all Editor & Preprocessor preference pages
 * must be abstract because their contructor assumes nothing about
 * PreferenceStore or PluginID values, these values 
 * must be provided by a concrete subclass that lives in a
 * mediate software layer that is editing-specific 
 *
 */
public abstract class AbstractPreprocessorIntegrationPreferencePage
    extends PreferencePage
	implements IWorkbenchPreferencePage, ICommonPreferenceConstants {


	public static final String copyright = "Licensed Materials - Property of IBM " //$NON-NLS-1$
		+ "5724T07" //$NON-NLS-1$
		+ " (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - " //$NON-NLS-1$
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

    private Button runPreprocessorsOnSave;
    private Button runPreprocessorsOnOpen;
    private Button ignoreCase;
    private Button ignoreWhiteSpace;
    private Button ignoreSequenceNumbers;
    
    
	private HashMap<Button, String> buttonToPreferenceIDMap =
	    	new HashMap<Button, String>(5);
	    
	/**
	 * Constructor
	 */
	public AbstractPreprocessorIntegrationPreferencePage() {
	}

	/**
	 * Initializes this preference page for the given workbench.
	 * 
	 * @param pWorkbench the current workbench
	 * 
	 */
	@Override
    public void init(IWorkbench pWorkbench) {}

	/**
	 * A composite control that allows users to enter and edit
	 * Preprocessor intergration preferences.
	 *  
	 * @param pParent The parent composite
	 * @return The composite for preference page controls
	 */
	@SuppressWarnings("nls")
    @Override
    protected Control createContents(Composite pParent) {
	            
		this.setPreferenceStore(returnPreferenceStore());	        
		        
		// ---- Overall group
		Composite middle = new Composite(pParent, SWT.NONE);
		{
			middle.setLayout(new GridLayout(1, true));
						
			// ---- invocation group
			Group invocationGroup = new Group(middle, SWT.NONE);
			{
				invocationGroup.setText(Messages.PREPROCESSOR_PREFERENCES_INVOCATION_GROUP);				
				invocationGroup.setLayoutData(new GridData());
				invocationGroup.setLayout(new GridLayout(1, true));
				
				// Text label
				Label noteLabel = new Label(invocationGroup, SWT.WRAP);
				{
					noteLabel.setText(Messages.PREPROCESSOR_PREFERENCES_INVOCATION_EXPLANATION);				
					GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
					gd.widthHint = convertWidthInCharsToPixels(60);
					noteLabel.setLayoutData(gd);
				}
							    	    	
				// run preprocessors on save?
				runPreprocessorsOnSave = new Button(invocationGroup, SWT.CHECK);
				{
					runPreprocessorsOnSave.setText(Messages.PREPROCESSOR_PREFERENCES_INVOCATION_ON_SAVE);
					runPreprocessorsOnSave.setLayoutData(new GridData());
				}
	
				// run preprocessors on open?
				runPreprocessorsOnOpen = new Button(invocationGroup, SWT.CHECK);
				{
					runPreprocessorsOnOpen.setText(Messages.PREPROCESSOR_PREFERENCES_INVOCATION_ON_OPEN);
					runPreprocessorsOnOpen.setLayoutData(new GridData());
				}
			}
			
			// ---- compare group
			Group comparisonGroup = new Group(middle, SWT.NONE);
			{
				comparisonGroup.setText(Messages.PREPROCESSOR_PREFERENCES_COMPARE_GROUP);				
				comparisonGroup.setLayoutData(new GridData());
				comparisonGroup.setLayout(new GridLayout(1, true));
				
				// Text label
				Label instructionsLabel = new Label(comparisonGroup, SWT.WRAP);
				{
					instructionsLabel.setText(Messages.PREPROCESSOR_PREFERENCES_COMPARE_LABEL);				
					GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
					gd.widthHint = convertWidthInCharsToPixels(60);
					instructionsLabel.setLayoutData(gd);
				}
					    	    	
				// ignore case?
				ignoreCase = new Button(comparisonGroup, SWT.CHECK);
				{
					ignoreCase.setText(Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_CASE);
					ignoreCase.setLayoutData(new GridData());
				}
		
				// ignore whitespace
				ignoreWhiteSpace = new Button(comparisonGroup, SWT.CHECK);
				{
					ignoreWhiteSpace.setText(Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_WHITESPACE);
					ignoreWhiteSpace.setLayoutData(new GridData());
				}
				
				// ignore sequence numbers.
				ignoreSequenceNumbers = new Button(comparisonGroup, SWT.CHECK  );{
					ignoreSequenceNumbers.setText(Messages.PREPROCESSOR_PREFERENCES_COMPARE_IGNORE_SEQNUM);
					ignoreSequenceNumbers.setLayoutData(new GridData());
				}				
			}
		}

		buttonToPreferenceIDMap.put(runPreprocessorsOnSave, getPluginID()+C_PREPROCESSOR_ONSAVE);
		buttonToPreferenceIDMap.put(runPreprocessorsOnOpen, getPluginID()+C_PREPROCESSOR_ONOPEN);
		buttonToPreferenceIDMap.put(ignoreCase, getPluginID()+C_PREPROCESSOR_IGNORE_CASE);
		buttonToPreferenceIDMap.put(ignoreWhiteSpace, getPluginID()+C_PREPROCESSOR_IGNORE_WHITESPACE);
		buttonToPreferenceIDMap.put(ignoreSequenceNumbers, getPluginID()+C_PREPROCESSOR_IGNORE_SEQUENCENUMBERS);		
		loadPreferences();
		return middle;
	}

	/**
	 * Abstract method
	 * @return IPreferenceStore
	 */
	protected abstract IPreferenceStore returnPreferenceStore();

	/**
	 * @return String The id of the plugin that this page of preferences belongs to.
	 */
	protected abstract String getPluginID();
	
	/**
	 * Called while creating the page contents.  Loads the preference values from the preference store
	 * and uses them to initialize the states and values of the user interface fields.
	 */	
	private void loadPreferences( ) {
		for (Button button : buttonToPreferenceIDMap.keySet()) {
			button.setSelection(getPreferenceStore().getBoolean(buttonToPreferenceIDMap.get(button)));			
		}
	}

	/**
	 * Called during the processing of the "ok" or "apply" buttons.<br/>
	 * Saves the values contained in the user interface fields to the preference store.
	 */
	private void savePreferences() {				
		for (Button button : buttonToPreferenceIDMap.keySet()) {
			// don't update the preference values if they haven't changed.
			if (button.getSelection() != getPreferenceStore().getBoolean(buttonToPreferenceIDMap.get(button))) {
				getPreferenceStore().setValue(buttonToPreferenceIDMap.get(button), button.getSelection());
			}			
		}		
	}	
	
	/**
	 * Called by UI framework. invoked when "Apply" button pressed.
	 */	
	@Override
    protected void performApply() {
		savePreferences();
		super.performApply();
	}
	
	/**
	 * @see org.eclipse.jface.preference.IPreferencePage#performCancel()
	 */
	public boolean performCancel() {
		// The preference store values haven't been changed yet, so
		// we don't have to explicitly set them back.
		return super.performCancel();
	}   	
	
	/**
	 * Called by UI framework. invoked when "Ok" button pressed.
	 */
    @Override
    public boolean performOk() {
		savePreferences();
		// Let our parent take care of its responsibilities.
		return super.performOk();
    }
    
	/**
	 * Called by UI framework. invoked when "Defaults" button pressed.
	 */	
	@Override
    protected void performDefaults() {
		super.performDefaults();
		for (Button button : buttonToPreferenceIDMap.keySet()) {
			button.setSelection(getPreferenceStore().getDefaultBoolean(buttonToPreferenceIDMap.get(button)));			
		}
	}   
}
