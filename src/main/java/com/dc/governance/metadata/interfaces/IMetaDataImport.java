package com.dc.governance.metadata.interfaces;

import com.dc.governance.metadata.interfaces.exception.ImportMetaDataException;

import java.io.InputStream;

/**
 * 基础管理对象 指标，数据表等 inport 从存储的数据中导入配置到系统内
 * 
 */
public interface IMetaDataImport {
	/**
	 * 
	 * @param is
	 *            metadata 数据流
	 * 
	 **/
	public void _import(InputStream is) throws ImportMetaDataException;

}
