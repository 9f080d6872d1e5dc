/*
 * Tests the JEXL expression engine directly and as used by the parser and packer generated from
 * the test root. Placeholders ${path} are resolved against an SDO, or against a map keyed by path,
 * before evaluation. Functions are called with a prefix such as default: or math:, and the
 * prefixes are bound through FunctionsConfig.
 */
package com.dc.governance.metadata.impls.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

class JEXLExpressionImplTest {

	/** The engine reads functions.xml once, so the test root must be in place before it loads. */
	private static IExpressionEngine engine() {
		TestRoot.node("in");
		return JEXLExpressionImpl.getExpressionEngine();
	}

	@Test
	void generatedParserAndPackerEvaluateTheNodeExpression() throws Exception {
		TestRoot.node("in");
		IServiceDataObject parsed = ParserManagerImpl.getInstance().getChannelParser("EC1", "E1")
				.parse("<root><body><name>tom</name><code>01</code></body></root>".getBytes(StandardCharsets.UTF_8),
						new MessageContext());
		// The node expression of the E1 structure upper-cases the parsed name, so tom becomes TOM.
		assertEquals("TOM", parsed.get("/ename"));

		SDO sdo = new SDO();
		sdo.set("/ename", "tom");
		sdo.set("/ecode", "01");
		byte[] packed = PackerManagerImpl.getInstance().getServiceSystemPacker("E1", "ES1").pack(sdo);
		// On the way out the expression appends an exclamation mark, so tom is written as tom!.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><name>tom!</name><code>01</code></root>",
				new String(packed, StandardCharsets.UTF_8));
	}

	@Test
	void placeholdersReadSdoPathsAndMapKeys() {
		IExpressionEngine engine = engine();
		SDO sdo = new SDO();
		sdo.set("/sdoroot/list[1]/amt", 5);
		sdo.set("/sdoroot/rows/sdo/name", "it's");
		// The placeholder becomes 5, and 5 + 2 gives 7.
		assertEquals(7, (int) engine.evulate("${/sdoroot/list[1]/amt} + 2", sdo, Integer.class));
		// placeholders inside the call become quoted literals, with their quotes escaped
		assertEquals("it's!", engine.evulate("default:append(${/sdoroot/rows/sdo/name},'!')", sdo, String.class));

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("/root/a-b", "x");
		// With a map, the whole path, hyphen included, is the key; x is upper-cased to X.
		assertEquals("X", engine.evulate("default:upper(${/root/a-b})", values, String.class));
	}

	@Test
	void dbl2strWritesAFixedWidthNumber() {
		Map<String, Object> none = new HashMap<String, Object>();
		// The width counts digits without the point. For example, 10 with 3 decimals gives the 8
		// digits 00010000, shown as 00010.000. Likewise, 1.125 at 2 decimals comes out as 1.12.
		assertEquals("00010.000", engine().evulate("default:dbl2str(10, 8, 3)", none, String.class));
		assertEquals("001234.50", engine().evulate("default:dbl2str(1234.5, 8, 2)", none, String.class));
		assertEquals("001.12", engine().evulate("default:dbl2str(1.125, 5, 2)", none, String.class));
	}

	@Test
	void functionsXmlEntriesAreCallable() throws Exception {
		IExpressionEngine engine = engine();
		// functions.xml binds the math prefix to java.lang.Math, so math:max calls Math.max.
		assertEquals(Math.class, FunctionsConfig.getInstance().getFunctions().get("math"));
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("/n", -5);
		// max(2, 3) is 3, and -5 times 3 gives -15.
		assertEquals(-15, (int) engine.evulate("${/n} * math:max(2, 3)", values, Integer.class));
	}
}
