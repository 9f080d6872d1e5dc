/*
 * Declares how data store mode settings are loaded and queried: reload reads them from a default
 * source or from a given stream, with XML parser and SAX failures in its signature, and
 * geMetadataMode returns the IDataStoreMode found under a name.
 */
package com.dc.governance.metadata.interfaces.config;

import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface IDataStoreModeConfig {

	public  final static String PACKAGE_MODE="package_mode";//应用包管理模式
	public  final static String FIELD_MODE="field_mode";//字段模式
	public  final static String METADATA_MODE="metadata_mode";//参数编排模式
	
	/**
	 * 加载或者重新加载配置配置文件
	 * 
	 * @throws IOException
	 */
	public void reload() throws FileNotFoundException, ParserConfigurationException, SAXException, IOException;

	/**
	 * 从指定的输入流加载配置信息
	 * 
	 * @param input
	 * @throws IOException
	 */
	public void reload(InputStream input) throws ParserConfigurationException, SAXException, IOException;
	/**
	 * 获取 DataStoreMode
	 * 
	 * @see IDataStoreMode
	 */
	public IDataStoreMode geMetadataMode(String name);
}
