package com.dc.governance.metadata.interfaces.runtime;

import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.Map;

/**
 * <p>
 * Title:ICustomParser
 * </p>
 * <p>
 * Description: 自定义解析器
 * </p>
 * 
 */
public interface ICustomParser {
	
	/**
	 * Turns raw bytes into field values keyed by name, following the node description.
	 */
	public Map<String,Object> parse(byte [] batch, IMetaNode attrNode) throws IOException;

}
