/*
 * Packer contract whose output is an Object rather than bytes; failures surface as
 * PackerException.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.PackerException;

/**
 * 数据打包类。return:Object
 */
public interface IObjectPacker extends IPackerAncestor{

	 public Object pack(IServiceDataObject serviceDataObject) throws PackerException;
}
