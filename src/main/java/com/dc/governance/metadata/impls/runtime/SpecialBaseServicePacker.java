/*
 * Gives the AbstractPacker base the IBaseService lifecycle with inert bodies. invoke returns null
 * for any content and context, isStarted always reports false, and start and stop do nothing, so a
 * caller gets neither output nor a started state.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;

public class SpecialBaseServicePacker extends AbstractPacker implements IBaseService{

	@Override
	public IServiceDataObject invoke(IServiceDataObject content, IBaseContext context)
			throws InvokeException {
		return null;
	}

	@Override
	public boolean isStarted() {
		return false;
	}

	@Override
	public void start() throws ServiceMaintainException {
		
	}

	@Override
	public void stop() throws ServiceMaintainException {
		
	}

}
