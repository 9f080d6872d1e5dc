/*
 * Custom packer contract: turns a service data object into bytes, guided by a meta node, and may
 * throw IOException.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

/**
 * <p>
 * Title:ICustomPacker
 * </p>
 * <p>
 * Description: 自定义打包器
 * </p>
 * 
 */
public interface ICustomPacker {
	
	public byte [] pack(IServiceDataObject sdo, IMetaNode attrNode ) throws IOException;
	
}
