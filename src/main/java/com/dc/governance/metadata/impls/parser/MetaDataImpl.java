package com.dc.governance.metadata.impls.parser;

import com.dc.governance.metadata.interfaces.parser.IMetaData;

import java.util.Properties;

/**
 * One metadata entry of metadata.xml: its id and all its attributes, the id included.
 */
public class MetaDataImpl implements IMetaData {

	private String id;

	private Properties attributes;

	public MetaDataImpl(String id, Properties attributes) {
		this.id = id;
		// The Properties are held, not copied: a change made through getAttributes shows to every
		// holder of this entry.
		this.attributes = attributes;
	}

	@Override
	public String getMetaDataID() {
		return id;
	}

	@Override
	public String getAttribute(String key) {
		return attributes.getProperty(key);
	}

	@Override
	public Properties getAttributes() {
		return attributes;
	}

	/**
	 * A copy with its own attributes, so a node may change them without touching the loaded entry.
	 */
	public MetaDataImpl copy() {
		Properties copy = new Properties();
		// The values are strings, so this shallow copy is independent of the loaded entry.
		copy.putAll(attributes);
		return new MetaDataImpl(id, copy);
	}
}
