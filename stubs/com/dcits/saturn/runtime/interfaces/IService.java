package com.dcits.saturn.runtime.interfaces;

import com.dcits.saturn.runtime.interfaces.metadata.runtime.IServiceBean;

/**
 * Stand-in for the participation runtime's service contract: the generated participation
 * services (ParticipationGenerator) implement it, and the runtime invokes them with the service
 * bean of one call.
 */
public interface IService {

	public IServiceBean invoke(IServiceBean bean) throws Exception;

	public boolean isStarted();

	public void start();

	public void stop();
}
