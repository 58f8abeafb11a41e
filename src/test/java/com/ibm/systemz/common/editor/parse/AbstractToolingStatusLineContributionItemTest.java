/*
 * Builds the status-line item in a throwaway shell, drives it through each status code and checks
 * the label's tooltip and image after each update. Each row of the expected table pairs a status
 * with its message and image-registry key. STRATEGY_MISSING expects an empty tooltip and no image.
 * A final row marked -1 checks that a custom message replaces the preference-override text.
 * Pending UI events are drained after each update, before the label is read.
 */
package com.ibm.systemz.common.editor.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.ibm.systemz.common.editor.Activator;
import com.ibm.systemz.common.editor.Messages;
import com.ibm.systemz.common.editor.TestWorkbench;

/** The status-line tooling indicator. */
public class AbstractToolingStatusLineContributionItemTest {

	@Test
	public void eachStatusShowsItsTooltipAndIcon() throws Exception {
		TestWorkbench.ui(() -> {
			Shell shell = new Shell();
			try {
				AbstractToolingStatusLineContributionItem item = new AbstractToolingStatusLineContributionItem("tooling") {
				};
				item.fill(shell);
				// The last CLabel child is used. If fill adds none, label stays null and the first
				// assertion throws NullPointerException.
				CLabel label = null;
				for (Control child : shell.getChildren()) {
					if (child instanceof CLabel) {
						label = (CLabel) child;
					}
				}
				Object[][] expected = {
						{ AbstractToolingStatusLineContributionItem.IN_SYNC, Messages.AbstractToolingStatusLineContributionItem_IN_SYNC, "icons/tool.gif" },
						{ AbstractToolingStatusLineContributionItem.STRATEGY_MISSING, "", null },
						{ AbstractToolingStatusLineContributionItem.OUT_OF_SYNC, Messages.AbstractToolingStatusLineContributionItem_OUT_OF_SYNC, "icons/tool_warning.gif" },
						{ AbstractToolingStatusLineContributionItem.NOT_INITIALIZED, Messages.AbstractToolingStatusLineContributionItem_NOT_INITIALIZED, "icons/tool_failed.gif" },
						{ AbstractToolingStatusLineContributionItem.DISABLED_VIA_PREFERENCE, Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE, "icons/tool_disabled.gif" },
						{ AbstractToolingStatusLineContributionItem.DISABLED_VIA_EXTENSION, Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_EXTENSION, "icons/tool_disabled.gif" },
						{ AbstractToolingStatusLineContributionItem.DISABLED_VIA_NOFILE, Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_NO_FILE, "icons/tool_disabled.gif" },
						{ AbstractToolingStatusLineContributionItem.DISABLED_VIA_PREFERENCE_OVERRIDE, Messages.AbstractToolingStatusLineContributionItem_DISABLED_VIA_PREFERENCE_OVERRIDE, "icons/tool_disabled.gif" },
						{ AbstractToolingStatusLineContributionItem.INITIALIZING, Messages.AbstractToolingStatusLineContributionItem_INITIALIZING, "icons/tool_failed.gif" },
						{ -1, "custom", "icons/tool_disabled.gif" } };
				ImageRegistry images = Activator.getDefault().getImageRegistry();
				for (Object[] status : expected) {
					// The -1 row is a marker, not a status code. It sets the custom message, shows
					// DISABLED_VIA_PREFERENCE_OVERRIDE, and expects "custom" with the disabled
					// icon.
					if ((Integer) status[0] == -1) {
						item.setDisabledViaPreferenceOverrideCustomMessage("custom");
						item.updateDisplay(AbstractToolingStatusLineContributionItem.DISABLED_VIA_PREFERENCE_OVERRIDE);
					} else {
						item.updateDisplay((Integer) status[0]);
					}
					// readAndDispatch returns false once no event is pending, so this empty loop
					// empties the queue.
					while (Display.getCurrent().readAndDispatch()) {
					}
					// The status code is used as the failure message so a failing row can be
					// identified.
					assertEquals(status[1], label.getToolTipText(), "" + status[0]);
					// assertSame expects the registry's shared Image instance, and a null key
					// means no image is expected.
					assertSame(status[2] == null ? null : images.get((String) status[2]), label.getImage(), "" + status[0]);
				}
			} finally {
				// The shell is disposed even when an assertion fails.
				shell.dispose();
			}
			return null;
		});
	}
}
