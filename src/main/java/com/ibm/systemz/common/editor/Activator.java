package com.ibm.systemz.common.editor;

import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Base class for UI plug-ins.
 * <p>
 * Sub-classes of this class must implement a <code>public</code>
 * no-argument constructor.
 * </p>
 */
public class Activator extends AbstractUIPlugin {
	
	// Default instance of the receiver
	private static Activator plugin;
	public static final String PLUGIN_ID = "com.ibm.systemz.common.editor";
	public Activator() {
		super();	
	}
	
	private static URL installURL = null;
		
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		//start the thread to cleanup the preprocessor maps
		//launch this in a different thread
		Thread cleanupThread = new Thread() {
			public void run() {
				PreprocessorIntegrationUtils.cleanUpMarkerReplaceMaps();
			}
		};
		cleanupThread.setPriority(Thread.MIN_PRIORITY);
		cleanupThread.setName(Messages.PREPROCESSOR_CLEANUP_THREAD);
		cleanupThread.start();
	}
	
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	public static Activator getDefault() {
		return plugin;
	}
	
	protected void initializeImageRegistry(ImageRegistry reg) {
		for (int i=0; i<Images.imagelist.length; i++) {
			reg.put(Images.imagelist[i], createImageDescriptor(Images.imagelist[i]));
		}
	}
	
	protected ImageDescriptor createImageDescriptor(String relativePath) {	
		try {
			if (installURL == null) {
				installURL = FileLocator.toFileURL(getBundle().getEntry("/"));
			}
			URL url = new URL(installURL, relativePath);
			return ImageDescriptor.createFromURL(url);
		}
		catch (Exception e) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
	}

}
