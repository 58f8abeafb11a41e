package com.ibm.systemz.common.editor;

/**
 * Images provides a central location for all of the image names used.
 * Images should be added to this file, and the imagelist variable.
 *
 */
public class Images {
	
	public static final String copyright =
        "Licensed Materials - Property of IBM " + //$NON-NLS-1$
        "5724T07 (C) Copyright IBM Corp. 2010 " + //$NON-NLS-1$
        "All Rights Reserved. " + //$NON-NLS-1$
        "US Government Users " + //$NON-NLS-1$
        "Restricted Rights - Use, duplication or disclosure restricted by " + //$NON-NLS-1$
        "GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$
	
	public static String[] imagelist = {
		
			
			"icons/tool.gif",
			"icons/tool_disabled.gif",
			"icons/tool_warning.gif",
			"icons/tool_failed.gif",
			"icons/template_obj.gif",
			"icons/occ_read.gif",
			"icons/occ_write.gif",
			"icons/occ_match.gif"

	};
	
	public static final String IMG_TOOLBOX = "icons/tool.gif";
	public static final String IMG_TOOLBOX_DISABLED = "icons/tool_disabled.gif";
	public static final String IMG_TOOLBOX_WARNING = "icons/tool_warning.gif";
	public static final String IMG_TOOLBOX_ERROR = "icons/tool_failed.gif";
	public static final String IMG_TEMPLATE_ICON = "icons/template_obj.gif";

	public static final String IMG_READ_OCCURRENCE = "icons/occ_read.gif"; //used to mark an occurrence of the symbol as a Read
	public static final String IMG_WRITE_OCCURRENCE = "icons/occ_write.gif"; //used to mark an occurrence of the symbol as a write
	public static final String IMG_MATCH_OCCURRENCE = "icons/occ_match.gif"; //used to mark an occurrence of the symbol for which we only know that a the name matches the selected name.
}
