package com.dc.esb.monitor.impls.client.sg;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the service-governance registry: maps a channel or system of a service to an
 * interface id. No mapping (null) means no remapping.
 */
public class SGInterfaceContainer {

	private static final SGInterfaceContainer instance = new SGInterfaceContainer();

	private final ConcurrentHashMap<SgInterfaceReflect, String> interfaces = new ConcurrentHashMap<SgInterfaceReflect, String>();

	public static SGInterfaceContainer getInstance() {
		return instance;
	}

	public String getInterfaceID(SgInterfaceReflect key) {
		return interfaces.get(key);
	}
}
