package com.dc.governance.metadata.impls.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;

/**
 * The two SF XML parsers: sfxml (values in CDATA sections, over Xml2SDOParser) and sfxmlprop
 * (property name/value blocks, over SFXMLParser).
 */
class SFXMLParserTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	@Test
	void sfxmlReadsCdataValuesAndSplitsAPatternNode() throws Exception {
		IServiceDataObject sdo = NXMLParserTest.parse("NC6", "NS1", HEAD + "<root><date>202401</date>"
				+ "<acct><type>string</type><value><![CDATA[A006]]></value></acct>"
				+ "<amt><type>double</type><value><![CDATA[2.5]]></value></amt></root>");
		assertEquals("2024", sdo.get("/nyear"));
		assertEquals("01", sdo.get("/nmon"));
		assertEquals("A006", sdo.get("/nacct"));
		assertEquals("2.5", sdo.get("/namt"));
	}

	@Test
	void sfxmlpropReadsPropertiesAcrossAComment() throws Exception {
		IServiceDataObject sdo = NXMLParserTest.parse("NC7", "NS1", HEAD + "<root>"
				+ "<property><name>acct</name><value><![CDATA[A007]]></value></property><!-- amt > 0 -->"
				+ "<property><name>amt</name><value>4.5</value></property></root>");
		assertEquals("A007", sdo.get("/nacct"));
		assertEquals(4.5, sdo.get("/namt"));
	}

	@Test
	void sfxmlpropSkipsAPropertyWithoutValue() throws Exception {
		IServiceDataObject sdo = NXMLParserTest.parse("NC7", "NS1", HEAD + "<root>"
				+ "<property><name>acct</name></property>"
				+ "<property><name>amt</name><value>4.5</value></property></root>");
		assertEquals(4.5, sdo.get("/namt"));
	}
}
