package com.dc.governance.metadata.interfaces.config;

import com.dc.governance.metadata.interfaces.exception.LoadConfigException;
import com.dc.governance.metadata.interfaces.store.IDataStore;

/**
 * 管理平台 读取配置文件
 * 
 */
public interface IConfig {
	/**
	 * 配置项key 数据存储类型
	 */
	public final static String DATA_STORE_TYPE = "data.store.type";

	/**
	 * Name of the properties file holding the keys above; reload() with no argument is declared as
	 * the plain way to load it.
	 */
	public final static String CONFIG_FILE_NAME = "conf.properties";

	/**
	 * Property key, not a class name; the class is read from the configuration under this key.
	 */
	public final static String WSDL_STORE_IMPL = "wsdl.store.impl";

	/**
	 * 
	 * @param key
	 *            配置项的key
	 * @return 配置项 key 的 value
	 */
	public String getProperty(String key);

	/**
	 * 加载或者重新加载配置配置文件
	 * 
	 * @throws LoadConfigException
	 */
	public void reload() throws LoadConfigException;

	/**
	 * 从指定的文件加载配置信息
	 * 
	 * @param configFile
	 * @throws LoadConfigException
	 */
	public void reload(String configFile) throws LoadConfigException;

	/**
	 * 获取 DateStore
	 * 
	 * @see IDataStore
	 */
	public IDataStore getDataStore();
}
