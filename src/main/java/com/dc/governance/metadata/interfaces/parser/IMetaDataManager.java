/*
 * Loading can fail with ReaderException or LoadException; each lookup takes a metadata identifier
 * string and returns one IMetaData.
 */
package com.dc.governance.metadata.interfaces.parser;

import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.ReaderException;

/**
 * 描述：元数据管理器接口，负责加载元数据定义，并提供按元数据标识访问元数据对象的方法。
 */
public interface IMetaDataManager {
	public void loadMetaData() throws ReaderException, LoadException;

	public IMetaData getMetaData(String metaDataID);
}
