/*
 * Checks that messages sent as UTF-8 bytes to the channel parsers of service NS1 come back as
 * service data objects, with values read at renamed paths such as /nacct. Every channel test goes
 * through the shared parse helper, which calls TestRoot.node("in") before it asks
 * ParserManagerImpl for the channel parser. Routing tests hand in their own MessageContext so that
 * they can read the SERVICE_ID it holds once parsing ends. The date test skips the manager and
 * drives NXMLParser itself, in a fixed order: fill xpath_nodeAttr, then init, then getSDO.
 */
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
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.util.BString;
import com.dc.governance.metadata.interfaces.exception.ParserException;

/**
 * The byte-keyed parsers over NXMLParser (ncd, nxml, nsoap) through the channel parser entry, on
 * the structures of service NS1 under metadata/nxml.
 */
class NXMLParserTest {

	/**
	 * Prefixed to each channel message, so each one declares UTF-8, the same charset the helper
	 * uses to encode it.
	 */
	static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/** A message of the structure that channels NC2 (nxml) and NC8 (xmlstream) share. */
	static final String ROWS = DECL + "<root><head><acct>A002</acct></head><amt>3.25</amt>"
			+ "<rows><row><name>x</name></row><row><name>y</name></row></rows></root>";

	/**
	 * The context is passed in rather than created here, so a caller can still read routing values
	 * from it after the parse.
	 */
	static IServiceDataObject parse(String channel, String message, IBaseContext context) throws Exception {
		TestRoot.node("in");
		return ParserManagerImpl.getInstance().getChannelParser(channel, "NS1")
				.parse(message.getBytes(StandardCharsets.UTF_8), context);
	}

	/**
	 * For tests that never read the context, a fresh MessageContext is used for each call.
	 */
	static IServiceDataObject parse(String channel, String message) throws Exception {
		return parse(channel, message, new MessageContext());
	}

	/** A message whose switch field /root/head/type holds the given value. */
	static String typed(String type, String body) {
		return DECL + "<root><head><type>" + type + "</type></head>" + body + "</root>";
	}

	/**
	 * 3.25 is boxed to a Double, so /namt must come back as a Double and not as a string. The two
	 * row elements land at indexes 0 and 1 in document order.
	 */
	static void assertRows(IServiceDataObject sdo) {
		assertEquals("A002", sdo.get("/nacct"));
		assertEquals(3.25, sdo.get("/namt"));
		assertEquals("x", sdo.get("/nrows[0]/nname"));
		assertEquals("y", sdo.get("/nrows[1]/nname"));
	}

	@Test
	void ncdRenamesTheFieldOfADataBlock() throws Exception {
		IServiceDataObject sdo = parse("NC1", DECL + "<root>"
				+ "<data name=\"acct\"><field type=\"string\" length=\"20\">A001</field></data>"
				+ "<data name=\"amt\"><field type=\"double\" length=\"16\" scale=\"2\">12.50</field></data></root>");
		// The string field keeps its text as it is, while the double field turns "12.50" into
		// 12.5.
		assertEquals("A001", sdo.get("/nacct"));
		assertEquals(12.5, sdo.get("/namt"));
	}

	/** NC2's root names the encoding, so the declaration is not read for it. */
	@Test
	void nxmlReadsValuesAndArrayRows() throws Exception {
		assertRows(parse("NC2", ROWS));
	}

	@Test
	void nsoapKeepsThePrefixedEnvelopePath() throws Exception {
		IServiceDataObject sdo = parse("NC3", DECL + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><acct>A003</acct><amt>1</amt></soap:Body></soap:Envelope>");
		assertEquals("A003", sdo.get("/nacct"));
		// The integer text "1" still yields the Double 1.0, because the structure types amt as a
		// double.
		assertEquals(1.0, sdo.get("/namt"));
	}

	@Test
	void theSwitchValuePicksTheBranch() throws Exception {
		IServiceDataObject error = parse("NC4", typed("2", "<code>E01</code>"));
		assertEquals("E01", error.get("/ncode"));
		// Branch 2 maps only code, so no acct value exists and the lookup returns null.
		assertNull(error.get("/nacct"));
		assertEquals("A004", parse("NC4", typed("1", "<acct>A004</acct>")).get("/nacct"));
	}

	@Test
	void theCbrFieldRoutesToTheServiceOfItsValue() throws Exception {
		MessageContext context = new MessageContext();
		IServiceDataObject sdo = parse("NC5", DECL + "<root><head><code>02</code></head><acct>A005</acct></root>", context);
		assertEquals("A005", sdo.get("/nacct"));
		// The code value 02 sets the context's service id to NSB.
		assertEquals("NSB", context.getDelocalizedValue(AdaptorHelper.SERVICE_ID));
	}

	/** A cbrfield inside a switch branch routes as it does in a structure without a switch. */
	@Test
	void theCbrFieldOfASwitchBranchRoutesToTheServiceOfItsValue() throws Exception {
		MessageContext context = new MessageContext();
		IServiceDataObject sdo = parse("NC31", DECL + "<root><head><type>1</type><code>02</code></head><acct>A031</acct></root>", context);
		assertEquals("A031", sdo.get("/nacct"));
		assertEquals("NSB", context.getDelocalizedValue(AdaptorHelper.SERVICE_ID));
	}

	/** The generated parse swallows every exception, so this asks the runtime class directly. */
	@Test
	void aDateNodeWithoutFormatFailsWithParserException() throws Exception {
		NXMLParser parser = new NXMLParser();
		Properties date = new Properties();
		date.setProperty("type", "date");
		// The attribute map is keyed by the same path as the value map, so the two entries match.
		parser.xpath_nodeAttr.put(new BString("/root/day"), date);
		Map<BString, Object> values = new HashMap<BString, Object>();
		values.put(new BString("/root/day"), "20240101");
		parser.init(values);
		// With only type set to date and no format given, getSDO is expected to fail with a
		// ParserException and not return a value.
		assertThrows(ParserException.class, () -> parser.getSDO(values, new MessageContext(), false));
	}
}
