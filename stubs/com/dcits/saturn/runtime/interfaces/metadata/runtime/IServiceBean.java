package com.dcits.saturn.runtime.interfaces.metadata.runtime;

import java.io.Serializable;

/**
 * Stand-in for the participation runtime's service bean: the wrapper of one call's request and
 * response beans that ServiceBeanCompileHelper generates as &lt;impl&gt;Bean. The runtime hands it
 * to IService.invoke and to the (de)serializers, which cast it to the generated class.
 */
public interface IServiceBean extends Serializable {
}
