/*
 * Holds shared string constants: short message-format identifiers, then fully qualified generator
 * class names grouped by direction, format-to-SDO parser generators and SDO-to-format packer
 * generators, plus custom, CD, SOAP, service-bean and sequence-bean generator entries. The class
 * names are plain strings, so a typo or a moved class is not caught at compile time and shows only
 * where a string is resolved.
 */
package com.dc.governance.metadata.interfaces.parser;

public interface Environment {
	String FIX = "fix";
	String SOAP = "soap";
	String FIX_ZHANJIANG="zhanjiangfix";
	String ISO8583 = "iso8583";
	String XML = "xml";
	String SQL = "sql";
	String CD = "cd";

	String FIX2SDO_PARSER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.Fix2SDOParserGenerator";
	String ZJFIX2SDO_PARSER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.ZJFix2SDOParserGenerator";
	/**
	 * Holds the same class name as the fix parser entry above, so both constants name one
	 * generator.
	 */
	String ISO85832SDO_PARSER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.Fix2SDOParserGenerator";
	String XML2SDO_PARSER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.NormalXML2SDOParserGenerator";

	String SDO2FIX_PACKER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDO2FixPackerGenerator";
	String SDO2ZJFIX_PACKER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDO2ZJFixPackerGenerator";
	String SDO2CD_PACKER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDO2CDGenerator";
	/**
	 * Like the iso8583 parser entry, this repeats the fix packer class name.
	 */
	String SDO2ISO8583_PACKER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDO2FixPackerGenerator";
	String SDO2XML_PACKER_GENGRATOR_CLASS =  "com.dc.governance.metadata.impls.generator.SDO2NormalXmlGenerator";
	String SDO_PARSER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDOParserGenerator";
	String SDO_PACKER_GENGRATOR_CLASS = "com.dc.governance.metadata.impls.generator.SDOPackerGenerator";
	
	
	/**
	 * A package name, not a class name, unlike the other entries.
	 */
	String RUNTIME_PARSER_FULL_PACKAGE = "com.dc.governance.metadata.impls.runtime";
	String CUSTOM_PARSER_GENERATOR_CLASS = "com.dc.governance.metadata.impls.generator.CustomParserGenerator";
	String CUSTOM_PACKER_GENERATOR_CLASS = "com.dc.governance.metadata.impls.generator.CustomPackerGenerator";
	String CD_PARSER_GENERATOR_CLASS = "com.dc.governance.metadata.impls.generator.CD2SDOParserGenerator";
	String SOAP_PARSER_GENERATOR_CLASS = "com.dc.governance.metadata.impls.generator.SOAP2SDOParserGenerator";
	
	
	String SERVICE_BEAN_GENERATOR_CLASS = "com.dc.governance.metadata.impls.generator.ServiceBeanGenerator";
	
	
	String SERIALIZE_BEAN_CLASS = "com.dc.governance.metadata.impls.generator.SeqJson2SDOBeanGenerator";
	String DESERIALIZE_BEAN_CLASS = "com.dc.governance.metadata.impls.generator.SeqSDOBean2JsonGenerator";
	
	
}
