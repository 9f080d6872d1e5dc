package com.dc.esb.container.core.sclite;

/**
 * Stand-in for the bus container's per-message context: localized values belong to this hop,
 * delocalized values travel along the service chain.
 */
public interface IBaseContext {

	public Object getLocalizedValue(String key);

	public void setLocalizedValue(String key, Object value);

	public String getDelocalizedValue(String key);

	public Object removeDelocalizedValue(String key);
}
