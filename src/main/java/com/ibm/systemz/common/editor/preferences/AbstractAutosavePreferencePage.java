package com.ibm.systemz.common.editor.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for setting autosave preferences
 * 
 */
abstract public class AbstractAutosavePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    public static final String COPY_RIGHT = "  Licensed Materials - Property of IBM, 5724-T07, Copyright IBM Corp. 2007 All rights reserved.  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	private BooleanFieldEditor _autosave;
	private IntegerFieldEditor _autosaveFrequency;

	
	/**
	 * Constructor for AbstractAutosavePreferencePage
	 */
	public AbstractAutosavePreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);		
	}
	
	/*
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	@Override
    public void init(IWorkbench workbench)
	{
		// setup the preference store.
		setPreferenceStore(getEditorPreferenceStore());
	}
	
	/**
	 * Initialize the default values in the preference store. 
	 */
	public static void initDefaults(IPreferenceStore store)
	{
		// Initialize autosave preferences. Autosave is true by default, and the autosave frequency is set to 5 minutes by default
        store.setDefault("com.ibm.systemz.common.editor.pref_autosave", true); //$NON-NLS-1$
        store.setDefault("com.ibm.systemz.common.editor.pref_autosave_freq", 5); //$NON-NLS-1$
	}
	
	/**
	 * Create the field editors that contain preferences for the perspective.
	 * 
	 * @see FieldEditorPreferencePage#createFieldEditors()
	 */
    @Override
    protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();
		
		// Create checkbox field editor for toggling autosave
		_autosave = new BooleanFieldEditor("com.ibm.systemz.common.editor.pref_autosave", Messages.preferencePage_AutosaveLabel, parent); //$NON-NLS-1$
		_autosave.getDescriptionControl(parent).setToolTipText(Messages.preferencePage_AutosaveTooltip);

		// Create integer field editor for setting autosave frequency
		_autosaveFrequency = new IntegerFieldEditor("com.ibm.systemz.common.editor.pref_autosave_freq", Messages.preferencePage_AutosaveFreqLabel, parent); //$NON-NLS-1$
		_autosaveFrequency.setTextLimit(2);				//2 characters allowed
		_autosaveFrequency.setValidRange(1,60);			//valid range of 1-60 minutes
		_autosaveFrequency.setErrorMessage(Messages.preferencePage_AutosaveFreqError);
		_autosaveFrequency.getTextControl(parent).setToolTipText(Messages.preferencePage_AutosaveFreqTooltip);
		
		// Add the field editor to the preference page
		addField(_autosave);
		addField(_autosaveFrequency);
		
		// have field editors refer to the editor's help, if any. 
		String helpId = getHelpId();
		if (helpId != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(_autosaveFrequency.getTextControl(parent), helpId);
		
	}
	
    /**
     * Returns help id if help is found. Called by createFieldEditors.
     * Overwrite if editor wants specific help for the preference page.
     * @return help id to use for preference page
     */
    protected String getHelpId() {
        return null; //overwrite this method to return the help id for editor preferences.
    }
	
	/*
	 * @see PreferencePage#performDefaults()
	 */
    @Override
    protected void performDefaults()
	{
		super.performDefaults();
	}
	
	
	/*
	 * @see PreferencePage#performOk()
	 */
    @Override
    public boolean performOk() 
    {
		if (super.performOk())
			return updateAutoSaveController(_autosave.getBooleanValue(), _autosaveFrequency.getIntValue());
		return false;
	}
	
	/**
	 * Return a list of all of the IWorkbenchPage's in the workspace 
	 * 
	 * @return a list of the current workbenchpages in the workspace. 
	 */
	private List<IWorkbenchPage> getWorkbenchPages()
	{
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		
		List<IWorkbenchPage> pageList = new ArrayList<IWorkbenchPage>(5);
		for (int i = 0; i< windows.length; ++i){
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int x = 0; x< pages.length; ++x){
				pageList.add(pages[x]);
			}
		}		
		return pageList;
	}
	
	/**
	 * Forces the autosavecontroller (if any) to activate/deactivate and/or reset itself.
	 */
	protected abstract boolean updateAutoSaveController(boolean activate, int minutes);
	
	/**
	 * This method returns that IPreferenceStore whose values we wish to edit in this preference page.
	 * Concrete subclasses are expected to override this method to return the special enhanced preference store for 
	 * their own editor (if any), or Eclipse IDE default preference store if the concrete subclass wishes to simply alter
	 * the Eclipse defaults.
	 * 
	 * @return IPreferenceStore to use as storage a backing for this preference page
	 */
	protected abstract IPreferenceStore getEditorPreferenceStore();

	

}
