/*
 * Writes Java source statements to a Writer that rebuild maps, Properties objects, string arrays
 * and IMetaNode trees held in memory. Each statement comes from a template whose @-placeholders
 * are replaced with variable names, keys and values, and each is written on its own new line. The
 * count field numbers generated variable names ("prop0", "mapp1", ...) across all calls on one
 * instance, so they stay distinct within one generated body. When useBuffer is set, the Properties
 * and array statements go to MySelfWriter.writeBuffer instead of write, while map and node
 * statements always go through write.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class CodeTemplate {
	private Writer writer;

	/**
	 * Suffix for generated variable names; it only increases and is never reset.
	 */
	private int count;
	
	/**
	 * Declares the variable as null; initMap must be written after it before any entry is put.
	 */
	static final String TEMPLATE_NEW_MAP = "Map @mapname = null;";
	
	static final String TEMPLATE_ADD_ENTRY = "@mapname.put(\"@key\", @value);";
	
	/**
	 * The key goes in unquoted, so callers pass a Java expression such as a constructor call.
	 */
	static final String TEMPLATE_ADD_BENTRY = "@mapname.put(@key, @value);";
	
	/**
	 * Both key and value are quoted, and unlike addToProperties neither is escaped here.
	 */
	static final String TEMPLATE_ADD_STRING = "@mapname.put(\"@key\", \"@value\");";
	
	static final String TEMPLATE_MAP_GET = "@mapnmae.get(\"@xpath\");";
	
	static final String TEMPLATE_INIT_MAP = "@mapname = new HashMap();";

	static final String TEMPLATE_NEW_PROPERTIES = "Properties @propname = new Properties();";
	
	static final String TEMPLATE_ADD_KEY_VALUE = "@propname.setProperty(\"@key\",\"@value\");";

	static final String TEMPLATE_NEW_NODE = "IMetaNode @nodename = new MetaNodeImpl(\"@nodename\");";

	static final String TEMPLATE_ADD_ATTR = "@nodename.addAttr(\"@attrname\",\"@attrvalue\");";

	static final String TEMPLATE_ADD_CHILD = "@parentnodename.addChild(@childnodename);";
	
	/**
	 * When true the writer must be a MySelfWriter, or the cast in the buffered branches throws
	 * ClassCastException.
	 */
	private boolean useBuffer;
	
	public CodeTemplate(Writer writer){
		this(writer, false);
	}
	
	public CodeTemplate(Writer writer,boolean useBuffer) {
		this.useBuffer = useBuffer;
		this.writer = writer;
	}

	public void addToMap(String mapname,String keyname,String valuename) throws IOException {
		writer.write("\n "+TEMPLATE_ADD_ENTRY.replace("@mapname", mapname).replace("@key", keyname).replace("@value", valuename));
	}

	public void addToBMap(String mapname,String keyname,String valuename) throws IOException {
		writer.write("\n "+TEMPLATE_ADD_BENTRY.replace("@mapname", mapname).replace("@key", keyname).replace("@value", valuename));
	}
	
	/**
	 * Escapes backslashes and double quotes so that s can be written inside a string literal of the
	 * generated source.
	 */
	public static String escapeLiteral(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public void addToProperties(String propname,String key,String value) throws IOException {
		// Only the value is escaped, so a value a"b is written as a\"b; a null value makes replace
		// throw NullPointerException.
		String code = "\n "+TEMPLATE_ADD_KEY_VALUE.replace("@propname", propname).replace("@key", key).replace("@value", escapeLiteral(value));
		if(useBuffer){
			((MySelfWriter)writer).writeBuffer(code);		
		}else{
			writer.write(code);
		}
	}

	public void addToMapStringString(String mapname,String keyname,String valuename) throws IOException {
		writer.write("\n "+TEMPLATE_ADD_STRING.replace("@mapname", mapname).replace("@key", keyname).replace("@value", valuename));
	}

	public void copyMapStringMapStringProperties(String mapName, Map<String, Map<String, Properties>> map) throws IOException {
		Set<Map.Entry<String, Map<String, Properties>>> entryset = map
				.entrySet();

		// Writes only the assignment; the declaration of mapName has to be written earlier, e.g.
		// by newMap.
		initMap(mapName);
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			Map value = (Map) entry.getValue();
			// Each inner map gets its own variable: it is declared with newMap, filled, then put
			// under the outer key, so {"a":{...}} yields prop0 stored at "a".
			String name = "prop"+count++;

			newMap(name);

			copyMapStringProperties(name, value);

			addToMap(mapName, key, name);
		}

	}
	
	public void copyMapStringMapBStringProperties(String mapName, Map<String, Map<BString, Properties>> map) throws IOException {
		Set<Map.Entry<String, Map<BString, Properties>>> entryset = map
				.entrySet();

		initMap(mapName);
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			Map value = (Map) entry.getValue();
			String name = "prop"+count++;

			newMap(name);

			copyMapBStringProperties(name, value);

			addToMap(mapName, key, name);
		}

	}

	public void newMap(String mapname) throws IOException {
		writer.write("\n "+TEMPLATE_NEW_MAP.replace("@mapname", mapname));
	}

	public void copyMapStringMapStringString(String name, Map<String, Map<String, String>> map) throws IOException {

		Set<Map.Entry<String, Map<String, String>>> entrySet = map.entrySet();
		
		initMap(name);
		for (Map.Entry<String, Map<String, String>> entry : entrySet) {
			String key = entry.getKey();
			Map value = entry.getValue();
			// "mapp" names take their numbers from the same counter as the "prop" names, so a mapp
			// and a prop never share a number.
			String mapName = "mapp"+count++;
			
			newMap(mapName);
			copyMapStringString(mapName,value);
			addToMap(name, key, mapName);

		}
	}

	public void copyMapBStringProperties(String mapName, Map map) throws IOException {
		Set<Map.Entry<BString, Properties>> entryset = map.entrySet();

		initMap(mapName);
		for (Map.Entry entry : entryset) {
			BString key = (BString) entry.getKey();
			Properties value = (Properties) entry.getValue();

			// copyProperties declares this variable itself, so no newMap is needed.
			String name = "prop"+count++;

			copyProperties(name, value);

			// The key is written through its toString, so it is decoded with the key's encoding
			// and rebuilt in the generated code with the one-argument BString constructor.
			addToBMap(mapName, "new BString(\""+key+"\")", name);
		}

	}
	
	public void copyMapStringProperties(String mapName, Map map) throws IOException {
		Set<Map.Entry<String, Properties>> entryset = map.entrySet();

		initMap(mapName);
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			Properties value = (Properties) entry.getValue();

			String name = "prop"+count++;

			copyProperties(name, value);

			addToMap(mapName, key, name);
		}
	}

	public void copyMapStringProp(String mapName, Map map) throws IOException {
		Set<Map.Entry<String, Properties>> entryset = map.entrySet();

		// Same as copyMapStringProperties but without initMap, for adding to a map that already
		// exists.
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			Properties value = (Properties) entry.getValue();

			String name = "prop"+count++;

			copyProperties(name, value);

			addToMap(mapName, key, name);
		}
	}

	public void copyMapStringString(String mapName, Map map) throws IOException {
		Set<Map.Entry<String, String>> entryset = map.entrySet();
		initMap(mapName);
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			addToMapStringString(mapName, key, value);
		}
	}

	public void copyMapStringStr(String mapName, Map map) throws IOException {
		Set<Map.Entry<String, String>> entryset = map.entrySet();

		// Same as copyMapStringString but without initMap, for adding to a map that already
		// exists.
		for (Map.Entry entry : entryset) {
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			addToMapStringString(mapName, key, value);
		}
	}
	
	public void copyProperties(String name, Properties src) throws IOException {
		Set<Map.Entry<Object, Object>> entrySet = src
				.entrySet();
		
		newProperties(name);
		for (Map.Entry<Object, Object> entry : entrySet) {
			// Each key and value is cast to String; a Properties entry of another type throws
			// ClassCastException.
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			addToProperties(name, key, value);
		}

	}

	public void initMap(String mapName) throws IOException {
		writer.write("\n "+CodeTemplate.TEMPLATE_INIT_MAP.replace("@mapname", mapName));
	}

	public void newProperties(String name) throws IOException {
		String code = "\n "+TEMPLATE_NEW_PROPERTIES.replace("@propname", name);
		if(useBuffer){
			((MySelfWriter)writer).writeBuffer(code);
		}else{
			writer.write(code);
		}
		
	}

	public void copyTree(IMetaNode parent, IMetaNode node) throws IOException {
		// The node name serves as both the Java variable name and the constructor argument, so
		// node names must be valid identifiers and distinct within one tree.
		String nodeName = node.getMetaNodeName();

		newMetaNode(nodeName);
		Properties pro = node.getAttributes();
		Set<Map.Entry<Object, Object>> entrySet = pro
				.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			String attrName = (String) entry.getKey();
			String attrValue = (String) entry.getValue();
			addNodeAttr(nodeName, attrName, attrValue);
		}
		// Depth-first: a node is declared and given its attributes before it is attached to its
		// parent and before any child is written, so every addChild names variables already
		// declared.
		if (parent != null) {
			addChild(parent.getMetaNodeName(), node.getMetaNodeName());
		}

		List<IMetaNode> children = node.getChildren();
		for (IMetaNode child : children) {
			copyTree(node, child);
		}

	}

	private void addNodeAttr(String nodename, String key, String value) throws IOException {
		writer.write("\n "+CodeTemplate.TEMPLATE_ADD_ATTR.replace("@nodename", nodename).replace("@attrname", key).replace("@attrvalue", value));
	}

	private void newMetaNode(String nodeName) throws IOException {
		writer.write("\n "+CodeTemplate.TEMPLATE_NEW_NODE.replace("@nodename", nodeName));
	}

	private void addChild(String parentNodeName, String childNodeName) throws IOException {
		writer.write("\n"+CodeTemplate.TEMPLATE_ADD_CHILD.replace("@parentnodename", parentNodeName).replace("@childnodename", childNodeName));
		
	}

	public void newStringArray(String arrayName, LinkedList<String> list) throws IOException {
		String[] strs = new String[list.size()];
		strs = list.toArray(strs);
		// For a list ["x","y"] and the name arr, this writes String[] arr = new String[2]; and
		// then arr[0] = "x"; and arr[1] = "y";, with the elements not escaped.
		String code = "\n String[] " + arrayName + " = new String[" + strs.length + "];";
		
		if(useBuffer){
			((MySelfWriter)writer).writeBuffer(code);
		}else{
			writer.write(code);
		}
		
		int i = 0;
		for (String str : strs) {
			String code1 = "\n " + arrayName + "[" + i++ + "] = \"" + str + "\";";
			if(useBuffer){
				((MySelfWriter)writer).writeBuffer(code1);
			}else{
				writer.write(code1);
			}
		}
	}

}
