/*
 * Creates a new adapter on each call, of the class named by esb.sdoTransfer.impl, or a
 * DefaultSDOAdapter when that setting is blank or instantiation throws.
 */
package com.dc.governance.metadata.sdo;

import com.dcfs.impls.esb.ESBConfig;

public class SDOTransferFactory {

	public static ISDOAdapter getAdapter() {
		String impl = ESBConfig.getConfig().getProperty("esb.sdoTransfer.impl");
		if (impl != null && impl.trim().length() > 0) {
			try {
				return (ISDOAdapter) Class.forName(impl).newInstance();
			} catch (Exception e) {
				return new DefaultSDOAdapter();
			}
		}
		return new DefaultSDOAdapter();
	}

}
