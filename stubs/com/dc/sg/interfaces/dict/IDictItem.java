package com.dc.sg.interfaces.dict;

/**
 * Stand-in for a dictionary item of the service-governance side.
 */
public interface IDictItem {

	public String getDictId();

	public String getItemId();
}
