package com.dc.esb.container.data;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.SDO;

/**
 * Stand-in for the bus container's data object factory: every call gives a new, empty module SDO.
 */
public class DataFactory {

	public static IServiceDataObject newServiceDataObject() {
		return new SDO();
	}
}
