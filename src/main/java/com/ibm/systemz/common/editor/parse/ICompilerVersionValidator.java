package com.ibm.systemz.common.editor.parse;

import com.ibm.systemz.common.editor.symboltable.IMessageHandlerExtension;

import java.util.Set;

/**
 * Used to validate that certain features are available or not in 
 * the version of the compiler currently in use.
 *
 */
public interface ICompilerVersionValidator {

	public static final String MESSAGE_HANDLER_GROUP = "COMPILER_VERSION_VALIDATION"; //$NON-NLS-1$
	
    /**
     * Accessor method for obtaining the name of this validator.
     * 
     * @return Name of this validator
     */
    public String getName();

    /**
     * Accessor method for obtaining the source language for this validator.
     * 
     * @return {@link LANGUAGE} for this validator
     */
    public LANGUAGE getLanguage();

    /**
     * Accessor method for retrieving a list of features that this validator will validate.
     * 
     * @return <code>Set</code> of {@link FEATURE}s that this validator will validate
     */
    public Set<FEATURE> getFeatures();

    /**
     * @param element ASTNode to check
     * @param messageHandler Message handler group to use for adding validation messages to.
     * @param errorSeverity Severity to use to for any Error messages generated during validation.
     * @param warningSeverity Severity to use to for any Warning messages generated during validation.
     */
    public void validate(Object element, IMessageHandlerExtension messageHandler, SEVERITY errorSeverity, SEVERITY warningSeverity);

    /**
     * Enum that indicates the severity used for validation messages.
     */
    public enum SEVERITY {
        ERROR, WARNING, IGNORE;
        
        public static SEVERITY severityOf(int severity) {
            switch (severity) {
            case 0:
                return ERROR;
            case 1:
                return WARNING;
            case 2:
                return IGNORE;
            }
            return null;
        }
        
        public String getAnnotationID() {
            switch (this) {
            case ERROR:
                return "org.eclipse.ui.workbench.texteditor.error"; //$NON-NLS-1$
            case WARNING:
                return "org.eclipse.ui.workbench.texteditor.warning"; //$NON-NLS-1$
            }
            return null;
        }
    }
    
    /**
     * Enum that indicates the source language that the given AST is written in.
     * 
     */
    public enum LANGUAGE {
        COBOL, PLI, JCL;
    }

    /**
     * Enum that indicates the source file feature that will be validated by this validator
     */
    public enum FEATURE {
        DEPRECATED;
    }
}
