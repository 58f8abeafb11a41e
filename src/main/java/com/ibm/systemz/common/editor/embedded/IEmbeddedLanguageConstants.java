/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package com.ibm.systemz.common.editor.embedded;

public interface IEmbeddedLanguageConstants {
}
