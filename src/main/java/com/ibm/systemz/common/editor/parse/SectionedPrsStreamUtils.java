package com.ibm.systemz.common.editor.parse;

import lpg.runtime.IPrsStream;

import org.eclipse.core.resources.IResource;

/**
 * Utility class to provide helper functions for setting/getting SectionedPrsStreams
 */
public class SectionedPrsStreamUtils {

	/**
	 * @param parseController SectionedParseController
	 * @param resource        IResource used for comparision with existing SectionedPrsStream's ILexStream.getFileName()
	 * @return                If resource is null, then root stream SectionedPrsStream is returned
	 */
	public static SectionedPrsStream<?> getMatchingSubStream(SectionedParseController<?> parseController, IResource resource) {
		SectionedPrsStream<?> matchingStream = null;
		if (parseController!=null && parseController.getParser()!= null){
			IPrsStream prsStream = parseController.getParser().getIPrsStream();
			if (prsStream instanceof SectionedPrsStream) {
				matchingStream = getMatchingSubStream((SectionedPrsStream)prsStream, resource);				
			}
		}		
		return matchingStream;
	}
	
	
	/**
	 * @param parentStream     SectionedPrsStream
	 * @param resource         IResource to check for
	 * @return                 SectionedPrsStream if found otherwise return null
	 */
	public static SectionedPrsStream<?> getMatchingSubStream(SectionedPrsStream<?> parentStream, IResource resource) {
		
		//A 'null' resource must mean that we want stream at root
		if (resource == null)
			return parentStream;
		
		SectionedPrsStream<?> matchingStream = null;
		String resourceFileName = resource.getFullPath().toString();
		if (parentStream.getFileName().equals(resourceFileName)) {
			matchingStream = parentStream;
		} else {
			
			for (Object o : parentStream.getChildren()) {
				if (o instanceof SectionedPrsStream) {
					matchingStream = getMatchingSubStream((SectionedPrsStream)o, resource);
					if (matchingStream != null)
						return matchingStream;
				}
			}			
		}
		
		return matchingStream;
	}
	
}
