/*
 * Parses fixed-width text into a map keyed by slash-separated node paths, reading fields in the
 * order of a metadata node tree. parse decodes the bytes with the store-mode charset. When the
 * root has a switchfield attribute, parse reads that field, maps its value through the switchmode
 * table and starts from the chosen sub-node. The walk reads each node that has a length and type
 * as that many characters, converted by type. Array nodes take their element count from a field
 * read earlier and collect one map per element into a list.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.ICustomParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LoopFixCustomParser  implements ICustomParser {
	private String encoding ="utf-8";
	private Map<String,Object> map = new HashMap<String,Object>();
	private IMetaNode root;
	private String switchFieldAttr;
	/**
	 * Maps switch values to node names. initSwitchField fills it and never clears it, so entries
	 * from earlier calls remain and equal keys are overwritten.
	 */
	protected Map<String,String> switchs = new HashMap<String, String>(); 
	public LoopFixCustomParser(){}
	
	/**
	 * The size attribute names the map key of a count field read earlier into the same map. That
	 * field must hold an Integer, so it needs an 'i' type. Only the first child serves as the
	 * element template. Each element's fields go into a new map keyed by their path from that
	 * template, such as "/row/name", and that map is added to the list stored under the array's
	 * own path.
	 */
	private void _parseArrayNode(Reader in, IMetaNode struct,Map map) throws IOException{
		String sizeDesc = struct.getAttributes().getProperty("size");
		int arraySize = ((Integer)map.get(sizeDesc)).intValue();
		List<Map> records = new LinkedList<Map>();
		map.put(this.getInnerXpath(struct,root,""),records);
		IMetaNode arrayRoot = struct.getChildren().get(0);
		for(int i=0;i< arraySize;i++){
			// Stops early once the reader has no more ready input, so a short message yields fewer
			// records than the count.
			if(!in.ready()){
				break;
			}
			List<IMetaNode> items = arrayRoot.getChildren();			
			Map subMap = new HashMap();
			for(IMetaNode item:items){
				String innerXpath = this.getInnerXpath(item,arrayRoot,"");		
				_parseNode(in,item,subMap,innerXpath);
			}
			records.add(subMap);
		}		
	}
	
	private void _parseNode(Reader in, IMetaNode struct,Map map,String xpath) throws IOException {
		if(isArrayNode(struct)){
			_parseArrayNode(in,struct,map);
			return;
		}
		_parseNormalNode(in,struct,map,xpath);		
	}
		
	/**读取固定长度的缓冲数据到Map集合*/
	private void _parseNormalNode(Reader bin, IMetaNode struct, Map map, String xpath) throws IOException,UnsupportedEncodingException {			
			// Nodes without a length or type consume no input, which lets container nodes pass
			// through.
			Properties attr = struct.getAttributes();			
			String length = attr.getProperty("length");				
			String type = attr.getProperty("type");				
			if(length ==null||length.trim().length()<=0||type==null||type.trim().length()<=0)
				return;						
			String value = null;	

			int size = Integer.parseInt(length);
				
			char[] buffer = new char[size];
			bin.read(buffer);
			value = new String(buffer);
			
			// The type is matched on its first letter, as in "int", "double" or "float". Integers
			// are trimmed before parsing, and any other type keeps the raw text with its padding.
			switch(type.toLowerCase().charAt(0)){
			case 'i':
				map.put(xpath,Integer.parseInt(value.trim()));
				break;
			case 'd':
				map.put(xpath,Double.parseDouble(value));
				break;
			case 'f':
				map.put(xpath,Float.parseFloat(value));
				break;
			default:
				map.put(xpath,value);
				break;
			}
	}

	private void _traversal(Reader in, IMetaNode struct) throws IOException {
		List<IMetaNode> children = struct.getChildren();
		// Each node's key is its full name path from the start node, such as "/msg/head/code".
		String xpath = this.getInnerXpath(struct,root,"");
		_parseNode(in,struct,map,xpath);
		// The array parse has already consumed the array's children, so they are not walked again.
		if(isArrayNode(struct))
			return;
		for(IMetaNode child:children){
			_traversal(in,child);
		}
	}
	
	/**
	 * Depth-first search that appends "/name" for each level from root down. It returns the path
	 * from the first branch that contains innerNode, matched by identity, or null if no branch
	 * does.
	 */
	private String getInnerXpath(IMetaNode innerNode,IMetaNode root,String xpath){
		xpath +="/"+root.getMetaNodeName();		
		if(innerNode ==root){			
			return xpath;
		}else{
			String parentPath = xpath;
			List<IMetaNode> children = root.getChildren();
			for(IMetaNode child:children){
				xpath = getInnerXpath(innerNode,child,parentPath);
				if(xpath!=null)
					return xpath;
			}
		}
		return null;
	}
	
	private boolean isArrayNode(IMetaNode node) {
		String nodeType =""; String metaDataType ="";

		nodeType =node.getAttributes().getProperty("type");
		IMetaData data =node.getMetaData();
		if(data!=null){
			metaDataType =data.getAttribute("type");
		}
		
		// A node without its own type attribute is never an array, even if its metadata type is
		// array.
		return nodeType!=null&&(nodeType.equalsIgnoreCase("array")||("array".equalsIgnoreCase(metaDataType)));
	}
	@Override
	public Map<String, Object> parse(byte[] msg, IMetaNode struct) throws IOException {	
		initSwitchField(struct);
		map = new HashMap<String,Object>();
		String encodingAttr =struct.getAttributes().getProperty("store-mode");
		encoding =(encodingAttr==null||encodingAttr.trim().length()==0)?encoding:encodingAttr;
		
		InputStream in = new ByteArrayInputStream(msg);

		BufferedReader reader = new BufferedReader(new InputStreamReader(in,encoding));
		// The switch field is read from the very start of the message, before the main walk; its
		// path serves both as the search path and as the map key.
		if(switchFieldAttr !=null){
			IMetaNode switchNode = this.findNode(this.switchFieldAttr, struct);
			_parseNormalNode(reader, switchNode, this.map, switchFieldAttr);
			// The lookup key is String.valueOf of the parsed value, so an integer-typed switch
			// field read as "01" looks up "1".
			String switchFieldValue = String.valueOf(map.get(switchFieldAttr));
			String nodeName = this.switchs.get(switchFieldValue);
			root = SwitchFieldHelper.findSwitchNode(nodeName,struct);
		}else{
			root =struct;
		}
		_traversal(reader,root);		
		return map;
	}

	/**
	 * Matching starts with root's children, so the path leaves out root's own name. A path with no
	 * "/" returns root itself, and a segment with no match returns null.
	 */
	private IMetaNode findNode(String xpath, IMetaNode root) {
		int i;
		IMetaNode parent = null;
		IMetaNode node = root;
		// Each step takes one "/name" segment and matches the name against child names ignoring
		// case; the last match wins.
		while((i=xpath.indexOf("/")) != -1){
			parent = node; //记录当前搜索到的结点
			String nodeName;
			int endIndex = xpath.indexOf("/", i+1);
			if(endIndex!=-1){
				nodeName = xpath.substring(i+1,endIndex);
				xpath = xpath.substring(endIndex);
			}else{
				nodeName = xpath.substring(i+1);
				xpath = "";
			}
			List<IMetaNode> children = node.getChildren();
			for(IMetaNode child: children){
				if(child.getMetaNodeName().equalsIgnoreCase(nodeName)){
					//搜索到一个匹配的子结点
					node = child;
				}
			}
			if(parent == node){
				//在子结点中没有找到，搜索异常，返回null
				node = null;
				break;
			}
		}
		return node;
	}	
	
	private void initSwitchField(IMetaNode root) throws IOException {
		Properties attributes = root.getAttributes();
		switchFieldAttr = (String)attributes.get("switchfield");
		if(switchFieldAttr !=null&&switchFieldAttr.trim().length()>0){ //多交易
			String switchFiledMode = attributes.getProperty("switchmode");
			// switchmode has the form "value:node;value:node", so "01:pay;02:query" maps "01" to
			// "pay". It must be present whenever switchfield is non-blank, and each entry needs a
			// colon.
			String[] mode = switchFiledMode.split(";");
			for(int i=0;i< mode.length;i++){
				String modeDesc = mode[i].trim();
				String [] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();
				this.switchs.put(value, switchNodeName);
			}
		}
	}	
}
