/*
 * Static helpers over IMetaNode trees. Recursive pre-order walks build maps from slash-joined
 * paths to node or metadata attributes, or to metadataid values. Other helpers decide whether a
 * node is an array from its "type" attribute, convert between a node and its name path in both
 * directions, and insert indices into a path before each "/sdo/" segment.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MetaStructHelper {

	/**
	 * 找出所有的节点和属性信息
	 * 
	 * @param fixStruct
	 *            固定结构
	 */
	public static void findallMetadataBString(IMetaNode fixStruct,
			String xpath, Map<BString,Properties> xpath_midAttr,
			Map<BString,Properties> xpath_nodeAttr) {
		// The path grows by one "/name" segment per level. Siblings with equal names produce the
		// same key, and the later one overwrites the earlier.
		xpath += ("/" + fixStruct.getMetaNodeName());
		BString key = new BString(xpath);
		xpath_nodeAttr.put(key, fixStruct.getAttributes());

		// Metadata attributes are stored only for nodes that have metadata, while node attributes
		// are stored for every node.
		IMetaData metadata = fixStruct.getMetaData();
		if (metadata != null) {
			xpath_midAttr.put(key, metadata.getAttributes());
		}

		List<IMetaNode> children = fixStruct.getChildren();
		for (IMetaNode iMetaNode : children) {
			findallMetadataBString(iMetaNode, xpath, xpath_midAttr,
					xpath_nodeAttr);
		}
	}
	
	
    /**
     * 找出所有的节点和属性信息
     * 
     * @param fixStruct
     *            固定结构
     */
    public static void findallMetadata(IMetaNode fixStruct, String xpath,
            Map<String, Properties> xpath_midAttr,
            Map<String, Properties> xpath_nodeAttr) {
        // Same walk as above, but keyed by plain String paths.
        xpath += ("/" + fixStruct.getMetaNodeName());
        xpath_nodeAttr.put(xpath, fixStruct.getAttributes());

        IMetaData metadata = fixStruct.getMetaData();
        if (metadata != null) {
            xpath_midAttr.put(xpath, metadata.getAttributes());
        }

        List<IMetaNode> children = fixStruct.getChildren();
        for (IMetaNode iMetaNode : children) {
            findallMetadata(iMetaNode, xpath, xpath_midAttr,
                    xpath_nodeAttr);
        }
    }

	/**
	 * With isSDOROOT, the path segments are metadataid values, and nodes lacking one add no
	 * segment; otherwise the segments are node names. Only array nodes that carry a metadataid are
	 * recorded.
	 */
	public static Map<String,String> loadArrayMap(IMetaNode root,boolean isSDOROOT) {
		Map<String,String> map = new HashMap<String,String>();
		_traversalArray(root,map,"",isSDOROOT);
		return map;
	}
	
	/**
	 * Keeps only paths whose attributes contain metadataid, converting each key with toString.
	 */
	public static Map<String, String> loadNormalMap(Map<BString, Properties> xpathAttr) {
		Map<String, String> pat_mid_normal = new HashMap<String, String>();
		Set<Map.Entry<BString, Properties>> entrySet = xpathAttr.entrySet();
		for (Map.Entry<BString, Properties> entry : entrySet) {
			BString path = entry.getKey();
			Properties attr = entry.getValue();
			String mid = attr.getProperty("metadataid");
			if (mid != null) {
				pat_mid_normal.put(path.toString(), mid);
			}
		}
		return pat_mid_normal;
	}

	public static Map<String,String> getXpathMid(IMetaNode root) {
		Map<String,String> map = new HashMap<String,String>();
		_traversalNormal(root,map,"");
		return map;
	}

	/**
	 * Builds paths from metadataid values alone. A node without an id adds nothing, but its
	 * children are still visited under the parent's path.
	 */
	static void _traversalNormal(IMetaNode root, Map map, String xpath) {
		String mid = root.getAttributes().getProperty("metadataid");
		if (mid != null) {
			xpath += ("/" + mid);
			map.put(xpath, mid);
		}
		List<IMetaNode> children = root.getChildren();
		for (IMetaNode child : children) {
			_traversalNormal(child, map, xpath);
		}
	}
	
	static void _traversalArray(IMetaNode root, Map map, String xpath,boolean isSDOROOT) {
		if (isSDOROOT) {
			String mid = root.getAttributes().getProperty("metadataid");
			if (mid != null) {
				xpath += ("/" + mid);
			}
		} else {
			xpath += ("/" + root.getMetaNodeName());
		}
		if (isArray(root)) {
			String mid = root.getAttributes().getProperty("metadataid");
			if (mid != null) {
				map.put(xpath, mid);
			}
		}
		List<IMetaNode> children = root.getChildren();
		for (IMetaNode child : children) {
			_traversalArray(child, map, xpath, isSDOROOT);
		}
	}
	
	
	/**
	 * Returns the first key in iteration order whose value equals valueItem ignoring case, or
	 * null.
	 */
	public static String findKeyWithValue(Map<String, String> map, String valueItem) {
		Set<Map.Entry<String, String>> entrySet = map.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (value.equalsIgnoreCase(valueItem)) {
				return key;
			}
		}
		return null;
	}
	
	/**
	 * The node's own type is checked first; metadata is consulted only when that type is not
	 * "array" or "selfjoinarray". Both comparisons are case-sensitive.
	 */
	public static boolean isArray(IMetaNode node) {
		boolean flag = false;
		Properties nodeAttr = node.getAttributes();
		String type = nodeAttr.getProperty("type");
		if(type!=null && type.equals("array") 
		|| type!=null && type.equals("selfjoinarray")
		) {
			flag = true;
		}else {
			IMetaData metadata = node.getMetaData();
			if(metadata!=null) {
				type = metadata.getAttribute("type");
				if(type!=null && type.equals("array") 
				|| type!=null && type.equals("selfjoinarray")
				) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * Tests ancestors only, never the node itself. Stripping /r/a/b checks /r/a and then /r; the
	 * final empty path makes findNode return root, which ends the loop.
	 */
	public static boolean descendantOfArray(IMetaNode node, IMetaNode root) {
		boolean isArrayDes = false;
		String xpath = MetaStructHelper.getXpath(node, root);
		IMetaNode parent = null;
		while (xpath.startsWith("/")) {
			xpath = xpath.substring(0, xpath.lastIndexOf("/"));
			parent = findNode(xpath, root);
			if (MetaStructHelper.isArray(parent)) {
				isArrayDes = true;
				break;
			}
		}
		return isArrayDes;
	}

	public static String getXpath(IMetaNode findNode, IMetaNode root) {
		return getInnerXpath(findNode, root, "");
	}
	
	/**
	 * Drops the root segment: /r/a/b gives /a/b, and /r alone gives "/". Returns null when the
	 * node is not in the tree.
	 */
	public static String getXpathFilterRoot(IMetaNode findNode, IMetaNode root) {
		String xpath = getXpath(findNode, root);
		if(xpath!=null) {
			int b = xpath.indexOf("/");
			int e = xpath.indexOf("/",b+1);
			if(e==-1) return "/";
			return xpath.substring(e);
		}
		return xpath;
	}


	/**
	 * Depth-first search by reference identity; it returns the path of the first match, or null
	 * when innerNode is not below root.
	 */
	public static String getInnerXpath(IMetaNode innerNode, IMetaNode root,
			String xpath) {
		
		xpath += "/" + root.getMetaNodeName();
		if (innerNode == root) {
			return xpath;
		} else {
			String parentPath = xpath;
			List<IMetaNode> children = root.getChildren();
			for (IMetaNode child : children) {
				xpath = getInnerXpath(innerNode, child, parentPath);
				if (xpath != null) {
					return xpath;
				}
			}
		}
		return null;
	}

	/**
	 * After the first segment, names are matched ignoring case against all children at each level,
	 * keeping every match. The first node on the last level is returned, and an empty level makes
	 * list.get(0) throw IndexOutOfBoundsException.
	 */
	public static IMetaNode findNode(String xpath,
			IMetaNode metaStruct) {
		if (xpath.startsWith("/")) {
			xpath = xpath.substring(1);
		}
		String[] nodeNames = xpath.split("/");
		if (nodeNames.length == 1
				&& metaStruct.getMetaNodeName().equalsIgnoreCase(nodeNames[0])) {
			return metaStruct;
		} else {
			List<IMetaNode> list = new LinkedList<IMetaNode>();
			list.add(metaStruct);
			for (int i = 1; i < nodeNames.length; i++) {
				List<IMetaNode> temp = new LinkedList<IMetaNode>();
				for (IMetaNode node : list) {
					List<IMetaNode> children = node.getChildren();
					for (IMetaNode child : children) {
						if (child.getMetaNodeName().equalsIgnoreCase(
								nodeNames[i])) {
							temp.add(child);
						}
					}
				}
				list = temp;
			}
			return list.get(0);
		}
	}

	private static String filter(String xpath) {
		if (xpath != null && (xpath.trim().length() > 0)) {
			int secondSplit = xpath.indexOf("/", 1);
			if (secondSplit <= 0) {
				return "";
			}
			xpath = xpath.substring(secondSplit);
		}
		return xpath;
	}

	/**
	 * Each comma token is put in brackets before the next "/sdo/" in the lowercased path. For
	 * "/A/SDO/B/sdo/c" with "1,2", the result is "/a[1]/sdo/b[2]/sdo/c". Tokens beyond the number
	 * of "/sdo/" occurrences are ignored.
	 */
	public static String mepToSDOWithIndex(String xpath, String indexAttr) {
		xpath = xpath.toLowerCase();
		StringBuffer buffer = new StringBuffer();
		String[] token = indexAttr.trim().split(",");
		for (int i = 0; i < token.length; i++) {
			String lindex = "0";
			lindex = token[i];
			int sdoindex = 0;
			String profix = null;
			if ((sdoindex = xpath.indexOf("/sdo/")) != -1) {
				profix = xpath.substring(0, sdoindex);
				buffer.append(profix);
				buffer.append("[");
				buffer.append(lindex);
				buffer.append("]");
				buffer.append("/sdo/");
				xpath = xpath.substring(sdoindex + 5);
			}
		}
		buffer.append(xpath);
		return buffer.toString();
	}
	
	/**
	 * Loads configuration from a fixed directory, fetches one service structure, and prints the
	 * node found at a fixed path.
	 */
	public static void main(String[] args) throws LoadException {
		ESBConfig.setRoot( "E:\\devuser\\new_container_test\\configs\\in_conf" );
		ESBConfig.getConfig().reload();
		IMetaNode node = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct("SVR_INQUIRY_1400_9105", "teller");
		IMetaNode des = findNode("/service/body/data/CLIENT_CONF_INFO",node);
		System.out.println(des);
	}

}
