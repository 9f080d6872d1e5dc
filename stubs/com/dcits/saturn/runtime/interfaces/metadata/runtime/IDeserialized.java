package com.dcits.saturn.runtime.interfaces.metadata.runtime;

/**
 * Stand-in for the participation runtime's bean deserializer: SeqSDOBean2JsonGenerator in bean
 * mode generates &lt;svc&gt;Deserialized, which reads a JSON request into a new service bean.
 */
public interface IDeserialized {

	public IServiceBean deserialized(byte[] json) throws Exception;
}
