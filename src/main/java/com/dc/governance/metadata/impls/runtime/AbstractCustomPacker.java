/*
 * Picks the metadata node a packer works from, based on a field value in the service data object,
 * and resolves SDO xpaths from metadata ids. initMetaStruct reads the "switchfield" and
 * "switchmode" attributes of the root node, fills switchs with value-to-node-name pairs, reads the
 * switch field from the SDO and passes the chosen node name to SwitchFieldHelper.findSwitchNode.
 * When that name is "abnormal", the error xpath map replaces the normal one. getXpathInSDOWithMid
 * then passes the current map and a metadata id to MetaStructHelper.findKeyWithValue.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractCustomPacker {
	private static MyLog log = MyLogHelper.getFactory().getLog(AbstractCustomPacker.class);
	/**
	 * Maps SDO xpath to metadata id; whichever map is current here is the one getXpathInSDOWithMid
	 * searches.
	 */
	private Map<String,String> sdoXpath_mid = new HashMap<String,String>();
	private Map<String,String> sdoErrorXpath_mid = new HashMap<String,String>();
	private String switchFieldAttr;
	/**
	 * initSwitchField adds entries without clearing, so pairs from an earlier struct stay unless a
	 * later pair has the same value.
	 */
	protected Map<String,String> switchs = new HashMap<String,String>();
	
	public void setSDOXpathMid(Map<String, String> sdoxpathmid) {
		this.sdoXpath_mid = sdoxpathmid;
	}

	public void setErrorSDOXpathMid(Map<String, String> errorsdoxpathmid) {
		this.sdoErrorXpath_mid = errorsdoxpathmid;
	}
	
	protected IMetaNode initMetaStruct(IServiceDataObject sdo, IMetaNode struct) throws IOException {
		initSwitchField(struct);
		IMetaNode root = struct;
		if(switchFieldAttr != null) {
			// String.valueOf turns a missing SDO value into the text "null", which is then looked
			// up like any other value and usually falls back to "other".
			String switchFieldValue = String.valueOf(sdo.get(switchFieldAttr));
			String nodeName = switchs.get(switchFieldValue);
			// "other" is the fallback for a value that switchmode does not list
			if(nodeName == null)
				nodeName = switchs.get("other");
			root = SwitchFieldHelper.findSwitchNode(nodeName, struct);
			
			// The swap is never undone, so every later lookup on this instance uses the error map.
			if("abnormal".equalsIgnoreCase(nodeName)){
				sdoXpath_mid = sdoErrorXpath_mid;
			}
				
		}
		
		return root;
	}
	
	private void initSwitchField(IMetaNode root) throws IOException{
		Properties attributes = root.getAttributes();
		switchFieldAttr = (String)attributes.get("switchfield");
		
		// switchmode is parsed only when switchfield is present and not blank.
		if(switchFieldAttr != null && switchFieldAttr.trim().length() > 0){
			
			// switchmode has the form "value:nodeName;value:nodeName"
			String switchFiledMode = attributes.getProperty("switchmode");
			String[] mode = switchFiledMode.split(";");
			for(int i = 0; i < mode.length; i++){
				String modeDesc = mode[i].trim();
				// Each pair needs a colon, or items[1] throws; "0:normal;1:abnormal" gives
				// {"0"->"normal", "1"->"abnormal"}.
				String[] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();
				switchs.put(value, switchNodeName);
			}
		}
	}
	
	protected String getXpathInSDOWithMid(String mid) {
		return MetaStructHelper.findKeyWithValue(this.sdoXpath_mid,mid);
	}
}
