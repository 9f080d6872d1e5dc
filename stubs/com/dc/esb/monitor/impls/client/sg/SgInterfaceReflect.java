/*
 * Immutable three-string key compared by value, with null parts allowed, so it can index hash
 * maps.
 */
package com.dc.esb.monitor.impls.client.sg;

import java.util.Objects;

/**
 * Stand-in for the service-governance key of an interface: service, channel or system, and
 * interface type ("0" in, "1" out).
 */
public class SgInterfaceReflect {

	private final String serviceId;

	private final String channelOrSystemId;

	private final String interfaceType;

	public SgInterfaceReflect(String serviceId, String channelOrSystemId, String interfaceType) {
		this.serviceId = serviceId;
		this.channelOrSystemId = channelOrSystemId;
		this.interfaceType = interfaceType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SgInterfaceReflect))
			return false;
		SgInterfaceReflect other = (SgInterfaceReflect) o;
		return Objects.equals(serviceId, other.serviceId) && Objects.equals(channelOrSystemId, other.channelOrSystemId)
				&& Objects.equals(interfaceType, other.interfaceType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceId, channelOrSystemId, interfaceType);
	}
}
