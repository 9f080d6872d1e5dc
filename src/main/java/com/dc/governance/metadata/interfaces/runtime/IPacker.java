/*
 * Packer contract producing bytes from a service data object; failures surface as PackerException.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.PackerException;

/**
 * 数据打包类。return:byte[]
 */
public interface IPacker extends IPackerAncestor {

	 public byte[] pack(IServiceDataObject serviceDataObject) throws PackerException;
}
