/*
 * Extends IPacker with an overload that also receives an IBaseContext, so implementers provide
 * both pack methods.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.PackerException;

/**
 * 数据打包类。
 */
public interface IPackerExtends extends IPacker {
	
	public byte[] pack(IServiceDataObject serviceDataObject,IBaseContext ctx) throws PackerException;
}
