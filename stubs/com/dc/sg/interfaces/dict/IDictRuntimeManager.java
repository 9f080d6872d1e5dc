package com.dc.sg.interfaces.dict;

/**
 * Stand-in for the service-governance dictionary mapper.
 */
public interface IDictRuntimeManager {

	public String map(String srcDictId, String value, String destDictId);
}
