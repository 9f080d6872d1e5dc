/*
 * Checks the default SDO adapter in both directions, with T1 set as proxy_current_service in the
 * context. transferMidXPath turns paths under /sdoroot that use node names into metadata-id paths.
 * For example, /sdoroot/Items[i]/ItemName becomes /TItems[i]/TItemName and /sdoroot/CustNo becomes
 * /CustNo. A list with no mapping, Other, keeps its old path. transferSDORootXpath maps the id
 * paths back under /sdoroot.
 */
package com.dc.governance.metadata.sdo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;

class DefaultSDOAdapterTest {

	@Test
	void transfersNodeNamePathsToMetadataIdPathsAndBackWithAnArray() {
		TestRoot.node("in");
		MessageContext context = new MessageContext();
		context.setDelocalizedValue("proxy_current_service", "T1", PropertyType.RGLOBALVAR);
		SDO byNames = new SDO();
		byNames.set("/sdoroot/CustNo", "C001");
		for (String name : new String[] { "pen", "ink" }) {
			SDO item = new SDO();
			item.set("/ItemName", name);
			byNames.add("/sdoroot/Items", item);
		}
		SDO unmapped = new SDO();
		unmapped.set("/x", "y");
		byNames.add("/sdoroot/Other", unmapped);

		ISDOAdapter adapter = SDOTransferFactory.getAdapter();
		IServiceDataObject byIds = adapter.transferMidXPath(context, byNames);
		assertEquals("C001", byIds.get("/CustNo"));
		assertEquals("pen", byIds.get("/TItems[0]/TItemName"));
		assertEquals("ink", byIds.get("/TItems[1]/TItemName"));
		assertEquals("y", byIds.get("/sdoroot/Other[0]/x"));
		// A path that was never set reads as null.
		assertNull(byIds.get("/null"));

		SDO back = new SDO();
		back.set("/CustNo", "C001");
		back.set("/TItems[0]/TItemName", "pen");
		back.set("/TItems[1]/TItemName", "ink");
		// Only id paths are set here, and each one must come back under its /sdoroot name path,
		// list indexes kept.
		IServiceDataObject again = adapter.transferSDORootXpath(context, back);
		assertEquals("C001", again.get("/sdoroot/CustNo"));
		assertEquals("pen", again.get("/sdoroot/Items[0]/ItemName"));
		assertEquals("ink", again.get("/sdoroot/Items[1]/ItemName"));
	}
}
