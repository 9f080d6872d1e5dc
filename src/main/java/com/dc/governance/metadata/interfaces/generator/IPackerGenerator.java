/*
 * IGenerator subtype that adds only a jar output directory constant.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IPackerGenerator extends IGenerator {
	/**
	 * Read once from user.dir when the interface initialises; unlike the parser path, it has no
	 * trailing slash.
	 */
	public final static String JAR_PATH = System.getProperty("user.dir") + "/jar/packer";


}
