/*
 * Attribute keys for metadata definitions; IMetaNodeAttr takes TYPE, SCALE and LENGTH from here,
 * so node and metadata attributes share those keys.
 */
package com.dc.governance.metadata.interfaces.parser;

public interface IMetaDataAttr {
	/**
	 * MetaData对象属性id标识字符串
	 */
	public static final String ID = "id";
	/**
	 * MetaData对象属性type标识字符串
	 */
	public static final String TYPE = "type";
	/**
	 * MetaData对象属性length标识字符串
	 */
	public static final String LENGTH = "length";
	/**
	 * MetaData对象属性precision标识字符串
	 */
	public static final String PRECISION = "precision";
	/**
	 * MetaData对象属性groupname标识字符串
	 */
	public static final String GROUPNAME="groupname"; 
	/**
	 * MetaData对象属性scale标识字符串
	 */
	public static final String SCALE = "scale";
}
