package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.launcher.MessageContext;
import com.dc.governance.metadata.TestRoot;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.manager.PackerManagerImpl;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;

/**
 * Runs one message through a channel parser or a system packer on an in-node, as the bus does.
 */
final class FormatRuns {

	private FormatRuns() {
	}

	static IServiceDataObject parse(String channel, String service, byte[] message) throws Exception {
		// The in-node is set on every run because other tests select the out-node and leave it
		// set.
		TestRoot.node("in");
		return ParserManagerImpl.getInstance().getChannelParser(channel, service).parse(message, new MessageContext());
	}

	/**
	 * Packs an SDO filled from xpath, value pairs.
	 */
	static byte[] pack(String service, String system, Object... xpathsAndValues) throws Exception {
		TestRoot.node("in");
		SDO sdo = new SDO();
		// Arguments come in xpath, value pairs. An odd count fails on the last xpath, and an xpath
		// that is not a String fails the cast.
		for (int i = 0; i < xpathsAndValues.length; i += 2)
			sdo.set((String) xpathsAndValues[i], xpathsAndValues[i + 1]);
		return PackerManagerImpl.getInstance().getServiceSystemPacker(service, system).pack(sdo);
	}
}
