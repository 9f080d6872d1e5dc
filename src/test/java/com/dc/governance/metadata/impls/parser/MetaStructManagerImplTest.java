/*
 * Tests that MetaStructManagerImpl reads a service structure into an IMetaNode tree, with node
 * attributes and a metadata entry on each field, and that each call builds new nodes whose
 * metadata changes do not reach a later call. An unknown metadataid and a missing structure file
 * both come out as LoadException, the first with RequiredMetaDataNotExistException as its cause.
 */
package com.dc.governance.metadata.impls.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.RequiredMetaDataNotExistException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

class MetaStructManagerImplTest {

	@Test
	void readsTheStructureIntoATreeWithItsOwnMetadataCopies() throws Exception {
		TestRoot.node("in");
		IMetaNode root = MetaStructManagerImpl.getInstance().getServiceMetaStruct("TREE");
		assertEquals("soap:Envelope", root.getMetaNodeName());
		assertEquals("http://schemas.xmlsoap.org/soap/envelope/", root.getAttributes().getProperty("xmlns:soap"));
		assertEquals("soap", root.getAttributes().getProperty("package_type"));
		// The envelope root carries attributes but no metadata.
		assertNull(root.getMetaData());

		// sdoroot is the first child of the root's first child.
		IMetaNode sdoroot = root.getChildren().get(0).getChildren().get(0);
		assertEquals("sdoroot", sdoroot.getMetaNodeName());
		IMetaNode custNo = sdoroot.getChildren().get(0);
		IMetaNode amount = sdoroot.getChildren().get(1);
		assertEquals("CustNo", custNo.getMetaNodeName());
		// The required attribute is kept as the string "false".
		assertEquals("false", custNo.getAttributes().getProperty("required"));
		assertEquals("CustNo", custNo.getMetaData().getMetaDataID());
		assertEquals("20", custNo.getMetaData().getAttribute("length"));
		assertEquals("2", amount.getMetaData().getAttribute("scale"));

		// Changing length to 99 here and loading again gives a different node still showing 16, so
		// each load gets its own metadata copy.
		amount.getMetaData().getAttributes().setProperty("length", "99");
		IMetaNode again = MetaStructManagerImpl.getInstance().getServiceMetaStruct("TREE");
		IMetaNode amountAgain = again.getChildren().get(0).getChildren().get(0).getChildren().get(1);
		assertNotSame(amount, amountAgain);
		assertEquals("16", amountAgain.getMetaData().getAttribute("length"));
	}

	@Test
	void anUnknownMetadataidFailsWithLoadException() {
		TestRoot.node("in");
		LoadException e = assertThrows(LoadException.class,
				() -> MetaStructManagerImpl.getInstance().getServiceMetaStruct("BADMETA"));
		// The unknown metadataid error arrives wrapped as the cause of the LoadException.
		assertInstanceOf(RequiredMetaDataNotExistException.class, e.getCause());
	}

	@Test
	void aMissingStructureFileFailsWithLoadException() {
		TestRoot.node("in");
		// Neither channel nor service has a structure file, which also ends in LoadException.
		assertThrows(LoadException.class,
				() -> MetaStructManagerImpl.getInstance().getChannelMetaStruct("NOCHANNEL", "NOSERVICE"));
	}
}
