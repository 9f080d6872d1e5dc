/*
 * Read access to one metadata definition: its identifier and its string attributes.
 */
package com.dc.governance.metadata.interfaces.parser;

import java.util.Properties;

public interface IMetaData {
	public String getMetaDataID();
	
	public String getAttribute(String key);
	
	public Properties getAttributes();
	
}
