package com.dc.esb.container.core.sclite;

import com.dc.esb.container.core.data.IServiceDataObject;

/**
 * Stand-in for the bus container's service life cycle.
 */
public interface IBaseService {

	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context) throws InvokeException;

	public boolean isStarted();

	public void start() throws ServiceMaintainException;

	public void stop() throws ServiceMaintainException;
}
