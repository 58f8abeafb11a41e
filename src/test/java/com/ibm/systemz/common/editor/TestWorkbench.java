package com.ibm.systemz.common.editor;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the Eclipse workbench once, on a thread of its own, and runs test code on its UI thread.
 */
public final class TestWorkbench {

	private static Display display;

	private TestWorkbench() {
	}

	/**
	 * Synchronized so that concurrent callers start only one workbench.
	 */
	public static synchronized Display display() throws Exception {
		if (display == null) {
			// Gives the workbench an application context whose arguments are empty; every other
			// method returns null.
			FrameworkUtil.getBundle(TestWorkbench.class).getBundleContext().registerService(IApplicationContext.class,
					(IApplicationContext) Proxy.newProxyInstance(TestWorkbench.class.getClassLoader(),
							new Class<?>[] { IApplicationContext.class },
							(proxy, method, args) -> "getArguments".equals(method.getName()) //$NON-NLS-1$
									? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]) : null),
					null);
			CountDownLatch started = new CountDownLatch(1);
			// createAndRunWorkbench runs the event loop and returns only when the workbench
			// closes, so this thread becomes the UI thread.
			Thread thread = new Thread(() -> {
				Display created = PlatformUI.createDisplay();
				PlatformUI.createAndRunWorkbench(created, new WorkbenchAdvisor() {
					@Override
					public String getInitialWindowPerspectiveId() {
						return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
					}

					@Override
					public void postStartup() {
						// The display is published only after startup, so callers never get one
						// before the window is up.
						display = created;
						started.countDown();
					}
				});
			}, "workbench"); //$NON-NLS-1$
			// A daemon thread, so the JVM can exit while the workbench still runs.
			thread.setDaemon(true);
			thread.start();
			if (!started.await(120, TimeUnit.SECONDS)) {
				throw new IllegalStateException("workbench did not start"); //$NON-NLS-1$
			}
		}
		return display;
	}

	/** The workspace project of that name, created if missing, and open. */
	public static IProject openProject(String name) throws CoreException {
		// Also opens a project that exists but is closed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		return project;
	}

	/** The first control under the parent, depth first, that passes the test. */
	public static Control find(Composite parent, Predicate<Control> test) {
		for (Control child : parent.getChildren()) {
			// A matching child is returned before any of its descendants.
			Control found = test.test(child) ? child : child instanceof Composite ? find((Composite) child, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the code on the UI thread and returns its result, rethrowing what it throws. */
	public static <T> T ui(Callable<T> code) throws Exception {
		// Slot 0 holds the result, slot 1 the throwable; syncExec blocks until the code has run.
		Object[] result = new Object[2];
		display().syncExec(() -> {
			try {
				result[0] = code.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		} else if (result[1] instanceof Error) {
			throw (Error) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
