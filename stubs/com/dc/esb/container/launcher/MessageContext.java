package com.dc.esb.container.launcher;

import java.util.concurrent.ConcurrentHashMap;

import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;

/**
 * Stand-in for the bus container's per-message context, over two maps: localized values of this
 * hop and delocalized values that travel along the service chain.
 */
public class MessageContext implements ITransferableContext {

	private final ConcurrentHashMap<String, Object> localized = new ConcurrentHashMap<String, Object>();

	private final ConcurrentHashMap<String, Object> delocalized = new ConcurrentHashMap<String, Object>();

	public Object getLocalizedValue(String key) {
		return localized.get(key);
	}

	public void setLocalizedValue(String key, Object value) {
		put(localized, key, value);
	}

	public String getDelocalizedValue(String key) {
		Object value = delocalized.get(key);
		return value == null ? null : value.toString();
	}

	public Object removeDelocalizedValue(String key) {
		return delocalized.remove(key);
	}

	public void setDelocalizedValue(String key, Object value, PropertyType type) {
		put(delocalized, key, value);
	}

	private static void put(ConcurrentHashMap<String, Object> map, String key, Object value) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}
}
