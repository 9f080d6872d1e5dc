/*
 * Hands out IPacker instances either per service or per service and system. Each lookup declares
 * generation, compile and load failures, so a caller must handle all three checked exceptions on
 * every call.
 */
package com.dc.governance.metadata.interfaces.manager;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.runtime.IPacker;

/**
 * 管理 IPacker 所对应的 java 代码 字节码编译 加载
 * 
 *
 */
public interface IPackerManager {
    /**
     * 根据服务名，获取到对应的组包类
     * @param serviceName
     */
	public IPacker getServicePacker(String serviceName) throws JavaCompilerException, LoadException,
			GenerationException;
	
	/**
	 * System-specific variant, where the system name is an extra key alongside the service name.
	 */
	public IPacker getServiceSystemPacker(String serviceName, String system) throws JavaCompilerException, LoadException,
	GenerationException;
}
