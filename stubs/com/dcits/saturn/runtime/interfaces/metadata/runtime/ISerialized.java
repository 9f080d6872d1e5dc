package com.dcits.saturn.runtime.interfaces.metadata.runtime;

/**
 * Stand-in for the participation runtime's bean serializer: SeqJson2SDOBeanGenerator in bean
 * mode generates &lt;svc&gt;Serialized, which writes the response bean of a service bean as JSON.
 */
public interface ISerialized {

	public byte[] serialized(IServiceBean source) throws Exception;
}
