package com.dc.governance.metadata.interfaces;

import com.dc.governance.metadata.interfaces.exception.ExportMetaDataException;

/**
 * 基础管理对象 指标，字典，数据表等 export 为可存储的数据
 * 
 */
public interface IMetaDataExport {
	/**
	 * 
	 * @param metaName
	 *            数据表明 例如 MGR_SYS
	 */
	public byte[] _export(String metaName) throws ExportMetaDataException;
}
