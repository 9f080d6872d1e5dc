/*
 * Runs the interface compile helper on the design example and loads the classes it produces from
 * jars. The first test compiles a channel parser for DC1/D1 and a service-system packer for
 * D1/DSYS1, then parses an XML body into an SDO and packs an SDO back to XML. The second test
 * compiles the cast rule of service D5. It checks that downwardCast picks a child service by the
 * /DVer value, maps fields and records castStack and serviceid in the context, and that upwardCast
 * maps back. A version that picks no child must return the parent object itself.
 */
package com.dc.governance.metadata.impls.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.DesignRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.interfaces.generator.ISDOdownwardCast;
import com.dc.governance.metadata.interfaces.generator.ISDOupwardCast;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dcfs.impls.esb.ESBConfig;

class InterfaceCompileHelperTest {

	private static final String RUNTIME = "com.dc.governance.metadata.impls.runtime.";

	@Test
	void compileParserAndPackerLeaveJarsThatLoadParseAndPack() throws Exception {
		File dest = DesignRoot.out("compile");
		DesignRoot.run(() -> {
			String lib = ESBConfig.getConfig().getProperty("metadata.compile.classpath");
			String root = DesignRoot.DIR.getPath();
			InterfaceCompileHelper.compileParser("DC1", "D1", "1", DesignRoot.METADATA.getPath(), root, dest.getPath(), lib, true);
			InterfaceCompileHelper.compilePacker("D1", "DSYS1", "1", DesignRoot.METADATA.getPath(), root, dest.getPath(), lib, true);
		});
		// No jar subfolder may be left in dest; the jars are expected directly in dest, named
		// after the channel, service and system ids.
		assertFalse(new File(dest, "jar").exists());

		File parserJar = new File(dest, "Parser_Channel_DC1_Service_D1.jar");
		File packerJar = new File(dest, "Packer_Service_D1_System_DSYS1.jar");
		// One loader over both jars, so both generated classes in the runtime package can be
		// created by their full names.
		ClassLoader loader = DesignRoot.loader(parserJar, packerJar);

		IParser parser = (IParser) DesignRoot.create(loader, RUNTIME + "Parser_Channel_DC1_Service_D1");
		IServiceDataObject sdo = parser.parse(
				"<root><body><cust_no>C001</cust_no><amt>12.50</amt></body></root>".getBytes("UTF-8"), new MessageContext());
		// Message element names map to SDO paths with other names: cust_no becomes /dcustno and
		// amt becomes /damt.
		assertEquals("C001", sdo.get("/dcustno"));
		// String.valueOf must give 12.50, so the trailing zero of the message text has to survive
		// whatever type the value is held in.
		assertEquals("12.50", String.valueOf(sdo.get("/damt")));

		IPacker packer = (IPacker) DesignRoot.create(loader, RUNTIME + "Packer_Service_D1_System_DSYS1");
		SDO response = new SDO();
		response.set("/DRetCode", "000000");
		response.set("/DRetMsg", "ok");
		// Output is the XML declaration followed by one unbroken line, with /DRetCode written as
		// ret_code and /DRetMsg as ret_msg.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><body><ret_code>000000</ret_code><ret_msg>ok</ret_msg></body></root>",
				new String(packer.pack(response), "UTF-8"));
	}

	@Test
	void aCastRuleCastsAnSdoDownToTheChildWhoseConditionHoldsAndBackUp() throws Exception {
		File dest = DesignRoot.out("cast");
		DesignRoot.run(() -> InterfaceCompileHelper.compileServiceCastRegulation("D5",
				new File(DesignRoot.DIR, "cast/cast_D5.xml").getPath(), dest.getPath(),
				ESBConfig.getConfig().getProperty("metadata.compile.classpath")));
		assertFalse(new File(dest, "jar").exists());
		Object cast = DesignRoot.create(DesignRoot.loader(new File(dest, "SdoCast_D5.jar")), RUNTIME + "SdoCast_D5");

		SDO parent = new SDO();
		parent.set("/DVer", "1.0");
		parent.set("/DCustNo", "C001");
		parent.set("/DList[0]/DQty", "3");
		parent.set("/DList[1]/DQty", "4");
		MessageContext ctx = new MessageContext();
		IServiceDataObject child = ((ISDOdownwardCast) cast).downwardCast(parent, ctx);
		assertEquals("C001", child.get("/DCustId"));
		assertEquals("C001", child.get("/DCustNo"));
		// The list /DList is copied item by item to /DRows, so index 0 keeps DQty 3 as DCount and
		// index 1 keeps 4.
		assertEquals("3", child.get("/DRows[0]/DCount"));
		assertEquals("4", child.get("/DRows[1]/DCount"));
		// castStack lists the chosen child first and then the parent, D5A,D5, while serviceid
		// names the child.
		assertEquals("D5A,D5", ctx.getDelocalizedValue("castStack"));
		assertEquals("D5A", ctx.getDelocalizedValue("serviceid"));

		child.set("/DCode", "000000");
		IServiceDataObject back = ((ISDOupwardCast) cast).upwardCast(child, ctx);
		assertEquals("000000", back.get("/DRetCode"));
		// Going back up makes the parent D5 the serviceid again and stores the returned SDO as the
		// context's originalData.
		assertEquals("D5", ctx.getDelocalizedValue("serviceid"));
		assertSame(back, ctx.getLocalizedValue("originalData"));

		parent.set("/DVer", "2.1");
		MessageContext ctx2 = new MessageContext();
		// /DVer 2.1 picks child D5B instead, whose mapping gives no /DCustId.
		assertNull(((ISDOdownwardCast) cast).downwardCast(parent, ctx2).get("/DCustId"));
		assertEquals("D5B,D5", ctx2.getDelocalizedValue("castStack"));

		parent.set("/DVer", "3");
		// /DVer 3 picks no child, so downwardCast hands back the same parent object unchanged.
		assertSame(parent, ((ISDOdownwardCast) cast).downwardCast(parent, new MessageContext()));
	}
}
