/*
 * Contract for rewriting an SDO's data paths for the current service, either into metadata-ID
 * paths or into full node paths from the service definition.
 */
package com.dc.governance.metadata.sdo;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;

public interface ISDOAdapter {

	/**
	 * 将sdo中的数据路径转换为由元数据ID组成的路径。
	 */
	IServiceDataObject transferMidXPath(IBaseContext context, IServiceDataObject sourceSDO);

	/**
	 * 将sdo中的数据按元数据ID映射到服务定义中的完整节点路径。
	 */
	IServiceDataObject transferSDORootXpath(IBaseContext context, IServiceDataObject sourceSDO);

}
