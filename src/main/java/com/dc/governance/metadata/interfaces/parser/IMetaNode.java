/*
 * Tree node of a message structure: a name, an IMetaData link, string attributes in Properties,
 * and child nodes, built up through addAttr and addChild.
 */
package com.dc.governance.metadata.interfaces.parser;

import java.util.List;
import java.util.Properties;

public interface IMetaNode {
	public final static String NORMAL_NODE_NAME = "normal";
	public final static String ABNORMAL_NODE_NAME = "abnormal";

	public String getMetaNodeName();

	public IMetaData getMetaData();

	public List<IMetaNode> getChildren();

	public Properties getAttributes();

	public void addAttr(String attrName, String attrValue);

	public void addChild(IMetaNode child);
}
