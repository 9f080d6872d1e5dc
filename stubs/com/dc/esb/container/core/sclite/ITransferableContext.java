package com.dc.esb.container.core.sclite;

import com.dc.esb.container.core.sclite.trans.PropertyType;

/**
 * Stand-in for the bus container's context that can store delocalized values (used by generated
 * code only).
 */
public interface ITransferableContext extends IBaseContext {

	public void setDelocalizedValue(String key, Object value, PropertyType type);
}
