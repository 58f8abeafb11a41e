/*
 * Shows a tooling status in the editor status line as a tooltip and an icon, chosen from a fixed
 * set of integer status codes. Subclasses call updateDisplay with one of the protected constants.
 * The update is queued onto the display thread, so it may run after the call returns. The custom
 * message passed to the setter is read at that later time, and only for the preference-override
 * status.
 */
package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.Messages;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

public abstract class AbstractToolingStatusLineContributionItem
extends StatusLineContributionItem {
	
	/**
	 * Status codes passed to updateDisplay, with values 1 to 9, each matched by one case of its
	 * switch.
	 */
	protected static final int IN_SYNC            = 1;
	protected static final int OUT_OF_SYNC        = 2;
	protected static final int NOT_INITIALIZED    = 3;
	
	protected static final int DISABLED_VIA_PREFERENCE          = 4;
	protected static final int DISABLED_VIA_EXTENSION           = 5;
	protected static final int DISABLED_VIA_NOFILE              = 6;
	protected static final int DISABLED_VIA_PREFERENCE_OVERRIDE = 7;
	
	protected static final int STRATEGY_MISSING = 8;
	
	protected static final int INITIALIZING = 9;
	/**
	 * Tooltip text for DISABLED_VIA_PREFERENCE_OVERRIDE; while null, the default localized message
	 * is shown instead.
	 */
	private String disabledViaPreferenceOverrideCustomMessage = null;
	
	public AbstractToolingStatusLineContributionItem( String id ) {
		super(id);
	}

	/**
	 * A status outside the nine codes matches no case and leaves the tooltip and image unchanged.
	 * The runnable reads status through the captured final parameter.
	 */
	protected void updateDisplay(final int status) {
		
		// asyncExec runs the runnable later on the SWT user-interface thread, so this method may
		// be called from any thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				switch (status){
					case IN_SYNC :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_IN_SYNC);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool.gif")); //$NON-NLS-1$
						break;
					case OUT_OF_SYNC : 
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_OUT_OF_SYNC);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_warning.gif")); //$NON-NLS-1$
						break;
					case NOT_INITIALIZED :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_NOT_INITIALIZED);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_failed.gif")); //$NON-NLS-1$
						break;
					case DISABLED_VIA_PREFERENCE :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_disabled.gif")); //$NON-NLS-1$
						break;
					case DISABLED_VIA_EXTENSION :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_EXTENSION);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_disabled.gif")); //$NON-NLS-1$
						break;
					case DISABLED_VIA_NOFILE :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_NO_FILE);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_disabled.gif")); //$NON-NLS-1$
						break;
					case DISABLED_VIA_PREFERENCE_OVERRIDE :
						if (disabledViaPreferenceOverrideCustomMessage == null) {
							setToolTipText(Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE_OVERRIDE);
						} else {
							setToolTipText(disabledViaPreferenceOverrideCustomMessage);
						}
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_disabled.gif")); //$NON-NLS-1$
						break;
						
					// Clears the icon entirely, unlike every other case, which takes an image from
					// the plugin's image registry.
					case STRATEGY_MISSING :
						setToolTipText( "" ); //$NON-NLS-1$
						setImage(null);
						break;
					// Reuses the NOT_INITIALIZED icon but with a tooltip of its own.
					case INITIALIZING :
						setToolTipText(Messages.AbstractToolingStatusLineContributionItem_INITIALIZING);
						setImage(Activator.getDefault().getImageRegistry().get("icons/tool_failed.gif")); //$NON-NLS-1$
						break;	
				}	
			}
		});
	}
	
	/**
	 * Takes effect on the next updateDisplay call with DISABLED_VIA_PREFERENCE_OVERRIDE; passing
	 * null restores the default message.
	 */
	public void setDisabledViaPreferenceOverrideCustomMessage(String disabledViaPreferenceOverrideCustomMessage) {
		this.disabledViaPreferenceOverrideCustomMessage = disabledViaPreferenceOverrideCustomMessage;
	}

}
