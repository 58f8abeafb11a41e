/*
 * Defines the preference keys and default values for two parallel groups of connection settings,
 * named CICS and IM. Each group has an access method, a local host and port, and an intranet host
 * and port. Each P_ constant is the key string stored in the preference store, and its matching
 * _DEFAULT constant is the value registered for that key when nothing has been saved. The groups
 * differ only in their default port.
 */
package com.ibm.systemz.common.editor.preferences;

public interface ElshPreferenceConstants {
    /**
     * Both groups' local host defaults point here, so both start on the loopback address until a
     * user changes them.
     */
    public static final String LOOPBACK_HOST                  = "127.0.0.1"; //$NON-NLS-1$    
    /**
     * Group default ports: CICS keys use 9999 for local and intranet, IM keys use 8801 for both.
     */
    public static final int    CICS_IC_PORT_DEFAULT           = 9999;    
    public static final int    IM_IC_PORT_DEFAULT             = 8801; 
    
    public static final String INTERNET_HOST_HINT             = "publib.boulder.ibm.com"; //$NON-NLS-1$    
    /**
     * Held as a String, unlike the int port defaults below, so it is read as text rather than as a
     * number.
     */
    public static final String INTERNET_PORT_HINT             = "80"; //$NON-NLS-1$    
       
    /**
     * The stored access-method preference holds one of these four strings, and both groups default
     * to Installed.
     */
    public static final String ELSH_ACCESS_METHOD_INSTALLED   = "Installed"; //$NON-NLS-1$    
    public static final String ELSH_ACCESS_METHOD_LOCAL       = "Local"; //$NON-NLS-1$    
    public static final String ELSH_ACCESS_METHOD_INTRANET    = "Intranet"; //$NON-NLS-1$        
    public static final String ELSH_ACCESS_METHOD_INTERNET    = "Internet"; //$NON-NLS-1$    
    
    public static final String P_CICS_ACCESS_METHOD = "ELSH_CICS_ACCESS_METHOD"; //$NON-NLS-1$    
    public static final String P_CICS_ACCESS_METHOD_DEFAULT = ELSH_ACCESS_METHOD_INSTALLED;
            
    public static final String P_CICS_LOCAL_HOST = "ELSH_CICS_LOCAL_HOST"; //$NON-NLS-1$
    public static final String P_CICS_LOCAL_HOST_DEFAULT = LOOPBACK_HOST;
    
    public static final String P_CICS_LOCAL_PORT = "ELSH_CICS_LOCAL_PORT"; //$NON-NLS-1$
    public static final int P_CICS_LOCAL_PORT_DEFAULT = CICS_IC_PORT_DEFAULT;
    
    public static final String P_CICS_INTRANET_HOST = "ELSH_CICS_INTRANET_HOST"; //$NON-NLS-1$
    /**
     * An empty default means no intranet host is set at first, while the intranet port still
     * defaults to 9999.
     */
    public static final String P_CICS_INTRANET_HOST_DEFAULT = ""; //$NON-NLS-1$
    
    public static final String P_CICS_INTRANET_PORT = "ELSH_CICS_INTRANET_PORT"; //$NON-NLS-1$
    public static final int P_CICS_INTRANET_PORT_DEFAULT = CICS_IC_PORT_DEFAULT;    
        
    public static final String P_IM_ACCESS_METHOD = "ELSH_IM_ACCESS_METHOD"; //$NON-NLS-1$    
    public static final String P_IM_ACCESS_METHOD_DEFAULT = ELSH_ACCESS_METHOD_INSTALLED;
        
    public static final String P_IM_LOCAL_HOST = "ELSH_IM_LOCAL_HOST"; //$NON-NLS-1$
    public static final String P_IM_LOCAL_HOST_DEFAULT = LOOPBACK_HOST;
    
    public static final String P_IM_LOCAL_PORT = "ELSH_IM_LOCAL_PORT"; //$NON-NLS-1$
    public static final int P_IM_LOCAL_PORT_DEFAULT = IM_IC_PORT_DEFAULT;
    
    public static final String P_IM_INTRANET_HOST = "ELSH_IM_INTRANET_HOST"; //$NON-NLS-1$
    /**
     * As with CICS, the IM intranet host starts empty and its port falls back to 8801.
     */
    public static final String P_IM_INTRANET_HOST_DEFAULT = ""; //$NON-NLS-1$
    
    public static final String P_IM_INTRANET_PORT = "ELSH_IM_INTRANET_PORT"; //$NON-NLS-1$
    public static final int P_IM_INTRANET_PORT_DEFAULT = IM_IC_PORT_DEFAULT;
}
