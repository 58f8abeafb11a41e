// Stand-in for IBM's LPEX com.ibm.lpex.core.LpexParser, written from this plug-in's callers (only its type is used).
package com.ibm.lpex.core;

public interface LpexParser {
}
