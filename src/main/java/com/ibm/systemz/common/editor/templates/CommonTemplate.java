/*
 * Wraps a copy of an existing template with a flag saying whether the editor has a selection, so
 * matching can favour templates that consume selected text over prefix filtering.
 */
package com.ibm.systemz.common.editor.templates;

import org.eclipse.jface.text.templates.Template;

public class CommonTemplate extends Template {
	public static final String copyright = "Licensed Materials - Property of IBM 5724T07 (C) Copyright IBM Corp. 2010 All Rights Reserved. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

private boolean selectionPresent = false;

	public CommonTemplate(Template template, boolean selectionPresent) {
		super(template);
		this.selectionPresent = selectionPresent;
	}

	@Override
	public boolean matches(String prefix, String contextTypeId) {
		// With a selection, a pattern using line or word selection always matches; otherwise an
		// empty prefix matches everything, and a non-empty one must start the pattern or name,
		// ignoring case, so "Per" matches the name "perform".
		if (selectionPresent && (this.getPattern().indexOf("${line_selection}") > -1 || this.getPattern().indexOf("${word_selection}") > -1)) {
			return true;
		}
		else if (prefix.length() != 0 && !this.getPattern().toLowerCase().startsWith(prefix.toLowerCase()) && !this.getName().toLowerCase().startsWith(prefix.toLowerCase())) {
			return false;
		}
		else {
			return true;
		}
	}
}
