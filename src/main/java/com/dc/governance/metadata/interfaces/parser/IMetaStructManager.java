package com.dc.governance.metadata.interfaces.parser;

import com.dc.governance.metadata.interfaces.exception.LoadException;

/**
 * 描述：数据管道相关视图元数据管理器
 */
public interface IMetaStructManager {
	/**
	 * 方法描述：根据服务名获取该服务对应的元素对象
	 */
	public IMetaNode getServiceMetaStruct(String serviceName)
			throws LoadException;

	/**
	 * 方法描述：根据服务名和服务请求系统获取对应的元素对象
	 */
	public IMetaNode getServiceSystemMetaStruct(String serviceID,
			String systemID) throws LoadException;

	/**
	 * 方法描述：根据通道方向和服务请求系统，获取当前通道的数据包内容结构
	 * 
	 * @param channelID
	 *            ：当前通道的方向
	 * @param serviceID
	 *            ：服务请求系统
	 * @throws LoadException
	 */
	public IMetaNode getChannelMetaStruct(String channelID,
			String serviceID) throws LoadException;
}
