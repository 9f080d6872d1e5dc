package com.dc.governance.metadata.impls.runtime;

import static com.dc.governance.metadata.impls.runtime.NXMLParserTest.DECL;
import static com.dc.governance.metadata.impls.runtime.NXMLParserTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;

/**
 * The two SF XML parsers: sfxml (values in CDATA sections, over Xml2SDOParser) and sfxmlprop
 * (property name/value blocks, over SFXMLParser).
 */
class SFXMLParserTest {

	@Test
	void sfxmlReadsCdataValuesSkipsAHeaderAndSplitsAPatternNode() throws Exception {
		// The value 202401 comes back split as 2024 and 01. The hdr block holds an unclosed x, and
		// it must not stop the blocks after it from being read.
		IServiceDataObject sdo = parse("NC6", DECL + "<root><date>202401</date><hdr><x></hdr>"
				+ "<acct><type>string</type><value><![CDATA[A006]]></value></acct>"
				+ "<amt><type>double</type><value><![CDATA[2.5]]></value></amt></root>");
		assertEquals("2024", sdo.get("/nyear"));
		assertEquals("01", sdo.get("/nmon"));
		assertEquals("A006", sdo.get("/nacct"));
		// The double type makes amt a number, so the check is against 2.5 and not the text "2.5".
		assertEquals(2.5, sdo.get("/namt"));
		// Packing with NS1 writes the same amount with two decimals, as 2.50.
		assertTrue(new String(PackerManagerImpl.getInstance().getServicePacker("NS1").pack(sdo), StandardCharsets.UTF_8)
				.contains("<NAmt>2.50</NAmt>"));
	}

	/** A comment with '>' inside after a block, and a block without value, leave the stack whole. */
	@Test
	void sfxmlpropReadsPropertiesAcrossACommentAndAnIncompleteBlock() throws Exception {
		IServiceDataObject sdo = parse("NC7", DECL + "<root>"
				+ "<property><name>acct</name><value><![CDATA[A007]]></value></property><!-- amt > 0 -->"
				+ "<property><name>none</name></property>"
				+ "<property><name>amt</name><value>4.5</value></property></root>");
		assertEquals("A007", sdo.get("/nacct"));
		assertEquals(4.5, sdo.get("/namt"));
	}
}
