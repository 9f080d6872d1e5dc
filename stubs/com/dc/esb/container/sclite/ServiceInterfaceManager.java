package com.dc.esb.container.sclite;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the bus container's rule table: loaded service interfaces (parsers, packers) by
 * class name.
 */
public class ServiceInterfaceManager {

	private static final ServiceInterfaceManager instance = new ServiceInterfaceManager();

	private final ConcurrentHashMap<String, Object> rules = new ConcurrentHashMap<String, Object>();

	public static ServiceInterfaceManager getInstance() {
		return instance;
	}

	public Object getRule(String className) {
		return rules.get(className);
	}

	public void putRule(String className, Object rule) {
		rules.put(className, rule);
	}

	public Object removeRule(String className) {
		return rules.remove(className);
	}
}
