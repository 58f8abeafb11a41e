/*
 * Boots an OSGi framework on first use and installs the class path's bundles by reference. It
 * returns the plug-in bundle, which tests load classes from. plugin() is the single entry point
 * and is synchronized, so concurrent callers share one start. start writes a dev.properties that
 * adds target/test-classes to the plug-in's class path. It then installs jars that carry a
 * Bundle-SymbolicName, repackages the Batik-related and commons-jxpath jars through wrap, resolves
 * everything and starts the plug-in with its activation policy.
 */
package com.ibm.systemz.common.editor.harness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Equinox once per JVM with the class path's bundles, the plug-in's target/classes (dev mode adds
 * target/test-classes to it) and the test fragment, as ../shared/OSGI-TESTING.md describes.
 */
public final class OsgiHarness {

	public static final String PLUGIN_ID = "com.ibm.systemz.common.editor"; //$NON-NLS-1$
	private static Framework framework;
	private static Bundle plugin;

	private OsgiHarness() {
	}

	/**
	 * If start throws before the plug-in bundle is found, plugin stays null and the next call runs
	 * start again.
	 */
	public static synchronized Bundle plugin() throws Exception {
		if (plugin == null) {
			start();
		}
		return plugin;
	}

	private static void start() throws Exception {
		File target = new File("target").getAbsoluteFile(); //$NON-NLS-1$
		File dev = new File(target, "osgi/dev.properties"); //$NON-NLS-1$
		dev.getParentFile().mkdirs();
		// Dev mode reads this properties file, which maps the plug-in id to an extra class path
		// entry. Backslashes become '/' because a properties file treats '\' as an escape.
		Files.writeString(dev.toPath(), PLUGIN_ID + "=" + new File(target, "test-classes").getPath().replace('\\', '/')); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> props = new HashMap<>();
		props.put("org.osgi.framework.storage", new File(target, "osgi/storage").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// Storage is cleaned on first init, so bundles installed by an earlier run are not reused.
		props.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.instance.area", new File(target, "osgi/workspace").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		// Using the application class loader as parent, plus boot delegation for org.junit and
		// org.opentest4j, gives bundles the same JUnit classes as the runner. Assertion errors
		// thrown inside a bundle are therefore recognised by JUnit.
		props.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("org.osgi.framework.bootdelegation", "org.junit.*,org.opentest4j.*"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.dev", dev.toURI().toString()); //$NON-NLS-1$
		// Takes the first FrameworkFactory on the class path; the iterator's next() throws
		// NoSuchElementException if there is none.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<File> batik = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			File file = new File(entry);
			String name = file.getName();
			// Batik-related jars are collected and merged into one bundle after the loop, and a
			// commons-jxpath jar is wrapped on its own. Other entries are installed only if they
			// are files (not directories) with a bundle symbolic name, excluding the framework's
			// own jar and JUnit jars.
			if (name.startsWith("batik-") || name.startsWith("xmlgraphics-commons") || name.startsWith("xml-apis-ext")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				batik.add(file);
			} else if (name.startsWith("commons-jxpath")) { //$NON-NLS-1$
				install(context, wrap(target, "org.apache.commons.jxpath", "1.3.0", List.of(file))); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (file.isFile() && !name.startsWith("org.eclipse.osgi-") && !name.startsWith("junit-") //$NON-NLS-1$ //$NON-NLS-2$
					&& symbolicName(file) != null) {
				install(context, file);
			}
		}
		install(context, wrap(target, "org.apache.batik.css", "1.17.0", batik)); //$NON-NLS-1$ //$NON-NLS-2$
		// The plug-in is installed from its target/classes directory rather than from a jar.
		install(context, new File(target, "classes")); //$NON-NLS-1$
		File fragment = new File(target, "test-classes/testfragment"); //$NON-NLS-1$
		// The test fragment is optional and is installed only when it was built.
		if (fragment.isDirectory()) {
			install(context, fragment);
		}
		// Passing null resolves all installed bundles before the loop looks for the plug-in.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : context.getBundles()) {
			String name = bundle.getSymbolicName();
			// Only these two bundles are started here; the plug-in is started after the loop.
			if ("org.apache.felix.scr".equals(name) || "org.eclipse.equinox.event".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				bundle.start();
			} else if (PLUGIN_ID.equals(name)) {
				plugin = bundle;
			}
		}
		// START_ACTIVATION_POLICY honours the bundle's declared activation policy. If no bundle
		// has PLUGIN_ID, plugin is still null here and this throws NullPointerException.
		plugin.start(Bundle.START_ACTIVATION_POLICY);
	}

	private static void install(BundleContext context, File file) throws Exception {
		// A "reference:" location makes the framework read the jar or directory in place instead
		// of copying it into storage.
		context.installBundle("reference:" + file.toURI()); //$NON-NLS-1$
	}

	/**
	 * Returns null for a jar without a manifest or without the header.
	 */
	private static String symbolicName(File jar) throws Exception {
		try (JarFile file = new JarFile(jar)) {
			Manifest manifest = file.getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
		}
	}

	/** Merges plain jars into one bundle exporting all their packages. */
	private static File wrap(File target, String name, String version, List<File> jars) throws Exception {
		File out = new File(target, "osgi/" + name + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
		TreeSet<String> packages = new TreeSet<>();
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
		main.putValue("Bundle-ManifestVersion", "2"); //$NON-NLS-1$ //$NON-NLS-2$
		main.putValue("Bundle-SymbolicName", name); //$NON-NLS-1$
		main.putValue("Bundle-Version", version); //$NON-NLS-1$
		main.putValue("DynamicImport-Package", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		// The manifest's Export-Package needs every package before the output jar can be opened
		// with it. So entries first go to a temporary jar, and a second pass copies them under the
		// finished manifest.
		File temp = new File(target, "osgi/" + name + ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(temp))) {
			TreeSet<String> seen = new TreeSet<>();
			for (File in : jars) {
				try (JarFile file = new JarFile(in)) {
					for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements();) {
						JarEntry entry = e.nextElement();
						String path = entry.getName();
						// Skips directories, each jar's META-INF content and any path already
						// copied, so for duplicates the first jar in the list wins.
						if (entry.isDirectory() || path.startsWith("META-INF/") || !seen.add(path)) { //$NON-NLS-1$
							continue;
						}
						if (path.endsWith(".class")) { //$NON-NLS-1$
							// The package comes from the entry's folder, for example
							// "org/apache/batik/css/Foo.class" gives "org.apache.batik.css".
							packages.add(path.substring(0, path.lastIndexOf('/')).replace('/', '.'));
						}
						jar.putNextEntry(new JarEntry(path));
						try (InputStream stream = file.getInputStream(entry)) {
							stream.transferTo(jar);
						}
					}
				}
			}
		}
		StringBuilder exports = new StringBuilder();
		for (String pkg : packages) {
			// The TreeSet keeps packages sorted. Each package gets the bundle version except
			// org.w3c.css.sac, which gets 1.3.0, for example
			// "a.b;version=1.17.0,org.w3c.css.sac;version=1.3.0".
			exports.append(exports.length() == 0 ? "" : ",").append(pkg) //$NON-NLS-1$ //$NON-NLS-2$
					.append(pkg.startsWith("org.w3c.css.sac") ? ";version=1.3.0" : ";version=" + version); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		main.putValue("Export-Package", exports.toString()); //$NON-NLS-1$
		// The second pass writes the manifest first, then copies every entry of the temporary jar
		// unchanged.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(out), manifest);
				JarFile file = new JarFile(temp)) {
			for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements();) {
				JarEntry entry = e.nextElement();
				jar.putNextEntry(new JarEntry(entry.getName()));
				try (InputStream stream = file.getInputStream(entry)) {
					stream.transferTo(jar);
				}
			}
		}
		// The temporary jar is deleted, and only the finished bundle under target/osgi is kept.
		temp.delete();
		return out;
	}
}
