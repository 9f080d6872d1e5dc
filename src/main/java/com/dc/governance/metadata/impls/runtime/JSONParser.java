/*
 * Flattens a JSON byte message into one map from slash-separated paths to string values, then
 * builds a service data object from that map using per-path attributes. init creates a fresh
 * JSONScanner and a MappingHelper from the path, metadata-id and SDO-path maps, so it must run
 * before parse or getSDO. parse and parserArray recurse through the scanner and all write into the
 * shared contextValues map, which parse returns. getSDO converts each value by its configured
 * type, maps it through dictionaries to a target path, and can then run expressions and a routing
 * field through operate.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class JSONParser extends AbstractParser{
	private static final MyLog log = MyLogHelper.getFactory().getLog(JSONParser.class);
	private JSONScanner scanner;
	/**
	 * Shared by every recursive parse and parserArray call and cleared only by init; for example,
	 * parse("") on {"a":{"b":1}} leaves "/a/b" → "1".
	 */
	private HashMap<String, Object> contextValues = new HashMap<String, Object>();
	/**
	 * Fallback attributes keyed by the same path; getValueType reads their type only when the
	 * node's own type is blank.
	 */
	protected Map<String, Properties> xpath_midAttr = new HashMap<String, Properties>();
	/** json path 对应的metadataid  和其他属性*/ 
	protected Map<String, Properties> xpath_nodeAttr = new HashMap<String, Properties>();
	/** mid 和SDO xpath 映射关系 **/
	protected Map<String, String> mid_sdoXpath = new HashMap<String, String>();
	/**  一对多的映射关系，mid 和多个SDOxpath **/
	protected Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String, Map<String, String>>();
	private MappingHelper mapping = null;
	protected Map<String,String> src_path_mid_array = new HashMap<String,String>();
	protected Map<String,String> des_mid_path_array = new HashMap<String,String>();
	/**
	 * Segment added under the parent tag when the whole message is an array: parse("") on ["x"]
	 * stores "/arrayElements[0]/arrayElement" → "x".
	 */
	private String PREFIX = "arrayElement";
	
	/**
	 * JSONParser 初始化，根据byte数组初始化scanner
	 * @param input
	 * @throws ParserException
	 */
	 public void init(byte[] input) throws ParserException {
		 // A new scanner per message, so the parser can be reused once init is called again.
		 this.scanner = new JSONScanner(input);
		 this.contextValues.clear();
		 // Rebuilt on every init from the current xpath_nodeAttr, so attribute changes made before
		 // init reach the mapping.
		 Map<String, String> src_path_mid_normal = loadNormalMap(xpath_nodeAttr);
		 this.mapping = new MappingHelper(src_path_mid_array,
				 							src_path_mid_normal,
				 							des_mid_path_array,
				 							mid_sdoXpath);
	}
	 
	 /**
	  * JSONParser 初始化，根据byte数组初始化scanner，并根据filtNull 属性判断解析后null值是否原样输出或过滤掉
	  * @param input
	  * @throws ParserException
	  */
	 public void init(byte[] input, boolean filtNull) throws ParserException {
		 this.scanner = new JSONScanner(input, filtNull);
		 this.contextValues.clear();
		 Map<String, String> src_path_mid_normal = loadNormalMap(xpath_nodeAttr);
		 this.mapping = new MappingHelper(src_path_mid_array,
				 							src_path_mid_normal,
				 							des_mid_path_array,
				 							mid_sdoXpath);
	}
	 
	/**
	 * Keeps only the paths whose attributes carry a metadataid, as path → metadataid; paths
	 * without one are left out.
	 */
	private Map<String, String> loadNormalMap(Map<String, Properties> xpathAttr) {
		Map<String, String> pat_mid_normal = new HashMap<String, String>();
		Set<Entry<String, Properties>> entrySet = xpathAttr.entrySet();
		for (Entry<String, Properties> entry : entrySet) {
			String path = entry.getKey();
			Properties attr = entry.getValue();
			String mid = attr.getProperty("metadataid");
			if(mid!=null){
				pat_mid_normal.put(path, mid);
			}
		}
		return pat_mid_normal;
	}
	
	/**
	 * 递归解析json成Map。
	 * 注意array的处理，会使用PREFIX作为键值。
	 * @param parentTag
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> parse(String parentTag) throws Exception {
		String tag = null;
		// The scanner must already stand on the opening '{' or '['; nested calls rely on the
		// caller leaving it there.
		byte ch = scanner.getCurrent();
		if (ch == '{' || ch == '[') {
		} else
			throw new Exception("Expected value is '{' or '[' is actually a '" + (char) ch + "' ");
		// array
		if (ch == '[') {
			parentTag = parentTag + "/" +PREFIX;
			parserArray(parentTag, true);
			// The closing ']' is left as the current byte; the map holds all array items.
			return this.contextValues;
		}
		// Steps past '{' so the loop starts at the first key.
		scanner.incrementBufferPosition();
		while (true) {
			tag = null;
			scanner.skipWhitespace();
			ch = scanner.getCurrent();
			// Any run of commas between members is skipped here.
			while (ch == ',') {
				scanner.incrementBufferPosition();
				scanner.skipWhitespace();
				ch = scanner.getCurrent();
			}
			if (ch == '"') {
				tag = scanner.getString();
				// A null parent gives the bare key; "" gives a leading slash, e.g. "/a".
				if (null != parentTag) {
					tag = parentTag + "/" + tag;
				}
				scanner.skipWhitespace();
				ch = scanner.getCurrent();
				if (ch != ':')
					throw new Exception("Expected value is ':'is actually a '" + (char) ch + "' ");
				scanner.incrementBufferPosition();
				scanner.skipWhitespace();
				ch = scanner.getCurrent();
				if ('[' == ch) {
					// parserArray stops on ']' without consuming it, so the next line steps past
					// it.
					parserArray(tag, false);
					scanner.incrementBufferPosition();
				} else {
					// Numbers are stored as their text, e.g. "-1.5"; type conversion happens later
					// in getValue.
					if (ch >= '0' && ch <= '9' || ch == '-') {
						String numbStr= scanner.getNumber();
						this.contextValues.put(tag, numbStr);
					} else if (ch == '"') {
						String strValue = scanner.getString();
						this.contextValues.put(tag, strValue);
					} else if (ch == '{') {
						scanner.skipWhitespace();
						// The nested call writes "tag/child" keys into the same map and returns
						// with '}' still current, which the next line consumes.
						parse(tag);
						scanner.incrementBufferPosition();
					} else if (ch == 't' || ch == 'T') {
						this.contextValues.put(tag, scanner.getTrue());
					} else if (ch == 'f' || ch == 'F') {
						this.contextValues.put(tag, scanner.getFalse());
					} else if (ch == 'n' || ch == 'N') {
						// Gives "" instead of "null" when the scanner was built with filtNull.
						this.contextValues.put(tag, scanner.getNullStr());
					}
				}
			}
			else {
				// A '}' here ends this object; the caller is responsible for stepping past it.
				if (ch == '}')
					return this.contextValues;
				else
					throw new Exception("Message format error");
			}
		}
	}
    /**
     * 处理 json 数组 。 注意~ 数组的来源~
     * 1.直接用 [] 包裹的json ，此时 @flag 应该为true
     * 2.利用 key: [] 的json ，@flag 应该为false
     * 
     * array的处理，
     * @param arrayRootTag 数组的根节点
     * @param flag 数组来源 根据此表示
     * @throws Exception
     */
	private void parserArray(String arrayRootTag,boolean flag)throws Exception {
		//array不会嵌套array
		StringBuilder builder = new StringBuilder();		
		String path = "";
		int i = 0;
		scanner.skipWhitespace();
		// Consumes '['; i counts the elements and gives each one its index.
		scanner.incrementBufferPosition();
		byte ch;
		while (true) {
			scanner.skipWhitespace(); // 获取value
			ch = scanner.getCurrent();
			if (ch == '"') {
				// For arrayRootTag "/list", the first string becomes "/lists[0]/list".
				path = this.getPath(arrayRootTag,builder,i++);			
				this.contextValues.put(path, scanner.getString());
				continue;
			}
			if (ch >= '0'&& ch <= '9' || ch == '-') {
				path = this.getPath(arrayRootTag,builder,i++);
				this.contextValues.put(path, scanner.getNumber());
				continue;
			}
			if (ch == '{') {
				path = "";
				// Object elements of a keyed array use "/list[0]" with no "s", while those of a
				// top-level array use "/arrayElements[0]"; their fields are then appended by
				// parse.
				if(!flag){
					path = arrayRootTag  + "[" +i++ + "]" ;
				}else{
					path = arrayRootTag + "s" + "[" + i++ + "]";
				}
				// parse returns on the element's '}', which the ',' or '}' branch below consumes.
				parse(path);
				continue;
			}
			if (ch == 't' || ch == 'T') {
				path = this.getPath(arrayRootTag,builder,i++);
				this.contextValues.put(path, scanner.getTrue());
				continue;
			}
			if (ch == 'f' || ch == 'F') {
				path = this.getPath(arrayRootTag,builder,i++);
				this.contextValues.put(path, scanner.getFalse());
				continue;
			}
			if (ch == 'n' || ch == 'N') { // value is null
				path = this.getPath(arrayRootTag,builder,i++);
				this.contextValues.put(path, scanner.getNullStr());
				continue;
			}
			if (ch == ',' || ch == '}') {
				scanner.incrementBufferPosition();
				continue;
			}
			// ']' is not consumed; parse does that for keyed arrays.
			if (ch == ']') { // array的结束符号
				break;
			}
			throw new Exception("Message format error");
		}

	}
	
	/**
	 * 将数组元素的路径组成 {arrayRootTag}s[i]/{最后一级标签} 这样形式
	 * @param arrayRootTag
	 * @param builder
	 * @param i
	 * @return
	 */
	private String getPath(String arrayRootTag,StringBuilder builder,int i){
		// The builder is shared across calls, so it is emptied first.
		builder.delete(0, builder.length());
		String [] tags = arrayRootTag.split("/");			
		// The last segment is repeated after the index, e.g. "/a/list" gives "/a/lists[2]/list".
		String currentTag = tags[tags.length-1];
		builder.append(arrayRootTag).append("s").append("[").
				append(i).append("]").append("/").append(currentTag).toString();
		return builder.toString();
	}
	
    /**
     * For each parsed path, converts the value, looks up its target path and stores it in a new
     * SDO; entries with no type or no target path are skipped.
     */
    protected IServiceDataObject getSDO(Map values, IBaseContext context, boolean hasExpression)
			throws ParserException {
		IServiceDataObject sdo = DataFactory.newServiceDataObject();
		Set<Entry<String, Object>> entrySet = values.entrySet();
		for (Entry<String, Object> entry : entrySet) {
			String xpathInInter = entry.getKey();
			Object value = entry.getValue();
			try {
				// A null result (no type, or a number that failed to parse) drops the entry; a
				// date ParseException is ignored and the original string value is kept.
				value = getValue(xpathInInter, String.valueOf(entry.getValue()));
				if (value == null)
					continue;
			} catch (ParseException e) {
			}
			String desXpath = mapping.getDesXpath(xpathInInter);
			// Attributes are looked up by the filterIndex form of the path, not the raw key.
			String filterIndex = MappingHelper.filterIndex(xpathInInter);
			Properties nodeAttrs = xpath_nodeAttr.get(filterIndex);
			if (nodeAttrs != null) {//根据source_dict和dest_dict的mapping规则将value值转换
				String source_dict = nodeAttrs.getProperty("source_dict");
				String dest_dict = nodeAttrs.getProperty("dest_dict");
				value = dictmapping(value, source_dict, dest_dict); //根据mapping规则将value值转换
				Object object = nodeAttrs.get("isSdoHeader");
				// For header nodes the source path itself is used as the SDO path, replacing the
				// mapped one.
				if (object != null && ((String) object).equalsIgnoreCase("true")) {
					desXpath = xpathInInter;
				}
			}
			if (null == desXpath)
				continue;
			sdo.set(desXpath, value);
		}
		// Expressions run after all plain values are set, so they can refer to them through the
		// values map.
		if (hasExpression){
			operate(sdo, values, context); 
		}
		return sdo;
	}
	
	private Object getValue(String xpath, String value) throws ParseException, ParserException {
		String xpath_inInter = xpath;
		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);
		String type = getValueType(xpath_inInter, pro);
		// A path with no type attribute gives null, which makes getSDO skip it.
		if (type == null || type.trim().length() <= 0)
			return null;
		try {
			if (log.isDebugEnabled()) {log.debug("开始格式化xpath=" + xpath + "对应的value值");}
			return processData(value, type, pro);
		} catch (NumberFormatException e) {
			if (log.isWarnEnabled()) {log.warn("xpath = " + xpath + "数据处理出现异常");}
			return null;
		}		
	}
	
	/**
	 * 获取xpath中数据的类型，带[]的以解析好的xpath表达式xpath首选为准
	 * @param xpath
	 * @param nodeAttr 根据xpath得到的节点属性
	 * @return
	 * @throws ParserException
	 */
	private String getValueType(String xpath, Properties nodeAttr) throws ParserException {
		String type = null;
		Properties midAttr = null;
		// Without node attributes the result is null even if xpath_midAttr has an entry.
		if (nodeAttr != null) {
			type = (String) nodeAttr.get("type");
			if (type == null || type.trim().length() == 0) {
				midAttr = xpath_midAttr.get(xpath);
				if (midAttr != null) {
					type = midAttr.getProperty("type");
				}
			}
		}
		return type;
	}
	
	private Object processData(String value, String type, Properties pro) throws ParseException {
		// Only the first letter chooses the branch, so "int" and "integer" both give Integer;
		// "12.5" with type "int" throws NumberFormatException, which getValue turns into null.
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			return Integer.parseInt(value);
		case 'f':
			return Float.parseFloat(value);
		case 'b':
			return Boolean.parseBoolean(value);
		case 'd':
			// Among 'd' types only "double" and "date" with a non-blank format are converted; any
			// other type, or a date without a format, keeps the string.
			if ("double".equalsIgnoreCase(type)) {
				return Double.parseDouble(value);
			}
			if (type.equalsIgnoreCase("date")) { // 时间类型或根据format的规则解析
				String format = (String) pro.get("format");
				if (format != null && format.trim().length() != 0) {
					SimpleDateFormat sd = new SimpleDateFormat(format);
					return sd.parse(value);
				}
			}
			return value;
		case 's':
			// Other types starting with 's' fall through to default and stay strings.
			if ("short".equalsIgnoreCase(type)) {
				return Short.parseShort(value);
			}
		default:
			return value;
		}
	}
	
    /**
     * Walks every configured path; each non-blank expression is evaluated against the parsed
     * values and its result is written to both the SDO and the values map.
     */
    protected void operate(IServiceDataObject sdo, Map values, IBaseContext context) throws ParserException {
		Set<Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
		String cbrXpath = "";
		Properties cbrPro = null;
		for (Entry<String, Properties> entry : entrySet) {
			String xpath = entry.getKey();
			Properties pro = entry.getValue();
			String property = pro.getProperty("expression");
			if (property != null && property.trim().length() > 0) {
				IExpressionEngine expressionEngine = JEXLExpressionImpl.getExpressionEngine();
				Object value = null;
				// The result class comes from the path's type via getValueTypeClass.
				value = expressionEngine.evulate(property, values, getValueTypeClass(xpath));
				String source_dict = pro.getProperty("source_dict");
				String dest_dict = pro.getProperty("dest_dict");
				value = dictmapping(value, source_dict, dest_dict);
				String sdoxpath = mapping.getDesXpath(xpath);
				// Without a mapped target the source path is used as the SDO path.
				if (sdoxpath == null) {
					sdoxpath = xpath;
				}
				sdo.set(sdoxpath, value);
				// Writing back lets later expressions use this result, but the order of paths
				// follows HashMap iteration and is not fixed.
				values.put(xpath, value);
			}

			String cbrfield = pro.getProperty("cbrfield");
			if (cbrfield != null) {
				// If several paths declare cbrfield, the last one visited wins; routing is applied
				// once after the loop.
				cbrXpath = xpath;
				cbrPro = pro;
			}
		}
		if (cbrPro != null) {
			setCBRField(sdo, values, cbrXpath, cbrPro, context);
		}
	}	
	
	private void setCBRField(IServiceDataObject sdo, Map values, String xpath, Properties pro, IBaseContext context) {
		String cbrField = pro.getProperty("cbrfield");
		String cbrMode = pro.getProperty("cbrmode");
		if (cbrField != null && cbrMode != null) {
			Map<String, String> cbrs = _parseCBRMode(cbrMode);
			// A missing field gives the key "null"; an unmatched key gives a null serviceid, which
			// is still set.
			String value = String.valueOf(values.get(cbrField));
			String serviceid = cbrs.get(value);
			sdo.set(xpath, serviceid);
			// The immuneServiceid value is removed before the new serviceid is set on the context.
			if (context != null) {
				context.removeDelocalizedValue("immuneServiceid");
				AdaptorHelper.setServiceid(context, serviceid);
			}
		}
	}
	
	private Class getValueTypeClass(String xpath) throws ParserException {
		Class cls = String.class;
		String xpath_inInter = xpath;
		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);
		String type = getValueType(xpath_inInter, pro);
		if (type == null || type.trim().length() <= 0)
			return cls;
		// Only first letters i, f and d map to number classes; every other type, and a missing
		// one, gives String.
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			return Integer.class;
		case 'f':
			return Float.class;
		case 'd':
			return Double.class;
		}
		return cls;
	}
	
	/**
	 * Reads a local file into bytes, parses it with "" as the parent tag and prints the result.
	 */
	public static void main(String[] args) throws ParserException {
		
		byte[] content = new byte[2048];
		File file = new File("C:\\request.txt");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			InputStream fin = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[2048];
			int len;
			while ((len = fin.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
			content = bout.toByteArray();
			bout.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		JSONParser parser = new JSONParser();
		parser.init(content);
		try {
			Map map = parser.parse("");
			printMap(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	@SuppressWarnings("unchecked")
	private static void printMap(Map map) {
		Set set = map.keySet();
		List list = new ArrayList();
		list.addAll(set);
		// Sorting the keys makes nested paths print next to their parents.
		Collections.sort(list);
		Object object;
		String key;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			object = iter.next();
			key = object.toString();
			System.out.println(key + " : " + map.get(key));
		}
		
		
	}
}
