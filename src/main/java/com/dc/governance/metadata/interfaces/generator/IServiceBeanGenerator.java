/*
 * IGenerator subtype adding only a services jar directory under user.dir, read once at interface
 * initialisation.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IServiceBeanGenerator extends IGenerator {
	public final static String JAR_PATH = System.getProperty("user.dir") + "/jar/services";
}
