package com.ibm.systemz.common.editor.util;

import com.ibm.systemz.common.editor.Tracer;
import com.ibm.systemz.common.editor.parse.PreprocessorIntegrationUtils;

import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class CommonEditorUtils {
	
	public static final String COPY_RIGHT =
			"  Licensed Materials - Property of Example Vendor, 5724-T07,"
				+ " Copyright Example Vendor Corp. 2016 All rights reserved. "
				+ " US Government Users Restricted Rights -"
				+ " Use, duplication or disclosure restricted by"
				+ " GSA ADP Schedule Contract with Example Vendor Corp."; //$NON-NLS-1$
	
		  
    /**
     * Splits the whitespace-separated extensions and searches with them. Example: "cpy cbl", name
     * FOO, source FOO.cbl searches ["", ".cpy"] first, then [".cbl"].
     */
    public static IFile findCopybookInProject(IFile srcFile,
            String name,
            IContainer cont,
            String cbfiletypes) {

    	StringTokenizer tok = new StringTokenizer(cbfiletypes);

    	// Keeps the first-added order, so extension-less is tried first, and drops duplicate
    	// extensions.
    	LinkedHashSet<String> set = new LinkedHashSet<String>();
    	String extLater = null;
    	
    	set.add(""); // also try extension-less //$NON-NLS-1$

    	while (tok.hasMoreTokens()) {

    		String fi = tok.nextToken();

    		if (fi.charAt(0) != '.') fi = '.' + fi;
    		// A bare "." token stays length 1 and is skipped.
    		if (fi.length() > 1)
    		{
    			// A copybook named like the source file with this extension, e.g. FOO with ".cbl"
    			// when editing FOO.cbl, is searched only after every other extension, in a second
    			// full search.
    			if (srcFile.getName().equalsIgnoreCase(name+fi)) {
    				// Try last, so other files with the same name are found first.
    				extLater=fi;
    			} else {
    				set.add(fi);
    			}
    		}
    	}
    	
    	IFile file = findCopybookInProject(srcFile, name, cont, set.toArray(new String[]{}));
    	if (file == null && extLater != null) {
    		file = findCopybookInProject(srcFile, name, cont, new String[]{extLater});
    	}
    	return file;
    }
    
    /**
     * Searches a container and its sub folders for a copybook, trying each of the given extensions.
     * 
     * @param srcFile the current source file, which is never returned
     * @param name copybook name without any extension
     * @param cont where to look
     * @param cbfiletypes extensions to try
     * @return found copybook or <code>null</code> if not found
     */
    public static IFile findCopybookInProject(IFile srcFile,
    			String   name,
                IContainer   cont,
                String[]     cbfiletypes) {

    	IResource res = null;

    	for (int i = 0; i < cbfiletypes.length; i++) {

    		res = cont.getFile(new Path(name + cbfiletypes[i]));

    		// Maps to the workspace resource at the same location, so the comparison with srcFile
    		// below sees the same file reached by another path.
    		IResource[] reses = res.getWorkspace().getRoot().findFilesForLocationURI(res.getLocationURI());
    		if (reses.length > 0) res = reses[0];

    		// check if res is not the current source file

    		if (!res.equals(srcFile)) {
    			IFile file = (IFile) res;
    	        // Falls back to a case-insensitive name match in the same folder, still excluding
    	        // srcFile.
    	        if (!file.exists()) {
    	            // look for a file whose name differs only in case
    	            try {
    	                IResource membs[] = file.getParent().members();
    	                for (IResource member : membs) {
    	                    if (member.getType() == IResource.FILE && member.getName().equalsIgnoreCase(file.getName()) && !member.equals(srcFile)) {
    	                        return (IFile) member;
    	                    }
    	                }
    	            } catch (CoreException e) {
    	                logException(e);
    	            }
    	        } else {
    	            return (IFile) res;
    	        }
    		}
    	}

    	// Copybook not found directly, look in children
    	IResource membs[] = null;
    	try {
    		membs = cont.members();
    	}
    	catch (CoreException ce) {
    		Tracer.trace(CommonEditorUtils.class, 1, "FindCopyBookInProject() - "+ //$NON-NLS-1$
    				"While finding copybook in project, get members of "+cont+" failed", ce); //$NON-NLS-1$ //$NON-NLS-2$
    		// The caller's loop treats this as not found and goes on with the next folder.
    		return null;
    	}

    	// Depth-first into subfolders in member order; the first match wins.
    	for (int i = 0; i < membs.length; i++) {

    		if (membs[i].getType() == IResource.FOLDER) {
    			res = findCopybookInProject(srcFile,
    										name,
    										(IFolder)membs[i],
    			                            cbfiletypes);
    			if (res != null && res.exists() && res.getType() == IResource.FILE) {
    				return (IFile) res;
    			}
    		}
    	}
    	return null;
    }

    private static void logException(Exception e) {
        e.printStackTrace();
        Tracer.trace(PreprocessorIntegrationUtils.class,
                     1,
                     "", e);
    }
}
