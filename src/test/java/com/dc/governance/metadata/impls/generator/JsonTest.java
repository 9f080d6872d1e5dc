package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * JSON (json) and sequential JSON (seqjson) through the bus entry points: channel parse and
 * system pack with generated classes compiled at run time.
 */
class JsonTest {

	private static IServiceDataObject parse(String channel, String service, String json, MessageContext context)
			throws Exception {
		return ParserManagerImpl.getInstance().getChannelParser(channel, service)
				.parse(json.getBytes(StandardCharsets.UTF_8), context);
	}

	/**
	 * Channel JC1 sets filtNull: a null becomes "" (an int null is dropped). A list of values is keyed
	 * by its item name ("list" for the array node "lists"). String escapes are read as the
	 * characters they stand for; "a\\" ends in an escaped backslash. "full" is an expression over
	 * the message.
	 */
	@Test
	void jsonParsesValuesStructsArraysNullsEscapesAndExpressions() throws Exception {
		TestRoot.node("in");
		IServiceDataObject sdo = parse("JC1", "JS1", "{\"name\":\"Ann\",\"age\":30,\"amt\":12.5,\"note\":\"a\\\\\","
				+ "\"head\":{\"code\":\"00\",\"msg\":null},\"list\":[\"x\",\"y\"],"
				+ "\"rows\":[{\"key\":\"k\\u00e9\",\"qty\":1},{\"key\":\"say \\\"hi\\\"\",\"qty\":null}]}", new MessageContext());
		assertEquals("Ann", sdo.get("/JName"));
		// The number types come from the metadata: age is an Integer and amt is a Double.
		// assertEquals compares boxed values, so the type must match too.
		assertEquals(30, sdo.get("/JAge"));
		assertEquals(12.5, sdo.get("/JAmt"));
		assertEquals("a\\", sdo.get("/JNote"));
		// The expression joins the name and the head code with a slash.
		assertEquals("Ann/00", sdo.get("/JFull"));
		assertEquals("00", sdo.get("/JCode"));
		assertEquals("", sdo.get("/JMsg"));
		assertEquals("x", sdo.get("/JList[0]/JItem"));
		assertEquals("y", sdo.get("/JList[1]/JItem"));
		assertEquals("k\u00e9", sdo.get("/JRows[0]/JKey"));
		assertEquals(1, sdo.get("/JRows[0]/JQty"));
		assertEquals("say \"hi\"", sdo.get("/JRows[1]/JKey"));
		assertNull(sdo.get("/JRows[1]/JQty"));
	}

	/**
	 * JSYS1: a struct with metadata, a missing string written as "", a backslash escaped, an
	 * expression, an optional node with no SDO mapping (left out), a list of values keyed by its
	 * item (escaped as the leaves are, a null item written as ""), and a struct array whose qty is
	 * an expression over the item ([*]).
	 */
	@Test
	void jsonPacksValuesStructsArraysEscapesAndExpressions() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/JCode", "00");
		sdo.set("/JAge", 30);
		sdo.set("/JNote", "a\\b");
		sdo.set("/JName", "Ann");
		sdo.set("/JList[0]/JItem", "6\" pipe");
		sdo.set("/JList[1]/JItem", null);
		sdo.set("/JList[2]/JItem", "a\\b");
		sdo.set("/JRows[0]/JKey", "k1");
		sdo.set("/JRows[0]/JQty", 1);
		sdo.set("/JRows[1]/JKey", "k2");
		sdo.set("/JRows[1]/JQty", 2);
		byte[] json = PackerManagerImpl.getInstance().getServiceSystemPacker("JS1", "JSYS1").pack(sdo);
		// The whole string is compared, so the spaces after each colon and before a closing brace
		// must match. The quote in the list item is written as &quot; while backslashes are
		// doubled. The qty values are 10 times the SDO values. name is used only by full.
		assertEquals("{\"head\":{\"code\": \"00\",\"msg\": \"\" },\"age\": 30,\"note\": \"a\\\\b\",\"full\": \"Ann!\","
				+ "\"item\":[\"6&quot; pipe\",\"\",\"a\\\\b\"],\"rows\":[{\"key\": \"k1\",\"qty\": 10 },{\"key\": \"k2\",\"qty\": 20 }] }",
				new String(json, StandardCharsets.UTF_8));
	}

	/** A sequential message for channel JC2: fields in structure order, optional note and full left out. */
	private static final String SEQ_JSON = "{\"name\":\"Ann\",\"age\":30,\"amt\":12.5,\"grade\":\"B\","
			+ "\"day\":\"2024-03-15\",\"level\":7,\"head\":{\"code\":\"E1\",\"msg\":\"a\\\\\"},\"list\":[\"x\",\"y\"],"
			+ "\"rows\":[{\"key\":\"k1\",\"qty\":1},{\"key\":\"k2\",\"qty\":2}]}";

	/**
	 * Strings are not read as Short, a char becomes a Character, a date keeps its text, a byte is a
	 * Byte, the missing optional fields stay unset, and the error code and message flags (both on
	 * msg) fill the context.
	 */
	@Test
	void seqjsonParsesFieldsInOrder() throws Exception {
		TestRoot.node("in");
		MessageContext context = new MessageContext();
		IServiceDataObject sdo = parse("JC2", "JS2", SEQ_JSON, context);
		assertEquals("Ann", sdo.get("/JName"));
		// The char field comes back as a Character, not a one-letter String.
		assertEquals('B', sdo.get("/JChar"));
		assertEquals("2024-03-15", sdo.get("/JDate"));
		assertEquals((byte) 7, sdo.get("/JByte"));
		assertNull(sdo.get("/JNote"));
		assertEquals("E1", sdo.get("/JCode"));
		assertEquals("a\\", sdo.get("/JMsg"));
		assertEquals("y", sdo.get("/JList[1]/JItem"));
		assertEquals(2, sdo.get("/JRows[1]/JQty"));
		assertNull(sdo.get("/JFull"));
		// The context code is not the raw E1 text read into /JCode; only the message is copied
		// unchanged.
		assertEquals("ESB-E-000002", context.getDelocalizedValue("code"));
		assertEquals("a\\", context.getDelocalizedValue("message"));
	}

	/** An empty array gives no rows, and the fields after it are read. */
	@Test
	void seqjsonReadsAnEmptyArrayAsNoRows() throws Exception {
		TestRoot.node("in");
		// Everything from "list" on is cut off and replaced. The first empty array has a space
		// inside it, so whitespace between the brackets is tested too.
		String json = SEQ_JSON.substring(0, SEQ_JSON.indexOf("\"list\"")) + "\"list\":[ ],\"rows\":[],\"full\":\"f\"}";
		IServiceDataObject sdo = parse("JC2", "JS2", json, new MessageContext());
		assertNull(sdo.get("/JList[0]/JItem"));
		assertNull(sdo.get("/JRows[0]/JKey"));
		assertEquals("f", sdo.get("/JFull"));
	}

	@Test
	void seqjsonPacksThroughTheJsonPacker() throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/JCode", "00");
		sdo.set("/JMsg", "ok");
		byte[] json = PackerManagerImpl.getInstance().getServiceSystemPacker("JS2", "JSYS2").pack(sdo);
		// Only fields with SDO values are written, so the unset leaves of the struct and the
		// arrays are left out.
		assertEquals("{\"head\":{\"code\": \"00\",\"msg\": \"ok\" } }", new String(json, StandardCharsets.UTF_8));
	}

	@Test
	void seqjsonBeanGeneratorWithoutServiceWritesTheSequentialParser() throws Exception {
		TestRoot.node("in");
		SeqJson2SDOBeanGenerator generator = new SeqJson2SDOBeanGenerator();
		// The last argument is the simple name of the class that is generated.
		generator.init(MetaStructManagerImpl.getInstance().getChannelMetaStruct("JC2", "JS2"),
				MetaStructManagerImpl.getInstance().getServiceMetaStruct("JS2"), "JSeqBeanParser");
		// generator() reports success. The class can only be loaded after it returns true.
		assertTrue(generator.generator());
		// The generated class is loaded from the runtime package under the name given to init.
		IParser parser = (IParser) JavaCompiler.loadClass("com.dc.governance.metadata.impls.runtime.JSeqBeanParser")
				.getDeclaredConstructor().newInstance();
		IServiceDataObject sdo = parser.parse(SEQ_JSON.getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals("k2", sdo.get("/JRows[1]/JKey"));
	}
}
