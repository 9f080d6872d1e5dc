package com.dc.governance.metadata.interfaces.manager;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.runtime.IParser;

/**
 * 管理 IParser 所对应的 java 代码 字节码编译 加载
 * 
 */
public interface IParserManager {
    /**
     * 根据服务名，获取对应的解析类
     * @param serviceName
     */
	public IParser getServiceParser(String serviceName) throws JavaCompilerException, LoadException,
			GenerationException;

	/**
     * 根据交易名，获取具体某个系统的解析类
     * @param channelID
     * @param serviceID
     */
	public IParser getChannelParser(String channelID,String serviceID) throws JavaCompilerException, LoadException,
	GenerationException;
}
