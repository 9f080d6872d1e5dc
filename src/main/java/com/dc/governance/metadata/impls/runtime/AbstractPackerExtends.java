/*
 * Base for IPackerExtends implementations in which the one-argument pack passes null as the second
 * argument to the two-argument form, left to subclasses.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.runtime.IPackerExtends;

public abstract class AbstractPackerExtends implements IPackerExtends {

	@Override
	public byte[] pack(IServiceDataObject data) throws PackerException {
		return pack(data, null);
	}
	

}
