package com.dc.esb.container.core.data;

import java.util.Properties;

/**
 * Extends the data object with a setter that also carries attribute properties.
 */
public interface ISDOWithAttr extends IServiceDataObject {

	/**
	 * 设置服务数据对象指定的xpath中的内容及属性
	 * 
	 * @param xpath
	 *            xPath
	 * @param obj
	 *            实体
	 * @param attrProps
	 *            属性
	 */
	public abstract void set(String xpath, Object obj, Properties attrProps);
}
