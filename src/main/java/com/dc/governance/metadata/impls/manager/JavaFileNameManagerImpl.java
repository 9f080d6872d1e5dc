/*
 * Builds fully qualified class names for generated parsers and packers in the runtime package by
 * joining fixed prefixes with IDs. For channel "C01" and service "S100", getChannelParserFullName
 * gives Parser_Channel_C01_Service_S100 in that package. getInstance lazily creates one shared
 * instance with double-checked locking.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.governance.metadata.interfaces.manager.IJavaNameManager;

public class JavaFileNameManagerImpl implements IJavaNameManager {
	
	private static IJavaNameManager javaNameFinder;

	private JavaFileNameManagerImpl(){};
	
	public static IJavaNameManager getInstance(){
		if(javaNameFinder == null){
			synchronized(JavaFileNameManagerImpl.class){
				if(javaNameFinder == null){
					javaNameFinder = new JavaFileNameManagerImpl();
				}
			}
		}
		
		return javaNameFinder;
	}
	
	public String getChannelParserFullName(String channelID,
			String serviceID) {
		return "com.dc.governance.metadata.impls.runtime.Parser_Channel_" + channelID + "_Service_" + serviceID;
	}
	
	public String getPackerFullName(String serviceID) {
		return "com.dc.governance.metadata.impls.runtime.SDOPacker_" + serviceID;
	}
	
	public String getParserFullName(String serviceID) {
		return "com.dc.governance.metadata.impls.runtime.SDOParser_" + serviceID;
	}
	
	public String getSystemServicePackerFullName(String serviceID,
			String systemID) {
		return "com.dc.governance.metadata.impls.runtime.Packer_Service_" + serviceID + "_System_" + systemID;
	}
}
