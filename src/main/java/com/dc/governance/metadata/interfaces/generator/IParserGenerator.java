/*
 * IGenerator subtype whose only addition is its jar directory constant.
 */
package com.dc.governance.metadata.interfaces.generator;

public interface IParserGenerator extends IGenerator {
	/**
	 * Ends in a slash, unlike the packer and service bean paths.
	 */
	public final static String JAR_PATH= System.getProperty("user.dir") + "/jar/parser/";

}
