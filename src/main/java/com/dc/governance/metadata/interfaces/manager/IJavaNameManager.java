/*
 * Returns fully qualified Java class names for packers and parsers, keyed by service name, by
 * service and system, or by channel and service ID.
 */
package com.dc.governance.metadata.interfaces.manager;

/**
 * 程序包管理器
 *
 */
public interface IJavaNameManager {
    public static final String PACKAGE_PATH = "com.dc.governance.metadata.impls.runtime";
    
    public String getChannelParserFullName(String channelID, String serviceID);
    
    public String getSystemServicePackerFullName(String serviceName, String system);
    
    public String getPackerFullName(String serviceName);
    
    public String getParserFullName(String serviceName);

}
