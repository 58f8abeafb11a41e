// Stand-in for IBM's LPEX com.ibm.lpex.alef.LpexTextEditor, written from this plug-in's callers;
// registered by this bundle as the editor com.ibm.lpex.BasicLpexEditor.
package com.ibm.lpex.alef;

public class LpexTextEditor extends LpexAbstractTextEditor {
}
