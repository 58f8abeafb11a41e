/*
 * Lets the user pick, separately for a CICS group and an IM group, how help is accessed
 * (Installed, Local, Intranet or Internet), and edit the host and port that go with that choice.
 * createContents builds both groups with the same helper methods. It wires each combo to
 * loadHostPortFields and each text field to a keystroke filter plus validate, then fills the
 * widgets from the preference store. The combos show translated labels, and helpHostOptionsMap
 * turns a label back into the fixed key that is stored and compared everywhere else. Apply and OK
 * write the key and, for Local or Intranet, the host and port; Restore Defaults only refills the
 * widgets from the store's defaults.
 */
package com.ibm.systemz.common.editor.preferences;

import com.ibm.systemz.common.editor.Activator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ElshPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/*package*/ static class AccessMethod {
		/* CAUTION:  helpHostOptionsUI and helpHostOptions need to line up for the
		 * list of help access methods to work properly
		 */
		/*package*/ final static String[] helpHostOptionsUI = new String[] {
			Messages.PreferencePage_HOST_INSTALLED,
			Messages.PreferencePage_HOST_LOCAL,
			Messages.PreferencePage_HOST_INTRANET,
			Messages.PreferencePage_HOST_INTERNET
		};
		/*package*/ final static String[] helpHostOptions = new String[] {
			"Installed", "Local", "Intranet", "Internet" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		};
		/*package*/ final static int INSTALLED = 0;
		/*package*/ final static int LOCAL = 1;
		/*package*/ final static int INTRANET = 2;
		/*package*/ final static int INTERNET = 3;
	}
	
	/**
	 * Lower-cased once at class load so the substring test below does not depend on case.
	 */
	private static String      os          = System.getProperty("os.name").toLowerCase();  //$NON-NLS-1$
	/**
	 * True when the OS name contains "nix" or "nux", for example "linux".
	 */
	private static boolean     isUnix      = os.indexOf("nix") >= 0 || os.indexOf( "nux") >= 0; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Help context ID that createContents attaches to the page's parent composite through the
	 * workbench help system.
	 */
	private static final String   HELP_CONTEXT = "com.ibm.systemz.common.editor.ElshPreference"; //$NON-NLS-1$	
    
	/**
	 * Each group holds, in two columns, a wrapped description, the access-method combo, and the
	 * host and port fields for one product.
	 */
	Group      cicsGroup;
    Group      imGroup;
    
    /**
     * Host and port for the CICS group; which of them are editable depends on the selected access
     * method.
     */
    Text       cicsHostField;
    Text       cicsPortField;
    
    Text       imHostField;
    Text       imPortField;
    
    /**
     * The shared helper methods tell the two combos apart by identity: a combo that is ==
     * cicsHostWhereCombo gets CICS preference keys, and any other combo gets IM keys.
     */
    Combo      cicsHostWhereCombo;
    Combo      imHostWhereCombo;
    
    /**
     * Maps each translated label shown in a combo to its stored key; LinkedHashMap keeps insertion
     * order, so combo items follow AccessMethod order.
     */
    Map<String, String> helpHostOptionsMap;
    
    public ElshPreferencePage() {
		super();
		setDescription(Messages.PreferencePage_DESCRIPTION);
		
		helpHostOptionsMap = new LinkedHashMap<String,String>();
		// Index i of the label array pairs with index i of the key array, so the two arrays must
		// keep the same order; two equal translated labels would collapse into one entry.
		for( int i=0; i<AccessMethod.helpHostOptions.length; i++ ) {
			helpHostOptionsMap.put( AccessMethod.helpHostOptionsUI[i], AccessMethod.helpHostOptions[i]);
		}
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The store is set here, not in init, so this has to run before loadPreferences at the end
		// of this method reads it.
		setPreferenceStore( Activator.getDefault().getPreferenceStore() );
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, HELP_CONTEXT);
		Composite middle = new Composite(parent, SWT.NULL);
		middle.setLayout(new GridLayout(1, true));
		
		// The removal changes the instance map, so Local stays gone for the life of this page
		// object; a stored Local key then finds no combo item, and accessMethodToIndex returns -1.
		if( !System.getProperty("os.name").toLowerCase().contains("win") ) { //$NON-NLS-1$ //$NON-NLS-2$
			// remove "local" as a choice on non-Windows systems
			helpHostOptionsMap.remove( AccessMethod.helpHostOptionsUI[AccessMethod.LOCAL] );
		}
		
		// Taken after the removal so both combos get the same item list in map order.
		String[] hostHelpChoices = helpHostOptionsMap.keySet().toArray( new String[ helpHostOptionsMap.size() ] );
		cicsGroup = newGroup( middle, Messages.PreferencePage_CICS_IC_GROUP, 2 );
		if( cicsGroup != null ) {
			// Spans both columns, and the 60-character width hint makes the SWT.WRAP label wrap
			// instead of widening the group.
			Label infoLabel = newLabel( cicsGroup, Messages.PreferencePage_CICS_IC_GROUP_DESCRIPTION, 2 );
			((GridData)infoLabel.getLayoutData()).widthHint = convertWidthInCharsToPixels( 60 );
			
			cicsHostWhereCombo = newLabeledCombo( cicsGroup, Messages.PreferencePage_HOST_WHERE, hostHelpChoices );
			// On any selection the host and port are reloaded from the stored values for the newly
			// picked method, so switching methods drops unsaved text in those fields.
			cicsHostWhereCombo.addSelectionListener( new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					loadHostPortFields( cicsHostWhereCombo, cicsHostField, cicsPortField );
				}

				public void widgetSelected(SelectionEvent event) {
					loadHostPortFields( cicsHostWhereCombo, cicsHostField, cicsPortField );
				}
			} );
			newLabel( cicsGroup, Messages.PreferencePage_ELSH_HOST );
			cicsHostField = new Text(cicsGroup, SWT.SINGLE | SWT.BORDER);
			// A verify listener runs before the text changes; setting doit to false rejects the
			// whole insertion, whether typed or pasted, if any character is outside the host
			// character set.
			cicsHostField.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent ve) {
					if (!verifyHostFieldText(ve.text))
						ve.doit = false;
				}
			});
			// A modify listener runs after each change, including the setText calls in
			// loadHostPortFields, and re-checks the whole page across both groups.
			cicsHostField.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent me) {
					validate();
				}
			});
			cicsHostField.setToolTipText(Messages.PreferencePage_ELSH_HOST);
			GridData gd = new GridData();
			// The host field is 40 characters wide and the port field is 20; neither grabs extra
			// horizontal space.
			gd.widthHint = convertWidthInCharsToPixels(40);
			cicsHostField.setLayoutData(gd);
			
			newLabel( cicsGroup, Messages.PreferencePage_ELSH_PORT );
			cicsPortField = new Text(cicsGroup, SWT.SINGLE | SWT.BORDER);
			cicsPortField.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent ve) {
					if (!verifyPortFieldText(ve.text))
						ve.doit = false;
				}
			});
			cicsPortField.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent me) {
					validate();
				}
			});
			cicsPortField.setToolTipText(Messages.PreferencePage_ELSH_PORT);
			gd = new GridData();
			gd.widthHint = convertWidthInCharsToPixels(20);
			cicsPortField.setLayoutData(gd);
		}
		
		// Same structure as the CICS group; the anonymous listeners reach the IM widgets through
		// the page's fields when the events fire.
		imGroup = newGroup( middle, Messages.PreferencePage_IM_IC_GROUP, 2 );
		if( imGroup != null ) {
			Label infoLabel = newLabel( imGroup, Messages.PreferencePage_IM_IC_GROUP_DESCRIPTION, 2 );
			((GridData)infoLabel.getLayoutData()).widthHint = convertWidthInCharsToPixels( 60 );

			imHostWhereCombo = newLabeledCombo( imGroup, Messages.PreferencePage_HOST_WHERE, hostHelpChoices );
			imHostWhereCombo.addSelectionListener( new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					loadHostPortFields( imHostWhereCombo, imHostField, imPortField );
				}

				public void widgetSelected(SelectionEvent event) {
					loadHostPortFields( imHostWhereCombo, imHostField, imPortField );
				}
			} );
			newLabel( imGroup, Messages.PreferencePage_ELSH_HOST );
			imHostField = new Text(imGroup, SWT.SINGLE | SWT.BORDER);
			imHostField.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent ve) {
					if (!verifyHostFieldText(ve.text))
						ve.doit = false;
				}
			});
			imHostField.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent me) {
					validate();
				}
			});
			imHostField.setToolTipText(Messages.PreferencePage_ELSH_HOST);
			GridData gd = new GridData();
			gd.widthHint = convertWidthInCharsToPixels(40);
			imHostField.setLayoutData(gd);
			
			newLabel( imGroup, Messages.PreferencePage_ELSH_PORT );
			imPortField = new Text(imGroup, SWT.SINGLE | SWT.BORDER);
			imPortField.addVerifyListener(new VerifyListener() {
				@Override
				public void verifyText(VerifyEvent ve) {
					if (!verifyPortFieldText(ve.text))
						ve.doit = false;
				}
			});
			imPortField.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent me) {
					validate();
				}
			});
			imPortField.setToolTipText(Messages.PreferencePage_ELSH_PORT);
			gd = new GridData();
			gd.widthHint = convertWidthInCharsToPixels(20);
			imPortField.setLayoutData(gd);
		}
		
		// Empty label used as a spacer before the preference link.
		newLabel( middle, "", 2 );
		
		// Added to parent rather than middle, so the link sits below the grouped area; the ID
		// names the preference page the link targets.
		newPreferenceLink( parent, Messages.PreferencePage_SEE_HELP_RAC, "com.ibm.ut.ic.server.prefs.ContentPreferencePage", 2 ); //$NON-NLS-1$

		// Must come after both groups exist, because each setText fires validate, which reads both
		// combos and all four fields.
		loadPreferences();

		return middle;
	}

	/**
	 * Checks only the inserted text, not the whole field, so a null or empty insertion such as a
	 * deletion passes; "a.b-c_1" passes while "my host" is rejected for its space.
	 */
	protected boolean verifyHostFieldText(String text) {
		/*
		 * Valid characters for a DNS Host name are defined as:
		 * letters, digits, dash, dot, underscore
		 */
		if (text != null && text.length() > 0 && !text.matches("[A-Za-z_0-9\\-\\.]*")) { //$NON-NLS-1$
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Digits only at keystroke time; for example "8a" is rejected, while "0" or "99999" pass here
	 * and are refused later by validPortField.
	 */
	protected boolean verifyPortFieldText(String text) {
		/* Number is validated in final validate step */
		if (text != null && text.length() > 0 && !text.matches("[0-9]*")) { //$NON-NLS-1$
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Checks CICS before IM and stops at the first failure, so only one message shows at a time. A
	 * host is required only for Intranet, and a port for Intranet or Local; Installed and Internet
	 * always pass. A null message clears the error and marks the page valid, which the preference
	 * dialog uses to enable Apply and OK.
	 */
	private void validate() {
		String errMsg = null;
		String cicsWhereUI = cicsHostWhereCombo.getText();
		String imWhereUI = imHostWhereCombo.getText();
		// Labels are turned back into stored keys so the checks below do not depend on the
		// translation.
		String cicsWhere = helpHostOptionsMap.get( cicsWhereUI );
		String imWhere = helpHostOptionsMap.get( imWhereUI );
		
		if( cicsWhere.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) && !validHostField( cicsHostField.getText() ) ) {
			errMsg = Messages.PreferencePage_NEED_VALID_HOST;
		} else if( (cicsWhere.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) || cicsWhere.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL])) && !validPortField( cicsPortField.getText() ) ) {
			errMsg = Messages.PreferencePage_NEED_VALID_PORT;
		} else 	if( imWhere.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) && !validHostField( imHostField.getText() ) ) {
			errMsg = Messages.PreferencePage_NEED_VALID_HOST;
		} else if( (imWhere.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) || imWhere.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL])) && !validPortField( imPortField.getText() ) ) {
			errMsg = Messages.PreferencePage_NEED_VALID_PORT;
		}
		
		setErrorMessage(errMsg);
		setValid(errMsg == null);
	}
	
	/**
	 * Checks the whole field. Examples: "" fails, "-a" and "a." fail, "a..b" and "a.-b" fail,
	 * "a-b" passes, and "a-_b" passes because only pairs that include a dot are checked.
	 */
	private boolean validHostField( String text ) {
		/*
		 * -> don't start or end with dash, dot, underscore
		 * -> don't have a dot next to another dot, a dash or an underscore
		 */
		if( text.length() == 0 || text.startsWith( "-" ) || text.startsWith( "." ) || text.startsWith( "_" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			|| text.endsWith( "-" ) || text.endsWith( "." ) || text.endsWith( "_" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			|| ( text.indexOf( ".." ) > -1 ) || ( text.indexOf( "-." ) > -1 ) || ( text.indexOf( ".-" ) > -1 ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			|| ( text.indexOf( "_." ) > -1 ) || ( text.indexOf( "._" ) > -1 ) ) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		} else {
			return true;
		}
	}
	
	private boolean validPortField( String text ) {
		int port = 0;
		try {
			// The assignment inside the condition runs only for non-empty text. Example: "0"
			// fails, "65536" fails, "8080" passes.
			if( text.length() == 0 || (port = Integer.parseInt( text )) == 0 || port > 65535 ) {
				return false;
			} else {
				return true;
			}
		} catch( NumberFormatException e ) {
			// too many digits to be a port number
			return false;
		}
	}
	
	/**
	 * Affects only the widgets; nothing is written to the store until Apply or OK.
	 */
	private void defaultPreferences() {
		defaultHostPortFields( cicsHostWhereCombo, cicsHostField, cicsPortField );
		defaultHostPortFields( imHostWhereCombo, imHostField, imPortField );
	}
	
	/**
	 * Walks the combo's items in order, maps each label to its key, and returns the position of
	 * the first match, or -1 when none matches. Example: with Local removed the items are the
	 * Installed, Intranet and Internet labels, so "Intranet" gives 1 and "Local" gives -1; method
	 * must not be null because equals is called on it.
	 */
	private int accessMethodToIndex( Combo hostWhereCombo, String method ) {
		String[] items = hostWhereCombo.getItems();
		int index = 0;

		for( String item : items ) {
			if( method.equals(helpHostOptionsMap.get( item )) ) {
				break;
			}
			index++;
		}
		
		if( index >= items.length ) {
			return -1;
		} else {
			return index;
		}
	}
	
	private void defaultHostPortFields( Combo hostWhereCombo, Text hostField, Text portField ) {
		// The key names depend only on which combo was passed; the same key names are used in
		// loadHostPortFields, saveHostPortFields and loadPreferences.
		String ACCESS_METHOD = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_ACCESS_METHOD" : "ELSH_IM_ACCESS_METHOD"; //$NON-NLS-1$ //$NON-NLS-2$
		String LOCAL_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_HOST" : "ELSH_IM_LOCAL_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String LOCAL_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_PORT" : "ELSH_IM_LOCAL_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_HOST" : "ELSH_IM_INTRANET_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_PORT" : "ELSH_IM_INTRANET_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// getDefaultString returns "" when no default is set; "" matches no branch below, so the
		// fields keep their text and are both disabled.
		String accessMethod = getPreferenceStore().getDefaultString( ACCESS_METHOD );
		int comboIndex = accessMethodToIndex( hostWhereCombo, accessMethod );
		hostWhereCombo.select( comboIndex );
		// Installed clears both fields, Local and Intranet take their stored defaults, and
		// Internet uses a fixed host with port 80.
		if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INSTALLED]) ) {
			hostField.setText( "" ); //$NON-NLS-1$
			portField.setText( "" ); //$NON-NLS-1$
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL]) ) {
			hostField.setText( getPreferenceStore().getDefaultString( LOCAL_HOST ) );
			portField.setText( getPreferenceStore().getDefaultString( LOCAL_PORT ) );
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) ) {
			hostField.setText( getPreferenceStore().getDefaultString( INTRANET_HOST ) );
			portField.setText( getPreferenceStore().getDefaultString( INTRANET_PORT ) );
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTERNET]) ) {
			hostField.setText( "docs-host.example" ); //$NON-NLS-1$
			portField.setText( "80" ); //$NON-NLS-1$
		}
		// The host is editable only for Intranet, and the port for Local or Intranet, so under
		// Local only the port can be changed by the user.
		hostField.setEnabled( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) );
		portField.setEnabled( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL]) || accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) );
	}
	
	private void loadPreferences() {
		String cicsAccessMethod = getPreferenceStore().getString( "ELSH_CICS_ACCESS_METHOD" ); //$NON-NLS-1$
		// The combo is selected first because loadHostPortFields reads the chosen method from the
		// combo's text.
		cicsHostWhereCombo.select( accessMethodToIndex( cicsHostWhereCombo, cicsAccessMethod ) );
		String imAccessMethod = getPreferenceStore().getString( "ELSH_IM_ACCESS_METHOD" ); //$NON-NLS-1$
		imHostWhereCombo.select( accessMethodToIndex( imHostWhereCombo, imAccessMethod ) );
		loadHostPortFields( cicsHostWhereCombo, cicsHostField, cicsPortField );
		loadHostPortFields( imHostWhereCombo, imHostField, imPortField );
	}
	
	private void loadHostPortFields( Combo hostWhereCombo, Text hostField, Text portField ) {
		String LOCAL_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_HOST" : "ELSH_IM_LOCAL_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String LOCAL_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_PORT" : "ELSH_IM_LOCAL_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_HOST" : "ELSH_IM_INTRANET_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_PORT" : "ELSH_IM_INTRANET_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// The combo is read-only, so its text is one of its items and maps through
		// helpHostOptionsMap to a stored key.
		String accessMethod = helpHostOptionsMap.get( hostWhereCombo.getText() );
		if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INSTALLED]) ) {
			hostField.setText( "" ); //$NON-NLS-1$
			portField.setText( "" ); //$NON-NLS-1$
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL]) ) {
			hostField.setText( getPreferenceStore().getString( LOCAL_HOST ) );
			portField.setText( getPreferenceStore().getString( LOCAL_PORT ) );
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) ) {
			hostField.setText( getPreferenceStore().getString( INTRANET_HOST ) );
			portField.setText( getPreferenceStore().getString( INTRANET_PORT ) );
		} else{ // Internet
			hostField.setText( "docs-host.example" ); //$NON-NLS-1$
			portField.setText( "80" ); //$NON-NLS-1$
		}
		
		hostField.setEnabled( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) );
		portField.setEnabled( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL]) || accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) );
	}
	
	private void savePreferences() {
		saveHostPortFields( cicsHostWhereCombo, cicsHostField, cicsPortField );
		saveHostPortFields( imHostWhereCombo, imHostField, imPortField );
	}
	
	/**
	 * Always stores the access method, but stores a host and port only for Local or Intranet, so
	 * the saved values of the other method are kept. The port is stored as an int; while the page
	 * is valid, validate has confirmed it is 1 to 65535 for these two methods.
	 */
	private void saveHostPortFields( Combo hostWhereCombo, Text hostField, Text portField ) {
		String ACCESS_METHOD = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_ACCESS_METHOD" : "ELSH_IM_ACCESS_METHOD"; //$NON-NLS-1$ //$NON-NLS-2$
		String LOCAL_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_HOST" : "ELSH_IM_LOCAL_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String LOCAL_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_LOCAL_PORT" : "ELSH_IM_LOCAL_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_HOST = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_HOST" : "ELSH_IM_INTRANET_HOST"; //$NON-NLS-1$ //$NON-NLS-2$
		String INTRANET_PORT = (hostWhereCombo == cicsHostWhereCombo) ? "ELSH_CICS_INTRANET_PORT" : "ELSH_IM_INTRANET_PORT"; //$NON-NLS-1$ //$NON-NLS-2$
		
		String accessMethod = helpHostOptionsMap.get( hostWhereCombo.getText() );
		getPreferenceStore().setValue( ACCESS_METHOD, accessMethod );
		if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.LOCAL]) ) {
			getPreferenceStore().setValue( LOCAL_HOST, hostField.getText() );
			getPreferenceStore().setValue( LOCAL_PORT, Integer.parseInt( portField.getText() ) );
		} else if( accessMethod.equals(AccessMethod.helpHostOptions[AccessMethod.INTRANET]) ) {
			getPreferenceStore().setValue( INTRANET_HOST, hostField.getText() );
			getPreferenceStore().setValue( INTRANET_PORT, Integer.parseInt( portField.getText() ) );
		}
	}
	
	
	@Override
	protected void performApply() {
		// Saves before the superclass runs its own apply handling.
		savePreferences();
		super.performApply();
	}
	
	@Override
	protected void performDefaults() {
		// Widgets are reset first, and the superclass then applies its own default handling.
		defaultPreferences();
		super.performDefaults();
	}
	
	@Override
	public boolean performOk() {
		// Both groups are saved before the page reports that the dialog may close.
		savePreferences();
		return super.performOk();
	}
	
	/**
	 * Intentionally empty; the preference store is attached in createContents.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * The group gets a plain GridData and a grid of numColumns columns that need not be equal
	 * width.
	 */
	protected Group newGroup( Composite parent, String labelText, int numColumns ) {
		Group group = new Group( parent, SWT.NONE );
		group.setText( labelText );
		group.setLayoutData( new GridData() );
		group.setLayout( new GridLayout( numColumns, false ) );
		return group;
	}
	
	protected Label newLabel( Composite parent, String text ) {
		return newLabel( parent, text, 1 );
	}
	
	/**
	 * SWT.WRAP plus fill alignment lets long text wrap; a span is set only when numColumns is more
	 * than 1, because a GridData spans one column by default.
	 */
	protected Label newLabel( Composite parent, String text, int numColumns ) {
		Label label = new Label( parent, SWT.WRAP );
		label.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_FILL ) );
		
		label.setText(text);
		if( numColumns > 1 ) {
			((GridData)label.getLayoutData()).horizontalSpan = numColumns;
		}	
		
		return label;
	}
	
	protected Text newText( Composite parent ) {
		Text text = new Text( parent, SWT.SINGLE | SWT.BORDER );
		text.setLayoutData( new GridData() );
		return text;
	}

	/**
	 * The label and the combo take two adjacent cells, so in a two-column group they form one row;
	 * SWT.READ_ONLY limits the combo's text to the given choices.
	 */
	protected Combo newLabeledCombo( Composite parent, String label, String[] choices ) {
		newLabel( parent, label );
		Combo combo = new Combo( parent, SWT.READ_ONLY );
		combo.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_BEGINNING ) );
		combo.setItems( choices );
		return combo;
	}
	
	/**
	 * linkPage is a preference page ID; on selection a preference dialog targeting that page is
	 * created on this page's shell, and a span is set only for numColumns above 1.
	 */
	protected Link newPreferenceLink( final Composite parent, final String label, final String linkPage, final int numColumns ) {
		Link link = new Link( parent, SWT.NONE );
		link.setText( label );
		link.addSelectionListener( new  SelectionAdapter() {
			@SuppressWarnings("synthetic-access") //$NON-NLS-1$
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesUtil.createPreferenceDialogOn( getShell(), linkPage, null, null );
			}

		});

		link.setLayoutData( new GridData() );
		if( numColumns > 1 ) {
			((GridData)link.getLayoutData()).horizontalSpan = numColumns;
		}
		
		return link;
	}
}
