package com.dc.esb.container.core.data;

import java.util.List;

/**
 * Stand-in for the bus container's service data object interface. The module's
 * com.dc.governance.metadata.impls.SDO holds the logic.
 */
public interface IServiceDataObject extends Cloneable {

	public Object get(String xpath);

	public List<IServiceDataObject> getList(String xpath);

	public void set(String xpath, Object obj);

	public void add(String xpath, IServiceDataObject data);

	public IServiceDataObject clone() throws CloneNotSupportedException;
}
