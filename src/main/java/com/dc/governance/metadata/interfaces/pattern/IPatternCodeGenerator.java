/*
 * Builds a string from a meta node and its column nodes.
 */
package com.dc.governance.metadata.interfaces.pattern;

import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.util.List;

public interface IPatternCodeGenerator {
	String generator(IMetaNode metaNode, List<IMetaNode> columns);
}
