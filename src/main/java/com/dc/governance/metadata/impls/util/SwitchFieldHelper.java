/*
 * Reads the switch settings of a metadata node: the attribute naming the switch field, and a mode
 * table that maps each switch value to a descendant node found by name.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchFieldHelper {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SwitchFieldHelper.class);

	public static String getSwitchFieldName(IMetaNode metaNode) {
		return metaNode.getAttributes().getProperty("switchfield");
	}

	/**
	 * Parses switchmode as value:nodeName pairs separated by ';' and trims each part, so "A:reqA;
	 * B:reqB" maps A and B to the descendants named reqA and reqB. A repeated value replaces the
	 * earlier entry, an unmatched name maps to null, and a pair without ':' throws.
	 */
	public static Map<String, IMetaNode> getModes(IMetaNode metaNode) {
		Map<String, IMetaNode> modes = new HashMap<String, IMetaNode>();
		String expression = metaNode.getAttributes().getProperty(
				"switchmode");
		String[] mode = expression.split(";");
		for (int i = 0; i < mode.length; i++) {
			String modeDesc = mode[i].trim();
			String[] items = modeDesc.split(":");
			String value = items[0].trim();
			String switchNodeName = items[1].trim();
			modes.put(value, findSwitchNode(switchNodeName, metaNode));
		}
		return modes;
	}

	/**
	 * Depth-first pre-order search below root, without checking root itself; the first descendant
	 * whose name equals switchNodeName is returned, or null if none matches.
	 */
	public static IMetaNode findSwitchNode(String switchNodeName,
			IMetaNode root) {
		List<IMetaNode> children = root.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			String nodeName = child.getMetaNodeName();
			if (switchNodeName.equals(nodeName))
				return child;
			IMetaNode result = findSwitchNode(switchNodeName, child);
			if (result != null)
				return result;
		}
		return null;
	}

}
