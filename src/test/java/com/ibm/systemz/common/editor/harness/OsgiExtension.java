/*
 * Intercepts JUnit's calls to test, before-each, after-each, before-all and after-all methods.
 * Each call skips the copy that JUnit loaded and instead runs the method of the same name on the
 * class that the plug-in bundle loads. All five interceptors go through run, which gets the bundle
 * from OsgiHarness.plugin(), so the first intercepted call starts the framework. Non-static
 * methods run on one instance, created lazily and kept in the extension context's store under
 * "instance".
 */
package com.ibm.systemz.common.editor.harness;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method (and its before/after methods) on the copy of the test class that the plug-in's
 * bundle loads, one instance per test. Registered through META-INF/services (autodetection).
 */
public class OsgiExtension implements InvocationInterceptor {

	private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(OsgiExtension.class);

	@Override
	public void interceptBeforeAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		// JUnit requires each interceptor to either proceed or skip its invocation exactly once;
		// skipping stops JUnit's own copy of the class from running.
		invocation.skip();
		run(context, extension);
	}

	@Override
	public void interceptAfterAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		invocation.skip();
		run(context, extension);
	}

	@Override
	public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		invocation.skip();
		run(context, extension);
	}

	@Override
	public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		invocation.skip();
		run(context, extension);
	}

	@Override
	public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
			ExtensionContext extension) throws Throwable {
		invocation.skip();
		run(context, extension);
	}

	/**
	 * Loads the class by name through the plug-in bundle, so its code sees the bundle's copies of
	 * the plug-in classes.
	 */
	private static void run(ReflectiveInvocationContext<Method> context, ExtensionContext extension) throws Throwable {
		Class<?> type = OsgiHarness.plugin().loadClass(context.getExecutable().getDeclaringClass().getName());
		// getDeclaredMethod with no parameter types finds only a no-argument method of that name
		// declared directly on that class.
		Method method = type.getDeclaredMethod(context.getExecutable().getName());
		method.setAccessible(true);
		Object target = null;
		// Static methods are invoked with a null target.
		if (!Modifier.isStatic(method.getModifiers())) {
			target = extension.getStore(NAMESPACE).getOrComputeIfAbsent("instance", key -> { //$NON-NLS-1$
				try {
					// The instance is built from the target class, not the declaring class, so an
					// inherited method runs on an instance of the test's subclass.
					var constructor = OsgiHarness.plugin().loadClass(context.getTargetClass().getName()).getDeclaredConstructor();
					constructor.setAccessible(true);
					return constructor.newInstance();
				} catch (Exception e) {
					// The store's lambda cannot throw checked exceptions, so constructor failures
					// are wrapped.
					throw new IllegalStateException(e);
				}
			});
		}
		try {
			method.invoke(target, context.getArguments().toArray());
		} catch (InvocationTargetException e) {
			// Rethrows the method's own exception so assertion failures reach JUnit unwrapped.
			throw e.getCause();
		}
	}
}
