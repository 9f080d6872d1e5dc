package com.dc.governance.metadata.impls.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.util.BString;
import com.dc.governance.metadata.interfaces.exception.ParserException;

/**
 * The byte-keyed parsers over NXMLParser (ncd, nxml, nsoap) through the channel parser entry.
 */
class NXMLParserTest {

	static IServiceDataObject parse(String channel, String service, String message) throws Exception {
		TestRoot.node("in");
		return ParserManagerImpl.getInstance().getChannelParser(channel, service)
				.parse(message.getBytes(StandardCharsets.UTF_8), new MessageContext());
	}

	@Test
	void ncdRenamesTheFieldOfADataBlock() throws Exception {
		IServiceDataObject sdo = parse("NC1", "NS1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
				+ "<data name=\"acct\"><field type=\"string\" length=\"20\">A001</field></data>"
				+ "<data name=\"amt\"><field type=\"double\" length=\"16\" scale=\"2\">12.50</field></data></root>");
		assertEquals("A001", sdo.get("/nacct"));
		assertEquals(12.5, sdo.get("/namt"));
	}

	@Test
	void nxmlReadsValuesAndArrayRows() throws Exception {
		IServiceDataObject sdo = parse("NC2", "NS1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
				+ "<head><acct>A002</acct></head><amt>3.25</amt>"
				+ "<rows><row><name>x</name></row><row><name>y</name></row></rows></root>");
		assertEquals("A002", sdo.get("/nacct"));
		assertEquals(3.25, sdo.get("/namt"));
		assertEquals("x", sdo.get("/nrows[0]/nname"));
		assertEquals("y", sdo.get("/nrows[1]/nname"));
	}

	@Test
	void nsoapKeepsThePrefixedEnvelopePath() throws Exception {
		IServiceDataObject sdo = parse("NC3", "NS1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<acct>A003</acct><amt>1</amt></soap:Body></soap:Envelope>");
		assertEquals("A003", sdo.get("/nacct"));
		assertEquals(1.0, sdo.get("/namt"));
	}

	@Test
	void theSwitchValuePicksTheBranch() throws Exception {
		IServiceDataObject error = parse("NC4", "NS1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
				+ "<head><type>2</type></head><code>E01</code></root>");
		assertEquals("E01", error.get("/ncode"));
		assertNull(error.get("/nacct"));
		IServiceDataObject normal = parse("NC4", "NS1", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
				+ "<head><type>1</type></head><acct>A004</acct></root>");
		assertEquals("A004", normal.get("/nacct"));
	}

	@Test
	void theCbrFieldRoutesToTheServiceOfItsValue() throws Exception {
		TestRoot.node("in");
		MessageContext context = new MessageContext();
		IServiceDataObject sdo = ParserManagerImpl.getInstance().getChannelParser("NC5", "NS1").parse(
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><head><code>02</code></head>"
						+ "<acct>A005</acct></root>").getBytes(StandardCharsets.UTF_8), context);
		assertEquals("A005", sdo.get("/nacct"));
		assertEquals("NSB", context.getDelocalizedValue(AdaptorHelper.SERVICE_ID));
	}

	@Test
	void aDateNodeWithoutFormatFailsWithParserException() throws Exception {
		NXMLParser parser = new NXMLParser();
		Properties date = new Properties();
		date.setProperty("type", "date");
		parser.xpath_nodeAttr.put(new BString("/root/day"), date);
		Map<BString, Object> values = new HashMap<BString, Object>();
		values.put(new BString("/root/day"), "20240101");
		parser.init(values);
		assertThrows(ParserException.class, () -> parser.getSDO(values, new MessageContext(), false));
	}
}
