package com.ibm.systemz.common.editor.harness;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Starts the plug-in in Eclipse: the test framework's bundle set-up, then Eclipse's IDE workbench
 * application (org.eclipse.ui.ide.workbench) with the workspace under target/osgi/workspace.
 */
public final class EclipseLauncher {

	private EclipseLauncher() {
	}

	public static void main(String[] args) throws Exception {
		Bundle plugin = OsgiHarness.plugin();
		plugin.start();
		for (Bundle bundle : plugin.getBundleContext().getBundles()) {
			if ("org.eclipse.ui.ide.application".equals(bundle.getSymbolicName())) { //$NON-NLS-1$
				Class<?> context = bundle.loadClass("org.eclipse.equinox.app.IApplicationContext"); //$NON-NLS-1$
				Object instance = Proxy.newProxyInstance(context.getClassLoader(), new Class<?>[] { context },
						(proxy, method, arguments) -> "getArguments".equals(method.getName()) //$NON-NLS-1$
								? Map.of("application.args", args) : null); //$NON-NLS-1$
				// Registered as a service before the application starts.
				plugin.getBundleContext().registerService(context.getName(), instance, null);
				Class<?> application = bundle.loadClass("org.eclipse.ui.internal.ide.application.IDEApplication"); //$NON-NLS-1$
				application.getMethod("start", context).invoke(application.getConstructor().newInstance(), instance); //$NON-NLS-1$
			}
		}
		// Exits with status 0 whether or not the application bundle was found.
		System.exit(0);
	}
}
