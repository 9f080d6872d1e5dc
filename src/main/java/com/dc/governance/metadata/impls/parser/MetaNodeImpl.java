/*
 * Node of the structure tree that MetaStructManagerImpl builds through addAttr, setMetaData and
 * addChild, one node per element.
 */
package com.dc.governance.metadata.impls.parser;

import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A node of a message structure tree. Children and attributes are the live collections, so
 * generators may change them in place.
 */
public class MetaNodeImpl implements IMetaNode {

	private String name;

	/**
	 * Null when the element carried no metadataid.
	 */
	private IMetaData metaData;

	/**
	 * Children keep the order in which they were added, which is document order when
	 * MetaStructManagerImpl builds the tree.
	 */
	private List<IMetaNode> children = new ArrayList<IMetaNode>();

	private Properties attributes = new Properties();

	public MetaNodeImpl(String name) {
		this.name = name;
	}

	@Override
	public String getMetaNodeName() {
		return name;
	}

	@Override
	public IMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(IMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public List<IMetaNode> getChildren() {
		return children;
	}

	@Override
	public Properties getAttributes() {
		return attributes;
	}

	@Override
	public void addAttr(String attrName, String attrValue) {
		// A second value under the same name replaces the first.
		attributes.setProperty(attrName, attrValue);
	}

	@Override
	public void addChild(IMetaNode child) {
		children.add(child);
	}
}
