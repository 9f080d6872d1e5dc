/*
 * init takes input and output metadata nodes plus a path and may throw IOException; generator
 * returns a boolean result or throws GenerationException for a failed run.
 */
package com.dc.governance.metadata.interfaces.generator;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

/**
 * 从元数据生成java 代码 并且编译成字节码
 * 
 */
public interface IGenerator {
	public boolean generator() throws GenerationException;

	public void init(IMetaNode input, IMetaNode output, String path) throws IOException;

}
