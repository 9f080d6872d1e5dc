/*
 * Turns a hand-scanned XML byte stream into a map from runtime xpath to text, then converts that
 * map into a service data object using per-node metadata. readXmlContent walks tags with a stack
 * of StackItem entries, and the isCD flag picks between two ways of naming and indexing repeated
 * elements. init picks a metadata branch from a switch field in the parsed values and builds the
 * MappingHelper. getSDO types, dictionary-maps and relocates each value, and operate fills
 * expression and routing fields. check applies required and nullable rules to the same values map.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.ISDOWithAttr;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.util.BString;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.NXml2SDOParser;
import com.dc.governance.metadata.interfaces.exception.InvalidDataException;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class NXMLParser extends NXml2SDOParser {

	private static MyLog logger = MyLogHelper.getFactory().getLog(
			NXMLParser.class);

	/**
	 * Attributes of the mid-level structure keyed by metadata xpath; used as a fallback for type
	 * and date format, and preferred over node attributes when an ISDOWithAttr receives a value.
	 */
	protected Map<BString, Properties> xpath_midAttr = new HashMap<BString, Properties>();

	/**
	 * Attributes of the interface nodes keyed by metadata xpath; this map drives typing,
	 * dictionary mapping, expressions, routing fields, required checks and record detection.
	 */
	protected Map<BString, Properties> xpath_nodeAttr = new HashMap<BString, Properties>();

	protected Map<String, String> mid_sdoXpath = new HashMap<String, String>();
	
	/**
	 * Per-branch versions of mid_sdoXpath, keyed by switch branch name; init swaps the chosen one
	 * into mid_sdoXpath.
	 */
	protected Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String, Map<String, String>>();

	/**
	 * When non-null, init reads this key from the parsed values to choose a switch branch; when
	 * null, the default maps stay in place.
	 */
	protected String switchFieldExpression;

	/**
	 * Per-branch attribute maps; isArray and isRecord also search all of these when the active map
	 * lacks an xpath.
	 */
	protected Map<String, Map<BString, Properties>> switchMap_xpath_midAttr = new HashMap<String, Map<BString, Properties>>();

	protected Map<String, Map<BString, Properties>> switchMap_xpath_nodeAttr = new HashMap<String, Map<BString, Properties>>();
	
	/**
	 * Per-branch source and destination array path maps, installed into src_path_mid_array and
	 * des_mid_path_array by init.
	 */
	protected Map<String,Map<String,String>> src_path_mid_arrays = new HashMap<String,Map<String,String>>();
	protected Map<String,Map<String,String>> des_mid_path_arrays = new HashMap<String,Map<String,String>>();

	/**
	 * Switch field expression to (branch key to accepted values), where one value string may hold
	 * alternatives separated by '|'.
	 */
	protected Map<String, Map<String, String>> switchs = new HashMap<String, Map<String, String>>();
	
	/**
	 * Branch key to the field expression of a nested switch that must be resolved to reach the
	 * final branch.
	 */
	protected Map<String, String> nodenameExpr = new HashMap<String, String>();
	
	/**
	 * Active array path map; in plain mode, isArray treats a known node that is absent here as not
	 * an array.
	 */
	protected Map<String,String> src_path_mid_array = new HashMap<String,String>();
	protected Map<String,String> des_mid_path_array = new HashMap<String,String>();
	protected Map<String,String> src_path_mid_normal = new HashMap<String,String>();
	
	private MappingHelper mapping = null;
	
	private HashMap<String, StackItem> xmlArrayNode = new HashMap<String, StackItem>();
	
	/**
	 * Next array index per runtime xpath. Entries are never cleared, so counting continues across
	 * every parse done by this instance.
	 */
	private HashMap<BString,AtomicInteger> indexs = new HashMap<BString, AtomicInteger>();
	
	/**
	 * Must run before getSDO or operate, because only here is `mapping` created and both of them
	 * dereference it.
	 */
	protected void init(Map<BString, Object> contextValues) throws ParserException {
		if (switchFieldExpression != null) {
			// get the condition of switch
			Map<String, String> expreValues = switchs.get(switchFieldExpression);
			Object switchValue = contextValues.get(new BString(switchFieldExpression));
			if(switchValue != null){
				_travalExpr(expreValues, switchValue,contextValues);
			}else{
				// With no switch value present, the "normal" branch is used if it exists;
				// otherwise the default maps stay.
				String switchKey = "normal";
				if(mid_sdoXpaths.containsKey(switchKey)){
					this.mid_sdoXpath = mid_sdoXpaths.get(switchKey);
					this.xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
					this.xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);
					this.src_path_mid_array = src_path_mid_arrays.get(switchKey);
					this.des_mid_path_array = des_mid_path_arrays.get(switchKey);
				}
			}
			// The generated class fills src_path_mid_normal only without a switch; take it from
			// the chosen branch.
			src_path_mid_normal = MetaStructHelper.loadNormalMap(xpath_nodeAttr);
		}
		mapping = new MappingHelper(src_path_mid_array,src_path_mid_normal,des_mid_path_array,mid_sdoXpath);
	}
	
	/**
	 * Resolves a switch value to a branch and installs that branch's maps. A branch listed in
	 * nodenameExpr is not final: its expression names another switch field whose value is read
	 * from contextValues, and the method recurses on it. A missing nested value throws
	 * ParserException. For example, a value "A" matching entry b1="A|B" with b1 mapped to
	 * "/body/sub" continues with the value found at "/body/sub".
	 */
	private void _travalExpr(Map<String,String> expreValues,Object switchValue,Map<BString, Object> contextValues) throws ParserException{
		String switchKey = getSwitchKey(switchValue, expreValues);
		// No branch matched, so fall back to "normal" when present and stop without recursing.
		if(switchKey==null){
			switchKey = "normal";
			if(mid_sdoXpaths.containsKey(switchKey)){
				this.mid_sdoXpath = mid_sdoXpaths.get(switchKey);
				this.xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
				this.xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);
				this.src_path_mid_array = src_path_mid_arrays.get(switchKey);
				this.des_mid_path_array = des_mid_path_arrays.get(switchKey);
			}
			return;
		}
		String expr = nodenameExpr.get(switchKey);
		if(expr==null){
			this.mid_sdoXpath = mid_sdoXpaths.get(switchKey);
			this.xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
			this.xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);
			this.src_path_mid_array = src_path_mid_arrays.get(switchKey);
			this.des_mid_path_array = des_mid_path_arrays.get(switchKey);
		}else{
			Map<String, String> _expreValues = switchs.get(expr);
			Object _switchValue = contextValues.get(new BString(expr));
			if(_switchValue==null){
				String string = "the value of switchField " + expr + " is null!";
				logger.error(string);
				throw new ParserException(string);
			}
			_travalExpr(_expreValues, _switchValue, contextValues);
		}
	}

	/**
	 * Returns the key of the first entry whose value matches the switch value, ignoring case. The
	 * search follows map iteration order, and null means no entry matched.
	 */
	protected String getSwitchKey(Object switchValue,
			Map<String, String> exprValues) {
		String value = String.valueOf(switchValue);
		Set<Entry<String, String>> entrySet = exprValues.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String vs = entry.getValue();
			// Values longer than one character are split on '|' and each alternative is compared,
			// so "A|b" matches both "a" and "B".
			if (vs.split("|").length > 1) {
				String[] values = vs.split("\\|");
				for (String v : values) {
					if (v.equalsIgnoreCase(value)) {
						return entry.getKey();
					}
				}
			} else {
				if (entry.getValue() != null&&entry.getValue().equalsIgnoreCase(value)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Builds the SDO one parsed value at a time. Entries whose metadata gives no type, or whose
	 * type is array, are skipped. Entries with no node attributes or no destination mapping are
	 * also skipped. A date type lacking any format makes getValueType throw ParserException out of
	 * this method. Expression and routing fields are applied last, so they overwrite earlier
	 * values at the same destination.
	 */
	protected IServiceDataObject getSDO(Map values, IBaseContext context,
			boolean hasExpression) throws ParserException {
		IServiceDataObject sdo = DataFactory.newServiceDataObject();
		Set<Entry<BString, Object>> entrySet = values.entrySet();
		for (Entry<BString, Object> entry : entrySet) {
			BString xpathInInter = entry.getKey();
			Object value = entry.getValue();
			try {
				// A value that fails to parse as a date or a number keeps its raw string.
				value = getValue(xpathInInter, String.valueOf(entry.getValue()));
				if(value==null){
					continue;
				}
			} catch (ParseException e) {
				// do nothing;
			} catch (NumberFormatException e) {
				// do nothing;
			}
			// Runtime keys carry array indexes, while metadata is keyed by the result of
			// filterIndex.
			BString filterIndex = MappingHelper.filterIndex(xpathInInter);
			Properties nodeAttrs = xpath_nodeAttr.get(filterIndex);
			//not in standard in
			if(nodeAttrs == null){
				continue;
			}
			String source_dict = nodeAttrs.getProperty("source_dict");
			String dest_dict = nodeAttrs.getProperty("dest_dict");
			value = dictmapping(value, source_dict, dest_dict);
			//mapping
			String desXpath ;
			Object object = nodeAttrs.get("isSdoHeader");
			// SDO header nodes keep their interface xpath unchanged as the destination, and the
			// mapping is not consulted.
			if(object != null && ((String)object).equalsIgnoreCase("true")){
				desXpath = xpathInInter.toString();
			}else{
				desXpath = mapping.getDesXpath(xpathInInter.toString());
			}
			//标准结构中存在，接口中不存在的字段
			if(desXpath==null){
				logger.warn("no mapping node in SDO metastruct relation to xpath  [" + xpathInInter +"] in interface metastruct,or not be sdoheader.");
				continue;
			}
			if(sdo instanceof ISDOWithAttr){
				Properties attrs = xpath_midAttr.get(filterIndex);
				// Mid-structure attributes take precedence; node attributes are used only when the
				// mid structure has none for this xpath.
				attrs = attrs==null?xpath_nodeAttr.get(filterIndex):attrs;
				((ISDOWithAttr) sdo).set(desXpath, value, attrs);
			}else{
				sdo.set(desXpath, value);
			}
		}
		if (hasExpression)
			operate(sdo, values, context);
		return sdo;
	}

	/**
	 * For every node with a non-blank expression, evaluates it against the raw parsed values map,
	 * with the result class taken from the node's type. The result is then dictionary-mapped and
	 * written at the mapped destination, or at the node's own xpath when unmapped. Nodes without
	 * an expression but with a cbrfield attribute get a routed service id instead.
	 */
	protected void operate(IServiceDataObject sdo, Map values,
			IBaseContext context) throws ParserException {
		Set<Entry<BString, Properties>> entrySet = xpath_nodeAttr.entrySet();
		for (Entry<BString, Properties> entry : entrySet) {
			BString xpath = entry.getKey();
			Properties pro = entry.getValue();
			String property = pro.getProperty("expression");
			if (property != null && property.trim().length() > 0) {
				// 创建为每一个方法 都创建一个无状态公用的引擎
				IExpressionEngine expressionEngine = JEXLExpressionImpl.getExpressionEngine();
				Object value = null;
				value = expressionEngine.evulate(property, values,
						getValueTypeClass(xpath));
				String source_dict = pro.getProperty("source_dict");
				String dest_dict = pro.getProperty("dest_dict");
				value = dictmapping(value, source_dict, dest_dict);
				String sdoxpath = mapping.getDesXpath(xpath.toString());
				sdoxpath=(sdoxpath == null?xpath.toString():sdoxpath);
				sdo.set(sdoxpath, value);
			} else {
				if(pro.getProperty("cbrfield")!=null){
					setCBRField(sdo,values,xpath.toString(),pro,context);
				}
			}
		}
	}

	/**
	 * Only the first letter of the type decides the class: 'i' gives Integer, 'f' Float, 'd'
	 * Double (a date type included). Any other type, or none, gives String.
	 */
	private Class getValueTypeClass(BString xpath)
			throws ParserException {
		Class cls = String.class;
		BString xpath_inInter = xpath;
		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);
		String type = getValueType(xpath_inInter, pro);
		if(type!=null&&type.trim().length()>0){
			switch (type.toLowerCase().charAt(0)) {
			case 'i':{
				return Integer.class;
			}
			case 'f':{
				return Float.class;
			}
			case 'd':{
				return Double.class;
			}
			default:
				/* 默认当做string处理 */
				return String.class;
			}
		}
		return cls;
	}
	
	/**
	 * Looks up the value of the cbrfield node in the cbrmode table and writes the resulting
	 * service id at this node's xpath. With a context, the "immuneServiceid" value is removed
	 * before the service id is set there. For example, cbrmode "01:svcA;02:svcB" with field value
	 * "02" yields "svcA" for "01" and "svcB" for "02". An unmatched value, including a missing
	 * field (read as "null"), sets null.
	 */
	private void setCBRField(IServiceDataObject sdo, Map values, String xpath,Properties pro,IBaseContext context){
		String cbrField = pro.getProperty("cbrfield");
		String cbrMode = pro.getProperty("cbrmode");
		if(cbrField!=null&&cbrMode!=null){
			Map<String,String> cbrs = _parseCBRMode(cbrMode);
			String value = String.valueOf(values.get(new BString(cbrField)));
			String serviceid = cbrs.get(value);
			sdo.set(xpath, serviceid);
			if(context!=null){
				context.removeDelocalizedValue("immuneServiceid");
				AdaptorHelper.setServiceid(context, serviceid);
			}
		}
	}
	
	/**
	 * Parses "value:service" pairs separated by ';', trimming both sides. A later duplicate value
	 * replaces the earlier one.
	 */
	Map<String,String> _parseCBRMode(String cbrmode){
		Map<String,String> cbrs = new HashMap<String, String>();
		String[] mode = cbrmode.split(";");
		for (int i = 0; i < mode.length; i++) {
			String modeDesc = mode[i].trim();
			String[] items = modeDesc.split(":");
			String value = items[0].trim();
			String cbrservicename = items[1].trim();
			cbrs.put(value, cbrservicename);
		}
		return cbrs;
	}

	/**
	 * Returns true or throws. Array-typed nodes are exempt. A required node must be present either
	 * under its exact xpath or as a non-null indexed key. A non-nullable node needs a non-null
	 * value found the same way.
	 */
	protected boolean check(Map values) throws InvalidDataException {
		Set<Entry<BString, Properties>> entrySet = xpath_nodeAttr.entrySet();
		for (Entry<BString, Properties> entry : entrySet) {
			BString xpath = entry.getKey();
			Properties pro = entry.getValue();
			String requiredAttr = pro.getProperty("required");
			String nullableAttr = pro.getProperty("nullable");
			String type = pro.get("type")==null?"":(String)pro.get("type");
			if (!type.equals("array")) { // exclude
				if (requiredAttr != null
						&& requiredAttr.trim().equalsIgnoreCase("true")
						&& values.containsKey(xpath) == false
						&& !hasIndexedValue(values, xpath)) {
					logger.error("the field named " + pro.getProperty("name")
							+ " is required!");
					throw new InvalidDataException("element with xpath "+xpath+" in data "
							+ " is required!");
				}
				if (nullableAttr != null
						&& nullableAttr.trim().equalsIgnoreCase("false")
						&& values.get(xpath) == null
						&& !hasIndexedValue(values, xpath)) {
					throw new InvalidDataException("element with xpath "+xpath+" in data "
							+ " is not nullable!");
				}
			}
		}
		return true;
	}
	
	/**
	 * Accepts keys that reduce to the given xpath through MappingHelper.filterIndex and hold a
	 * non-null value, which covers values stored under indexed array paths.
	 */
	private boolean hasIndexedValue(Map values, BString xpath) {
		for (Object key : values.keySet()) {
			if (key instanceof BString && MappingHelper.filterIndex((BString) key).equals(xpath)
					&& values.get(key) != null) {
				return true;
			}
		}
		return false;
	}
	
	protected Map<BString, Object> readCD(InputStream in, Stack stack) throws IOException {
		return readXmlContent(in,stack);
	}
	
	/**
	 * Plain mode: whether a node is an array comes from the metadata maps, not from the tag name.
	 */
	protected Map<BString, Object> readXml(InputStream in, Stack stack) throws IOException {
		return readXmlContent(in,false,stack);
	}
	
	/**
	 * Uses a private stack and clears it afterwards, so stack state never crosses calls (unlike
	 * the indexs counters).
	 */
	protected Map<BString, Object> readXml(InputStream in) throws IOException {
		Stack stack = new Stack();
		try{
			return readXmlContent(in,false,stack);
		}finally{
			stack.clear();
		}
	}

	/**
	 * CD mode: "array" tags mark arrays, and field or array tags under a data element take that
	 * element's name attribute.
	 */
	protected Map<BString, Object> readXmlContent(InputStream in,Stack stack) throws IOException {
		return readXmlContent(in,true,stack);
	}
	
	/**
	 * Each pass takes the next tag text ending at '>' (anything before '<' is dropped), then reads
	 * the following text up to '<' as content. Self-closing tags are pushed and popped at once and
	 * store nothing. A closing tag stores the preceding content under the xpath of the still-open
	 * stack before popping. For example, "<a><b>x</b></a>" yields "/a/b" mapped to "x".
	 */
	protected Map<BString, Object> readXmlContent(InputStream in,boolean isCD,Stack stack) throws IOException {
		Map<BString, Object> contextValues = new HashMap<BString, Object>();
		BString tag = null;
		String content = null;
		while ((tag = readToChar(in, (byte)'>')).length() > 0) {
			int l;
			if ((l = tag.indexOf('<')) != -1) {
				tag = tag.substring(l + 1);
			}
			// Checked before attributes are stripped, so in '<field name="a"/>' the trailing '/'
			// is still seen.
			boolean isLeaf = tag.endsWith('/');
			Properties pro = null;
			int i;
			if ((i = tag.indexOf(" ")) != -1) {
				pro = getProperties(tag);
				tag = tag.substring(0, i);
			}
			StackItem item = null;
			if (isLeaf) {
				if (tag.equals(new BString("array"))) {
					item = new StackItem(tag, true);
				} else {
					item = new StackItem(tag);
				}
				push(item,isCD,stack);
				pop(isCD,stack);
			} else if (tag.indexOf("/") == 0) {
				tag = tag.substring(1); // no use for it
				// Text holding a CRLF is treated as formatting between elements and is not stored;
				// blank text is dropped as well.
				if (content.indexOf("\r\n") == -1) { // exclude the '\r' or '\n'
					BString xpath = getXpath(stack);
					if (content != null && content.trim().length() > 0) {
						contextValues.put(xpath, content);
					}
				}
				pop(isCD,stack);
			} else {
				if(isArray(tag,isCD,stack)){
					item = new StackItem(tag, true, pro);
				}else{
					item = new StackItem(tag, pro);
				}
				// The XML declaration is left when the encoding is not read from it (root
				// "encoding"); like XMLParser, it is not pushed.
				if (tag.indexOf("?xml") != 0)
					push(item,isCD,stack);
			}
			content = readAllToChar(in, (byte)'<');
		}
		return contextValues;
	}
	
	/**
	 * CD mode decides by the tag name alone. In plain mode, a node found in the active node
	 * attributes but absent from src_path_mid_array is not an array. Otherwise the attributes come
	 * from the active maps, or from any switch branch, and the node is an array when either type
	 * attribute is "array".
	 */
	protected boolean isArray(BString tagName,boolean isCD,Stack stack){
		BString xpath = getXpath(stack).append('/').append(tagName);
		xpath = MappingHelper.filterIndex(xpath);
		if(isCD){
			if(tagName.toString().equalsIgnoreCase("array")){
				return true;
			}
		}else{
			Properties pro = xpath_nodeAttr.get(xpath);
			if(pro!=null&&!src_path_mid_array.containsKey(xpath.toString())){
				return false;
			}else{
				if(pro==null){
					pro = getAttributesInSwitchMode(xpath, switchMap_xpath_nodeAttr);
				}
				Properties pro1 = xpath_midAttr.get(xpath);
				if(pro==null){
					pro1 = getAttributesInSwitchMode(xpath, switchMap_xpath_midAttr);
				}
				if(pro!=null&&pro.get("type")!=null&&((String)pro.get("type")).trim().equalsIgnoreCase("array")){
					return true;
				}else if(pro1!=null&&pro1.get("type")!=null&&((String)pro1.get("type")).trim().equalsIgnoreCase("array")){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns attributes from the first branch that knows the xpath. The branch order is HashMap
	 * iteration order, so with several matching branches the choice is not fixed.
	 */
	public Properties getAttributesInSwitchMode(BString xpath,Map<String, Map<BString, Properties>> switchMap){
		Properties pro = null;
		if(switchMap.size()==0){
			return null;
		}else{
			Set<Entry<String, Map<BString, Properties>>> entrySet = switchMap.entrySet();
			for(Entry<String, Map<BString, Properties>> entry:entrySet){
				Map<BString, Properties> _interface = entry.getValue();
				if(_interface.containsKey(xpath)){
					return _interface.get(xpath);
				}
			}
		}
		return pro;
	}

	/**
	 * Splits on spaces and keeps key="value" tokens with the quotes removed. For example, 'data
	 * name="body" type="x"' gives name=body and type=x. A tag with a single token yields null.
	 */
	protected Properties getProperties(BString tagWithAttr) throws IOException {
		Properties pro = null;
		LinkedList<String> strSplitBySpace = new LinkedList<String>();
		String[] array = tagWithAttr.split(" ");
		for (int i = 0; i < array.length; i++) {
			String item = array[i];
			if (item.trim().length() > 0)
				strSplitBySpace.add(item);
		}
		if (strSplitBySpace.size() > 1)
			pro = new Properties();
		while (!strSplitBySpace.isEmpty()) {
			String str = strSplitBySpace.remove();
			// Now does not care whether ' ' in the node attribute
			if (str.contains("=\"")) {
				String[] expressions = str.split("=\"");
				String key = expressions[0].trim();
				String value = expressions[1].trim();
				value = value.substring(0, value.length() - 1);
				pro.setProperty(key, value);
			}
		}
		return pro;
	}
	
	/**
	 * Returns null when metadata gives no type, which makes getSDO skip the entry.
	 */
	private Object getValue(BString xpath, String value)
			throws ParseException,ParserException {
		BString xpath_inInter = xpath;
		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);
		String type = getValueType(xpath_inInter, pro);
		if(type!=null&&type.trim().length()>0){
			return processData(value, type, pro);
		}
		return null;
	}
	
	/**
	 * Takes the node's type, falling back to the mid-structure type when the node's is blank. For
	 * dates, the node's format wins over the mid format. The chosen format is written back into
	 * the node attributes, which is where processData reads it, and a date type with no format
	 * anywhere throws.
	 */
	private String getValueType(BString xpath, Properties nodeAttr) throws ParserException{
		String format = null;
		String type = null;
		Properties midAttr = null;
		if (nodeAttr != null) {
			type = (String) nodeAttr.get("type");
			format = nodeAttr.getProperty("format");
			if (type == null || type.trim().length() == 0) {
				midAttr = xpath_midAttr.get(xpath);
				if (midAttr != null) {
					type = midAttr.getProperty("type");
				}
			}
			// Copies the node's date format into the mid attributes so both sets agree.
			if (midAttr != null && type != null && type.equalsIgnoreCase("date")
					&& format != null && format.trim().length() > 0) {
				midAttr.setProperty("format", format);
			}
		}
		if (type != null && type.equalsIgnoreCase("date")) {
			format = format != null && format.trim().length() > 0 ? format
					: (midAttr != null ? midAttr.getProperty("format") : null);
			if (format == null){
				throw new ParserException("the field with xpath "+xpath+" is dateType,but has no format attr!");
			}
			nodeAttr.setProperty("format", format);
		}
		return type;
	}
	
	/**
	 * process data by the type
	 */
	private Object processData(String value, String type, Properties pro) throws ParseException {
		// The first letter selects the conversion. Any type starting with 'i' parses as Integer
		// and any with 'f' as Float. A 'd' type other than date or double (for example "decimal")
		// falls through and keeps the raw string.
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			return Integer.parseInt(value);
		case 'f':
			return Float.parseFloat(value);
		case 'd':{
			if (type.equalsIgnoreCase("date")) {
				String format = (String) pro.get("format");
				SimpleDateFormat sd = new SimpleDateFormat(format);
				return sd.parse(value);
			}else if(type.equalsIgnoreCase("double")){
				return Double.parseDouble(value);
			}
			break;
		}
		default:
			// do nothing;
		}
		// Array nodes carry no scalar value, so they return null and getSDO skips them.
		if(type.equalsIgnoreCase("array")){
			return null;
		}
		return value;
	}

	/**
	 * Joins the stack from bottom to top; array items add their current index, so a stack a, list
	 * (array, index 1), b gives "/a/list[1]/b".
	 */
	protected BString getXpath(Stack stack) {
		BString xpath = new BString("");
		for (int i = 0; i < stack.size(); i++) {
			StackItem item = (StackItem) stack.get(i);
			BString tagName = item.getTagName();
			if (item.isArray) {
				xpath = xpath.append('/').append(tagName.getBytes())
						.append('[').append(item.getArrayIndex())
						.append(']');
			} else {
				xpath = xpath.append('/').append(tagName);
			}
		}
		if(logger.isInfoEnabled()){
			logger.info("xpath is "+ xpath.toString());
		}
		return xpath;
	}
	
	/**
	 * Plain mode assigns array indexes from the indexs counters when a record is pushed. A
	 * non-array record under an array advances the parent's counter, keyed by the parent's runtime
	 * path cut at its last '['. An array record being pushed takes its own counter, keyed by
	 * parent path plus tag. The first use of a key gives 0 and later uses give 1, 2, and so on.
	 */
	protected void push(StackItem item,boolean isCD,Stack stack){
		if(isCD){
			push(item,stack);
		}else{
			BString runtimeparentxpath = getXpath(stack);
			BString parentxpath = MappingHelper.filterIndex(runtimeparentxpath);
			BString tagName = item.getTagName();
			BString currentxpath = parentxpath.append('/').append(tagName);
			if (stack.size() > 0) {
				StackItem top = (StackItem) stack.peek();
				if (top != null) {
					BString arrayRuntimeXpath = new BString();
					if (isRecord(currentxpath) && top.isArray && !item.isArray) { // parentNode
						arrayRuntimeXpath = runtimeparentxpath.substring(0, runtimeparentxpath.lastIndexOf('['));
						resetArrayIndex(arrayRuntimeXpath, top);
					} else if (isRecord(currentxpath) && item.isArray) { // self
						arrayRuntimeXpath = runtimeparentxpath.append('/').append(tagName);
						resetArrayIndex(arrayRuntimeXpath, item);
					}
				}
			}
			stack.add(item);
			if(logger.isInfoEnabled()){
				logger.info("push " + item + " finish.");
			}
		}
	}
	
	/**
	 * The counter object is kept per runtime xpath, so sibling array elements under the same
	 * parent path get successive indexes.
	 */
	private void resetArrayIndex(BString xpath,StackItem arrayitem){
		AtomicInteger currentIndex = indexs.get(xpath);
		if(currentIndex==null){
			currentIndex = new AtomicInteger(0);
		}else{
			currentIndex.addAndGet(1);
		}
		arrayitem.setArrayIndex(currentIndex.get());
		indexs.put(xpath, currentIndex);
	}
	
	/**
	 * In CD mode a field or array element directly under a data element is renamed to the data
	 * element's name attribute. For example, '<data name="amount"><field>' stores its text under
	 * ".../data/amount". This needs a non-empty stack, because peek is called before pushing.
	 */
	private void push(StackItem item,Stack stack){
		/* for cd read */
		BString tagName = item.getTagName();
		if (tagName.equals(new BString("field")) || tagName.equals(new BString("array"))) {
			StackItem top = (StackItem) stack.peek();
			if (top.getTagName().equals(new BString("data"))) {
				String nameAttr = top.getProperty("name");
				item.SetTagName(new BString(nameAttr));
			}
		}
		/* for cd read finish */
		stack.add(item);
		if(logger.isInfoEnabled()){
			logger.info("push " + item + " finish.");
		}
	}
	
	/**
	 * Popping a child of an array item advances that array's index, so each child starts a new
	 * element: the first child uses index 0 and the next uses 1.
	 */
	private void cdpop(Stack stack){
		StackItem it = (StackItem) stack.pop();
		if (stack.size() > 0) {
			StackItem top = (StackItem) stack.peek();
			if (top.isArray) {
				top.indexAdd();
			}
		}
		if(logger.isInfoEnabled()){
			logger.info("pop " + it + " finish.");
		}
	}

	protected void pop(boolean isCD,Stack stack) {
		if(isCD){
			cdpop(stack);
		}else{
			// Plain mode only removes the top; its indexes were already assigned at push time.
			StackItem item = (StackItem) stack.pop();
		}
	}

	/**
	 * A node is a record when is_struct is "false", or when is_record is "true", or when it has
	 * neither a metadataid nor an isSdoHeader attribute. A node with no attributes in any map is
	 * never a record.
	 */
	private boolean isRecord(BString xpath) {
		boolean result = false;
		boolean isRecord = false;
		boolean noAttrs = false;
		Properties attrs = xpath_nodeAttr.get(xpath);
		if (attrs == null) {
			attrs = getAttributesInSwitchMode(xpath, switchMap_xpath_nodeAttr);
		}
		if (attrs != null) {
			String _isStructArray = attrs.getProperty("is_struct");
			if (_isStructArray != null && _isStructArray.equalsIgnoreCase("false")) {
				isRecord = true;
			} else {
				String _isRecord = attrs.getProperty("is_record", "false");
				isRecord = _isRecord.equalsIgnoreCase("true");
			}
			String _metadataid = attrs.getProperty("metadataid", "");
			String _isSdoheader = attrs.getProperty("isSdoHeader", "");
			// a node without metadata id and sdo header flag is treated as a record
			noAttrs = _metadataid.length() == 0 && _isSdoheader.length() == 0;
			result = isRecord || noAttrs;
		}
		return result;
	}
	
	/**
	 * One open element on the parse stack: its tag name, its tag attributes, and for arrays the
	 * index that getXpath writes into the runtime xpath.
	 */
	public class StackItem {
		private BString imteName;
		private Properties pro = new Properties();
		private boolean isArray = false;
		private int arrayIndex=0;
		
		public StackItem(BString itmeName, boolean isArray) {
			this.imteName = itmeName;
			this.isArray = isArray;
		}
		
		public StackItem(BString itmeName, boolean isArray,Properties pro) {
			this.imteName = itmeName;
			this.isArray = isArray;
			this.pro = pro;
		}
		
		public StackItem(BString itmeName,Properties pro) {
			this(itmeName, false,pro);
		}
		
		public StackItem(BString itmeName) {
			this(itmeName, false);
		}
		
		public void SetTagName(BString tag){
			this.imteName = tag;
		}
		
		public void addProperty(String key,String value){
			pro.setProperty(key, value);
		}
		
		public String getProperty(String proName){
			return pro.getProperty(proName);
		}
		
		public boolean isArray(){
			return isArray;
		}
		
		public int getArrayIndex(){
			return arrayIndex;
		}
		
		public void indexAdd(){
			arrayIndex++;
		}
		
		public BString getTagName() {
			return imteName;
		}

		/**
		 * Array items append their index directly, for example "list2", for log output.
		 */
		public String toString() {
			String value = "";
			if(isArray){
				value = imteName.toString() + arrayIndex;
			}else{
				value = imteName.toString();
			}
			return value;
		}

		public void setArrayIndex(int currentIndex) {
			this.arrayIndex = currentIndex;
		}
	}

	/**
	 * Copies a file's bytes into an in-memory stream and parses it in CD mode, discarding the
	 * result.
	 */
	static class Main{
		public static void main(String[] args) throws IOException {
			NXMLParser parser = new NXMLParser();
	        String fileName = "E:\\sample\\test.xml";
	        InputStream in = readFile(fileName);
	        Stack stack = new Stack();
	        parser.readXmlContent(in,stack);
		}
		private static InputStream readFile(String fileName) throws IOException{
			File file = new File(fileName);  
	        InputStream in = new FileInputStream(file);  
	        byte[] msg = new byte[(int)file.length()];
	        in.read(msg);
	        return new ByteArrayInputStream(msg);
		}
	}
}
