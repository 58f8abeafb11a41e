// Stand-in for IBM's LPEX com.ibm.lpex.alef.contentassist.IContextInformation, written from this plug-in's callers
// (only its type is used).
package com.ibm.lpex.alef.contentassist;

public interface IContextInformation {
}
