/*
 * Packs one SDO through two channel and system pairs. The SDO holds a table inside a struct, and
 * each row holds a nested table. The packer leaves a Map and List tree in the context, and the
 * same context is then parsed back into an SDO. The parser gets an empty byte array and reads the
 * tree from the context, so pack must run before parse on that context. A second test hands the
 * parser a tree that lacks the struct.
 */
package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.runtime.IPackerExtends;

/**
 * ldap and jco: the packer puts a tree of Map and List (a table nested in a row of a table that
 * sits in a struct) into the context as originalData, and the parser reads it back into an SDO.
 */
class MapTreeFormatsTest {

	@ParameterizedTest
	@CsvSource({ "LC1,LSYS1", "LC2,LSYS2" })
	void packsTheSdoIntoNestedMapsAndParsesThemBack(String channel, String system) throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		sdo.set("/LAcct", "A001");
		sdo.set("/LRows[0]/LName", "Ann");
		sdo.set("/LRows[0]/LAmt", "1.50");
		sdo.set("/LRows[0]/LItems[0]/LQty", "3");
		sdo.set("/LRows[0]/LItems[1]/LQty", "4");
		sdo.set("/LRows[1]/LName", "Bob");
		sdo.set("/LRows[1]/LAmt", "2.00");
		sdo.set("/LRows[1]/LItems[0]/LQty", "5");
		MessageContext context = new MessageContext();

		// The cast gives the two-argument pack that writes into the context; the test expects its
		// returned bytes to be null.
		IPackerExtends packer = (IPackerExtends) PackerManagerImpl.getInstance().getServiceSystemPacker("L1", system);
		assertNull(packer.pack(sdo, context));
		// Keys come out upper-case and the rows sit in a HEAD map. Map and List equality compare
		// content, so the packer's map classes only need matching entries and list order.
		Map<String, Object> tree = Map.of("ACCT", "A001", "HEAD", Map.of("ROWS", List.of(
				Map.of("NAME", "Ann", "AMT", "1.50", "ITEMS", List.of(Map.of("QTY", "3"), Map.of("QTY", "4"))),
				Map.of("NAME", "Bob", "AMT", "2.00", "ITEMS", List.of(Map.of("QTY", "5"))))));
		assertEquals(tree, context.getLocalizedValue("originalData"));

		// This is the context the packer filled; the parsed paths are lower-case.
		IServiceDataObject parsed = ParserManagerImpl.getInstance().getChannelParser(channel, "L1").parse(new byte[0], context);
		assertEquals("A001", parsed.get("/lacct"));
		assertEquals("Ann", parsed.get("/lrows[0]/lname"));
		assertEquals("4", parsed.get("/lrows[0]/litems[1]/lqty"));
		assertEquals("2.00", parsed.get("/lrows[1]/lamt"));
		assertEquals("5", parsed.get("/lrows[1]/litems[0]/lqty"));
		// Bob's row had one item, so a size of one shows the first row's two items do not carry
		// over.
		assertEquals(1, parsed.getList("/lrows[1]/litems").size());
	}

	/** A tree without the struct: its fields stay unset, the rest is read. */
	@Test
	void parsesATreeThatLacksTheStruct() throws Exception {
		TestRoot.node("in");
		MessageContext context = new MessageContext();
		context.setLocalizedValue("originalData", Map.of("ACCT", "A001"));
		IServiceDataObject parsed = ParserManagerImpl.getInstance().getChannelParser("LC1", "L1").parse(new byte[0], context);
		assertEquals("A001", parsed.get("/lacct"));
		// With no HEAD key the struct's list stays null rather than empty.
		assertNull(parsed.get("/lrows"));
	}
}
