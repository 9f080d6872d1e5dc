/*
 * Tests fixed-width text formats whose structure root names a custom impl_class, on channel LC5
 * and systems LSYS5, LSYS29B and NSYS17. Parsing reads a leading two-digit switch field that picks
 * the branch. Packing writes each field at its width, with every array preceded by its row count.
 * All but the last test run on an in node; the last sets the node to out and packs through
 * ContainerLauncher.
 */
package com.dc.governance.metadata.impls.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.ContainerLauncher;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.interfaces.runtime.IPacker;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * Custom plug-ins (structure root impl_class): the module's fixed-width text with a counted array,
 * parsed in switch mode (the leading field picks the branch) and packed.
 */
class CustomFormatTest {

	@Test
	void parsesTheBranchThatTheSwitchFieldNames() throws Exception {
		TestRoot.node("in");
		IParser parser = ParserManagerImpl.getInstance().getChannelParser("LC5", "L1");

		// Trace: 02 picks the list branch, A001 is the account, "2 " is the count, and Ann and Bob
		// are two rows of three characters.
		IServiceDataObject list = parser.parse("02A0012 AnnBob".getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals("A001", list.get("/lacct"));
		assertEquals("Ann", list.get("/lrows[0]/lname"));
		assertEquals("Bob", list.get("/lrows[1]/lname"));

		IServiceDataObject single = parser.parse("01A002".getBytes(StandardCharsets.UTF_8), new MessageContext());
		assertEquals("A002", single.get("/lacct"));
		// Branch 01 holds only the account, so no rows exist.
		assertNull(single.get("/lrows"));

		// Branch 03 holds a six-character return code. The case of the path does not matter to the
		// SDO.
		assertEquals("000009", parser.parse("03000009".getBytes(StandardCharsets.UTF_8), new MessageContext()).get("/RetCode"));
	}

	@Test
	void packsFixedWidthFieldsAndTheCountedArray() throws Exception {
		TestRoot.node("in");
		// The uppercase paths below match the lowercase ones the parser writes, since SDO paths
		// ignore case.
		IPacker packer = PackerManagerImpl.getInstance().getServiceSystemPacker("L1", "LSYS5");
		SDO sdo = new SDO();
		sdo.set("/LAcct", "A001");
		sdo.set("/LRows[0]/LName", "Ann");
		sdo.set("/LRows[1]/LName", "Bob");
		byte[] text = packer.pack(sdo);
		// the count of the array goes out as a 2-wide field before its rows
		assertEquals("A001__2 Ann Bob ", new String(text, StandardCharsets.UTF_8));
	}

	@Test
	void packsTheInnerArrayOfEachRow() throws Exception {
		TestRoot.node("in");
		IPacker packer = PackerManagerImpl.getInstance().getServiceSystemPacker("L1", "LSYS29B");
		SDO sdo = new SDO();
		sdo.set("/LAcct", "A001");
		sdo.set("/LRows[0]/LName", "Ann");
		sdo.set("/LRows[0]/LItems[0]/LQty", "1");
		sdo.set("/LRows[1]/LName", "Bob");
		sdo.set("/LRows[1]/LItems[0]/LQty", "2");
		sdo.set("/LRows[1]/LItems[1]/LQty", "3");
		// Trace: A001, then the row count "2 ". Next comes Ann with inner count "1 " and 1, then
		// Bob with "2 ", 2 and 3.
		assertEquals("A0012 Ann1 1Bob2 23", new String(packer.pack(sdo), StandardCharsets.UTF_8));
	}

	/** An out node packs the request for the system, also where the service's response differs. */
	@Test
	void packsTheRequestOnAnOutNode() throws Exception {
		TestRoot.node("out");
		byte[] serviceXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sdoroot><NAcct>A017</NAcct></sdoroot>"
				.getBytes(StandardCharsets.UTF_8);
		assertEquals("A017__", new String(ContainerLauncher.pack("NS1", "NSYS17", serviceXml, new MessageContext()),
				StandardCharsets.UTF_8));
	}
}
