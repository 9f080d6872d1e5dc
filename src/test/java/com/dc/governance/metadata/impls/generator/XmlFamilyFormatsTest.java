package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerBasedContainerLoader;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * Parse and pack of the XML family (xml, soap, cd, xmlattr, zdxml) through the channel parser and
 * the service-system packer of service XS1 (structures in metadata/xml). Node type in: channels map
 * the request, systems pack the response.
 */
class XmlFamilyFormatsTest {

	private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static IServiceDataObject parse(String channel, String message) throws Exception {
		return ParserManagerImpl.getInstance().getChannelParser(channel, "XS1")
				.parse(message.getBytes(StandardCharsets.UTF_8), new MessageContext());
	}

	private static String pack(String system, SDO sdo) throws Exception {
		return new String(PackerManagerImpl.getInstance().getServiceSystemPacker("XS1", system).pack(sdo),
				StandardCharsets.UTF_8);
	}

	private static void assertSdo(IServiceDataObject sdo, Object... xpathsAndValues) {
		for (int i = 0; i < xpathsAndValues.length; i += 2)
			assertEquals(xpathsAndValues[i + 1], sdo.get((String) xpathsAndValues[i]), (String) xpathsAndValues[i]);
	}

	private static SDO items(SDO sdo) {
		sdo.set("/xitems[0]/xitemno", "N1");
		sdo.set("/xitems[0]/xqty", 3);
		sdo.set("/xitems[1]/xitemno", "N2");
		return sdo;
	}

	/** Default type xml; isTranslation: escaped markup is read as markup, other entities stay as sent. */
	@Test
	void xmlParsesArraysCdataExpressionAndTranslatedText() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC1", DECL + "<root><head>&lt;acct&gt;A1&lt;/acct&gt;</head><body>"
				+ "<name>a bc&amp;d</name><amt>12.50</amt><note><![CDATA[x <y> & z]]></note>"
				+ "<items><item><no>N1</no><qty>3</qty></item><item><no>N2</no><qty>4</qty></item></items></body></root>");
		assertSdo(sdo, "/xacct", "A1", "/xname", "a bc&amp;d", "/xamt", new BigDecimal("12.50"),
				"/xnote", "x <y> & z", "/xfee", "A1/a bc&amp;d", "/xitems[0]/xitemno", "N1",
				"/xitems[0]/xqty", 3, "/xitems[1]/xitemno", "N2", "/xitems[1]/xqty", 4);
	}

	/** A root without encoding reads the message in the encoding its declaration names. */
	@Test
	void xmlReadsTheEncodingTheMessageDeclares() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = ParserManagerImpl.getInstance().getChannelParser("XC1", "XS1").parse(("<?xml version=\"1.0\" "
				+ "encoding=\"GBK\"?><root><head><acct>A1</acct></head><body><name>李娜</name></body></root>").getBytes("GBK"),
				new MessageContext());
		assertSdo(sdo, "/xacct", "A1", "/xname", "李娜");
	}

	/** Optional fields absent or unmapped, CDATA, expression, header text escaped once. */
	@Test
	void xmlPacksArraysOptionalFieldsCdataExpressionAndEscapedHeader() throws Exception {
		TestRoot.node("in");
		SDO sdo = items(new SDO());
		sdo.set("/xacct", "A1");
		sdo.set("/xname", "B<o>b");
		sdo.set("/xamt", 12.5);
		sdo.set("/root/head/chan", "<a&b> &lt;ok&gt; &quot;q&apos;");
		assertEquals(DECL + "<root><head><acct>A1</acct><chan>&lt;a&amp;b&gt; &lt;ok&gt; &quot;q&apos;</chan></head>"
				+ "<body><name><![CDATA[B<o>b]]></name><amt>12.50</amt><fee>A1-B<o>b</fee>"
				+ "<items><item><no>N1</no><qty>3</qty></item><item><no>N2</no><qty></qty></item></items></body></root>",
				pack("XSYS1", sdo));
	}

	/** An optional array without metadata: written when it has rows, left out when it has none. */
	@Test
	void xmlPacksAnOptionalArrayWithoutMetadata() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/xacct", "A1");
		assertEquals(DECL + "<root><body><acct>A1</acct></body></root>", pack("XSYS29", sdo));
		sdo.set("/root/body/lines[0]/line", "L1");
		sdo.set("/root/body/lines[1]/line", "L2");
		assertEquals(DECL + "<root><body><acct>A1</acct><lines><line>L1</line><line>L2</line></lines></body></root>",
				pack("XSYS29", sdo));
	}

	/**
	 * SOAP-ENV roots are soap; message prefixes are mapped to the structure's by namespace, also
	 * for the required check.
	 */
	@Test
	void soapParsesOtherPrefixesAndPacksWithoutDeclaration() throws Exception {
		TestRoot.node("in");
		String envelope = DECL + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><ns:req xmlns:ns=\"urn:x\">%s<ns:name>Bob</ns:name></ns:req></soapenv:Body></soapenv:Envelope>";
		IServiceDataObject sdo = parse("XC2", String.format(envelope, "<ns:acct>A1</ns:acct>"));
		assertSdo(sdo, "/xacct", "A1", "/xname", "Bob");
		assertNull(parse("XC2", String.format(envelope, "")));

		SDO out = new SDO();
		out.set("/xacct", "A1");
		out.set("/xname", "Bob");
		assertEquals("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<rsp><acct>A1</acct><name>Bob</name></rsp></SOAP-ENV:Body></SOAP-ENV:Envelope>", pack("XSYS2", out));
	}

	/** CD: optional group, unmapped optional field and a header field without metadata. */
	@Test
	void cdParsesAndPacksFieldsArraysOptionalAndHeaderFields() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC3", DECL + "<root><data name=\"acct\"><field type=\"string\" length=\"10\">A1</field></data>"
				+ "<data name=\"amt\"><field type=\"double\" length=\"12\" scale=\"2\">12.50</field></data><data name=\"items\"><array>"
				+ "<struct><data name=\"no\"><field>N1</field></data><data name=\"qty\"><field>3</field></data></struct>"
				+ "<struct><data name=\"no\"><field>N2</field></data><data name=\"qty\"><field>4</field></data></struct>"
				+ "</array></data></root>");
		assertSdo(sdo, "/xacct", "A1", "/xamt", new BigDecimal("12.50"), "/xitems[1]/xitemno", "N2",
				"/xitems[1]/xqty", 4);

		SDO out = items(new SDO());
		out.set("/xacct", "A1");
		out.set("/root/data/rate", 12.5);
		String head = DECL + "<root><data name=\"acct\"><field type=\"string\" length=\"10\">A1</field></data>"
				+ "<data name=\"rate\"><field length=\"10\" scale=\"2\" type=\"double\">12.50</field></data>";
		String tail = "<data name=\"extra\"></data><data name=\"items\"><array>"
				+ "<struct><data name=\"no\"><field type=\"string\" length=\"8\">N1</field></data></struct>"
				+ "<struct><data name=\"no\"><field type=\"string\" length=\"8\">N2</field></data></struct></array></data></root>";
		assertEquals(head + tail, pack("XSYS3", out));
		out.set("/xnote", "hi");
		assertEquals(head + "<data name=\"note\"><field type=\"string\" length=\"60\">hi</field></data>" + tail, pack("XSYS3", out));
	}

	/** xmlattr: values in attributes, also with '/' in a self-closing tag; element text from a header. */
	@Test
	void xmlattrParsesAndPacksAttributes() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC4", DECL + "<root><head acct=\"A1\" name=\"Bob\"></head>"
				+ "<items no=\"N/1\" qty=\"3\"/><items no=\"N2\" qty=\"4\"/></root>");
		assertSdo(sdo, "/xacct", "A1", "/xname", "Bob", "/xitems[0]/xitemno", "N/1", "/xitems[1]/xqty", 4);

		SDO out = items(new SDO());
		out.set("/root/chan", "web");
		assertEquals(DECL + "<root><chan>web</chan><items no=\"N1\" qty=\"3\" /><items no=\"N2\" qty=\"\" /></root>",
				pack("XSYS4", out));
	}

	/**
	 * zdxml: Property elements by Name (also escaped, with isTranslation), attribute nodes, CDATA,
	 * an optional attribute node and an unmapped optional field.
	 */
	@Test
	void zdxmlParsesAndPacksPropertiesAndAttributes() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC5", DECL + "<root>&lt;Property Name=\"acct\"&gt;A1&lt;/Property&gt;"
				+ "<Property Name=\"name\">Bob</Property><cur code=\"USD\"></cur></root>");
		assertSdo(sdo, "/xacct", "A1", "/xname", "Bob", "/xcur/attribute.code", "USD");

		SDO out = new SDO();
		out.set("/xacct", "A1");
		out.set("/xname", "B<o>b");
		String text = DECL + "<root><Property Name=\"acct\">A1</Property><Property Name=\"name\"><![CDATA[B<o>b]]></Property>";
		assertEquals(text + "</root>", pack("XSYS5", out));
		out.set("/xcur", "x");
		out.set("/xcur/attribute.code", "USD");
		assertEquals(text + "<cur code=\"USD\"></cur></root>", pack("XSYS5", out));
	}

	/**
	 * Root switchfield/switchmode: the parser picks the branch by the message value (arrays typed by
	 * metadata included), the packer by the SDO value, with "other" for any unlisted value.
	 */
	@Test
	void switchfieldSelectsTheBranchOnParseAndPack() throws Exception {
		TestRoot.node("in");
		IServiceDataObject ok = parse("XC6", DECL + "<msg><head><ret>000000</ret></head><body><name>Bob</name>"
				+ "<items><item><no>N1</no></item><item><no>N2</no></item></items></body></msg>");
		assertSdo(ok, "/xname", "Bob", "/xitems[0]/xitemno", "N1", "/xitems[1]/xitemno", "N2");
		assertNull(ok.get("/xretcode"));
		IServiceDataObject failed = parse("XC6", DECL + "<msg><head><ret>999999</ret></head><error><text>bad</text></error></msg>");
		assertSdo(failed, "/xretcode", "999999", "/xretmsg", "bad");

		SDO out = new SDO();
		out.set("/xretcode", "000000");
		out.set("/xname", "Bob");
		out.set("/xretmsg", "bad");
		assertEquals(DECL + "<msg><head><ret>000000</ret></head><body><name>Bob</name></body></msg>", pack("XSYS6", out));
		out.set("/xretcode", "123456");
		assertEquals(DECL + "<msg><head><ret>123456</ret></head><error><text>bad</text></error></msg>", pack("XSYS6", out));
	}

	/** An expression inside a switch branch is computed as it is in a structure without a switch. */
	@Test
	void anExpressionOfASwitchBranchIsComputed() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC31", DECL + "<msg><head><ret>000000</ret></head><body><name>Bob</name></body></msg>");
		assertSdo(sdo, "/xname", "Bob", "/xfee", "Bob!");
	}

	/** The rule loader's one parser per rule gives every message exactly its own rows (xml and xmlattr). */
	@Test
	void aSharedParserGivesEveryMessageItsOwnRows() throws Exception {
		TestRoot.node("in");
		IParser xml = ParserManagerBasedContainerLoader.getInstance().getChannelParser("XC1", "XS1");
		IParser xmlattr = ParserManagerBasedContainerLoader.getInstance().getChannelParser("XC4", "XS1");
		for (int i = 0; i < 2; i++) {
			IServiceDataObject sdo = xml.parse((DECL + "<root><head><acct>A1</acct></head><body><name>Bob</name><items>"
					+ "<item><no>N1</no></item><item><no>N2</no></item></items></body></root>").getBytes(StandardCharsets.UTF_8),
					new MessageContext());
			assertEquals(2, sdo.getList("/xitems").size());
			assertSdo(sdo, "/xitems[0]/xitemno", "N1", "/xitems[1]/xitemno", "N2");
			sdo = xmlattr.parse((DECL + "<root><items no=\"N1\"/><items no=\"N2\"/></root>").getBytes(StandardCharsets.UTF_8),
					new MessageContext());
			assertEquals(2, sdo.getList("/xitems").size());
			assertSdo(sdo, "/xitems[0]/xitemno", "N1", "/xitems[1]/xitemno", "N2");
		}
	}

	/** One parser reads a message with fewer rows after one with more: expressions run only on its own rows. */
	@Test
	void anArrayExpressionRunsOnlyOnTheRowsOfTheMessage() throws Exception {
		TestRoot.node("in");
		IParser xml = ParserManagerImpl.getInstance().getChannelParser("XC29", "XS1");
		IServiceDataObject two = xml.parse((DECL + "<root><body><items><item><no>N1</no><qty>1</qty></item>"
				+ "<item><no>N2</no><qty>2</qty></item></items></body></root>").getBytes(StandardCharsets.UTF_8),
				new MessageContext());
		assertEquals(2, two.getList("/xitems").size());
		IServiceDataObject one = xml.parse((DECL + "<root><body><items><item><no>N3</no><qty>3</qty></item></items>"
				+ "</body></root>").getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals(1, one.getList("/xitems").size());
		assertSdo(one, "/xitems[0]/xitemno", "N3", "/xitems[0]/xqty", "N3!");
	}

	/** Without isTranslation '&' is kept in tags (xmlattr attributes) and in the service XML an out node packs. */
	@Test
	void ampersandsInTagsAndServiceXmlComeThroughAsSent() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("XC4", DECL + "<root><head acct=\"K&amp;M\" name=\"Bob\"></head></root>");
		assertSdo(sdo, "/xacct", "K&amp;M");

		TestRoot.node("out");
		sdo = ParserManagerImpl.getInstance().getServiceParser("XS1").parse((DECL + "<sdoroot><XAcct>A1</XAcct>"
				+ "<XName>R&amp;D &lt;Lab&gt;</XName></sdoroot>").getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<rsp><acct>A1</acct><name>R&amp;D &lt;Lab&gt;</name></rsp></SOAP-ENV:Body></SOAP-ENV:Envelope>",
				pack("XSYS2", (SDO) sdo));
	}
}
