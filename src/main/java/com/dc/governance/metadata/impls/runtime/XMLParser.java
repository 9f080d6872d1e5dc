/*
 * Parses an XML message into a map from runtime xpath (such as /req/list[1]/amt) to text, then
 * builds a service data object from that map using metadata keyed by index-free definition xpaths.
 * readXmlContent scans the stream tag by tag over a Stack of StackItem; push assigns array indexes
 * from the per-message counters in indexs, and getXpath renders each path. After the scan it sets
 * aliasMapping, which both getSDO and check need. init must run before getSDO: it selects the
 * active mapping tables from the switch value in the context and builds the MappingHelper and
 * ParserRuntimeHelper that process relies on. getSDO converts and maps each value, then evaluates
 * expression fields and content-based routing, while check enforces the required and nullable
 * flags.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.ISDOWithAttr;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.SDO;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.selfjoin.ParserRuntimeHelper;
import com.dc.governance.metadata.interfaces.exception.InvalidDataException;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-message state in instance fields (exp, indexs, the active mapping tables,
 * aliasMapping), so one instance is meant to process one message at a time.
 */
public class XMLParser extends Xml2SDOParser {
	private static MyLog logger = MyLogHelper.getFactory().getLog(
			XMLParser.class);

	/**
	 * Mid-level attributes keyed by definition xpath; used as a fallback source for type and
	 * format, and preferred over xpath_nodeAttr when attributes are passed to an ISDOWithAttr.
	 */
	protected Map<String, Properties> xpath_midAttr = new HashMap<String, Properties>();
	protected Map<String, Properties> joinSelfmappings = new HashMap<String, Properties>();
	protected Map<String, Map<String, Properties>> mappingList = new HashMap<String, Map<String, Properties>>();

	/**
	 * Main node metadata keyed by definition xpath; keys read here include type, format,
	 * metadataid, isSdoHeader, expression, cbrfield, cbrmode, required, nullable, trim,
	 * haveAttributes, is_struct, is_record, bemiddle, source_dict and dest_dict.
	 */
	protected Map<String, Properties> xpath_nodeAttr = new HashMap<String, Properties>();
	protected Map<String, String> mid_sdoXpath = new HashMap<String, String>();
	protected Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String, Map<String, String>>();
	/**
	 * Name of the context value whose content selects which switch variant of the tables becomes
	 * active; null means the active tables are used as they stand.
	 */
	protected String switchFieldExpression;

	/**
	 * Per-switch-key variants of the tables; init copies one variant of each into the matching
	 * active field.
	 */
	protected Map<String, Map<String, Properties>> switchMap_xpath_midAttr = new HashMap<String, Map<String, Properties>>();
	protected Map<String, Map<String, Properties>> switchMap_xpath_nodeAttr = new HashMap<String, Map<String, Properties>>();
	protected Map<String, Map<String, String>> src_path_mid_arrays = new HashMap<String, Map<String, String>>();
	protected Map<String, Map<String, String>> des_mid_path_arrays = new HashMap<String, Map<String, String>>();
	/**
	 * Switch field name to a map from switch key to its accepted values, written as one value or
	 * several separated by '|'.
	 */
	protected Map<String, Map<String, String>> switchs = new HashMap<String, Map<String, String>>();

	/**
	 * Switch key to a further switch field name, for a selection made in more than one level.
	 */
	protected Map<String, String> nodenameExpr = new HashMap<String, String>();
	protected Map<String, String> src_path_mid_array = new HashMap<String, String>();
	protected Map<String, String> des_mid_path_array = new HashMap<String, String>();
	protected MappingHelper mapping = null;
	private HashMap<String, StackItem> xmlArrayNode = new HashMap<String, StackItem>();
	/**
	 * Counter per runtime array xpath, handed out by resetArrayIndex and cleared whenever a root
	 * element is pushed.
	 */
	private HashMap<String, AtomicInteger> indexs = new HashMap<String, AtomicInteger>();
	/**
	 * Created by the first readXmlContent and reused after that, so namespace attributes seen in
	 * later messages are not added.
	 */
	protected XMLNameSapceMapping aliasMapping = null;
	protected ParserRuntimeHelper prh = null;

	/**
	 * If the switch value is missing from the context, the "normal" variant is used when it
	 * exists; otherwise the active tables are kept unchanged. The helpers are always rebuilt from
	 * whichever tables end up active, so the tables must be populated before this call.
	 */
	protected void init(Map<String, Object> contextValues)
			throws ParserException {
		if (switchFieldExpression != null) {
			Map<String, String> expreValues = switchs
					.get(switchFieldExpression);

			Object switchValue = contextValues.get(switchFieldExpression);
			if (switchValue != null) {
				_travalExpr(expreValues, switchValue, contextValues);
			} else {
				String switchKey = "normal";
				if (mid_sdoXpaths.containsKey(switchKey)) {
					mid_sdoXpath = mid_sdoXpaths.get(switchKey);
					xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
					xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);
					src_path_mid_array = src_path_mid_arrays.get(switchKey);
					des_mid_path_array = des_mid_path_arrays.get(switchKey);
				}
			}

		}

		// Only nodes that carry a metadataid get an entry in this normal map.
		Map<String, String> src_path_mid_normal = loadNormalMap(xpath_nodeAttr);
		mapping = new MappingHelper(src_path_mid_array, src_path_mid_normal,
				des_mid_path_array, mid_sdoXpath);
		prh = new ParserRuntimeHelper(xpath_nodeAttr, joinSelfmappings);
	}

	/**
	 * Resolves the switch key and activates its tables, recursing through nodenameExpr for nested
	 * selection. Example: switchs["txCode"] = {"A": "01|02"}; context txCode = "02" gives key "A";
	 * if nodenameExpr["A"] = "subCode", the lookup repeats with switchs["subCode"] and the context
	 * value of subCode. The recursion stops only when a key has no nested field or when no key
	 * matches.
	 */
	private void _travalExpr(Map<String, String> expreValues,
			Object switchValue, Map<String, Object> contextValues)
			throws ParserException {
		String switchKey = getSwitchKey(switchValue, expreValues);
		if (switchKey == null) {
			switchKey = "normal";

			if (mid_sdoXpaths.containsKey(switchKey)) {
				mid_sdoXpath = mid_sdoXpaths.get(switchKey);
				xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
				xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);
				src_path_mid_array = src_path_mid_arrays.get(switchKey);
				des_mid_path_array = des_mid_path_arrays.get(switchKey);
			}
			return;
		}
		// A key without a nested field is final, so its variants are activated directly.
		String expr = nodenameExpr.get(switchKey);
		if (expr == null) {
			mid_sdoXpath = mid_sdoXpaths.get(switchKey);
			xpath_midAttr = switchMap_xpath_midAttr.get(switchKey);
			xpath_nodeAttr = switchMap_xpath_nodeAttr.get(switchKey);

			src_path_mid_array = src_path_mid_arrays.get(switchKey);
			des_mid_path_array = des_mid_path_arrays.get(switchKey);
		} else {
			Map<String, String> _expreValues = switchs.get(expr);
			Object _switchValue = contextValues.get(expr);
			// A nested switch field must be present in the context, otherwise parsing fails with
			// ParserException.
			if (_switchValue == null) {
				String string = new StringBuilder("the value of switchField ")
						.append(expr).append(" is null!").toString();
				logger.error(string);
				throw new ParserException(string);
			}
			_travalExpr(_expreValues, _switchValue, contextValues);
		}

	}

	/**
	 * Compares String.valueOf(switchValue) with each accepted value, ignoring case, and returns
	 * the first matching key in HashMap iteration order. If the same value is listed under two
	 * keys, the key that is picked is unspecified. Returns null when nothing matches; a null
	 * switch value is compared as "null".
	 */
	protected String getSwitchKey(Object switchValue,
			Map<String, String> exprValues) {
		String value = String.valueOf(switchValue);

		Set<Entry<String, String>> entrySet = exprValues.entrySet();
		for (Entry<String, String> entry : entrySet) {
			String vs = entry.getValue();
			if (vs.split("|").length > 1) {
				// Each '|'-separated alternative is compared on its own.
				for (String v : vs.split("\\|")) {
					if (v.equalsIgnoreCase(value))
						return entry.getKey();
				}
			} else {
				if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(value))
					return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Example: {"/req/amt": {metadataid=AMT}, "/req/list": {type=array}} gives {"/req/amt":
	 * "AMT"}; nodes without a metadataid are left out.
	 */
	private Map<String, String> loadNormalMap(Map<String, Properties> xpathAttr) {
		Map<String, String> pat_mid_normal = new HashMap<String, String>();
		Set<Entry<String, Properties>> entrySet = xpathAttr.entrySet();
		for (Entry<String, Properties> entry : entrySet) {
			String path = entry.getKey();
			Properties attr = entry.getValue();
			String mid = attr.getProperty("metadataid");
			if (mid != null)
				pat_mid_normal.put(path, mid);
		}
		return pat_mid_normal;
	}

	/**
	 * Builds an IServiceDataObject from the parsed xpath values.
	 * 
	 * @param values
	 * @param context
	 * @param hasExpression
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected IServiceDataObject getSDO(Map values, IBaseContext context,
			boolean hasExpression) throws ParserException {
		// exp is cleared so that expression targets from the previous message do not carry over;
		// extractExpression then registers every expression or CBR node before process adds array
		// occurrences.
		exp.clear();
		if (hasExpression)
			extractExpression();
		// aliasMapping is only set by readXmlContent, so a read must come before this call.
		values = aliasMapping.filterXpathWithAlias(values);
		IServiceDataObject sdo = DataFactory.newServiceDataObject();
		Set<Entry<String, Object>> entrySet = values.entrySet();
		Iterator it = entrySet.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = (Entry<String, Object>) it.next();
			String xpathInInter = entry.getKey();
			Object value = entry.getValue();
			// Ordinary entries look up their metadata by the index-free path from
			// MappingHelper.filterIndex; self-join children instead use the leaf definition path
			// supplied by prh.
			if (!prh.isSelfChild(xpathInInter)) {
				try {
					// getValue returns null when the node has no type or its type is array, and
					// process then writes nothing, so untyped fields never reach the SDO.
					value = getValue(xpathInInter,
							String.valueOf(entry.getValue()));
				} catch (ParseException e) {
				}
				String filterIndex = MappingHelper.filterIndex(xpathInInter);
				process(sdo, xpathInInter, value, filterIndex, false);
			} else {
				String leafDefinePath = prh.getLeafDefinePath(xpathInInter);
				try {
					value = getValue(leafDefinePath,
							String.valueOf(entry.getValue()));
				} catch (ParseException e) {
				}
				process(sdo, xpathInInter, value, leafDefinePath, true);
			}
		}

		// Expressions run only after every plain value has been set, and they read their inputs
		// from the filtered values map.
		if (hasExpression)
			operate2(sdo, values, context);

		if (null != sdo && (sdo instanceof SDO)
				&& ((SDO) sdo).isEmpty()) {
			logger.warn("sdo is empty!");
		}

		return sdo;
	}

	/**
	 * Maps one value to its SDO xpath and sets it. Header nodes keep their interface xpath
	 * unchanged, and all other nodes go through the mapping helpers. Returns the node's metadata,
	 * or null when it has none, in which case nothing is written.
	 */
	protected Properties process(IServiceDataObject sdo, String xpathInInter,
			Object value, String leafDefinePath, boolean isSelfJoinChild) {
		String desXpath;
		Properties nodeAttrs = xpath_nodeAttr.get(leafDefinePath);
		if (nodeAttrs != null) {
			Object object = nodeAttrs.get("isSdoHeader");
			if (object != null && ((String) object).equalsIgnoreCase("true")) {
				desXpath = xpathInInter;
			} else {
				if (isSelfJoinChild){
					desXpath = prh.SelfJoinChildMapping(xpathInInter, mapping);	
				}
				else	
					desXpath = mapping.getDesXpath(xpathInInter);
			}
			// The runtime xpath is registered before the null check below, so an expression field
			// is still evaluated when its own converted value is null.
			String property = nodeAttrs.getProperty("expression");
			if (property != null && property.trim().length() > 0) {
				fillExpressionMap(leafDefinePath, xpathInInter);
			}
			if (value == null)
				return null;
			String source_dict = nodeAttrs.getProperty("source_dict");
			String dest_dict = nodeAttrs.getProperty("dest_dict");
			value = dictmapping(value, source_dict, dest_dict);

			// An unmapped value is dropped with a warning rather than written under some other
			// path.
			if (desXpath == null) {
				logger.warn(new StringBuilder(
						"no mapping node in SDO metastruct relation to xpath  [")
						.append(xpathInInter)
						.append("] in interface metastruct,or not be sdoheader.")
						.toString());
			} else {
				if (sdo instanceof ISDOWithAttr) {
					// Mid-level attributes win; node attributes are the fallback.
					Properties attrs = xpath_midAttr.get(leafDefinePath);
					attrs = attrs == null ? xpath_nodeAttr.get(leafDefinePath)
							: attrs;
					((ISDOWithAttr) sdo).set(desXpath, value, attrs);
				} else
					sdo.set(desXpath, value);
			}
		}
		return nodeAttrs;
	}

	/**
	 * Registers each expression or cbrfield node with an empty occurrence list. process later
	 * appends array occurrences, and operate2 uses the list size to choose between per-occurrence
	 * and single evaluation.
	 */
	protected void extractExpression() {
		Set<Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
		for (Entry<String, Properties> entry : entrySet) {
			String xpath = entry.getKey();
			Properties pro = entry.getValue();
			String property = pro.getProperty("expression");
			if ((property != null && property.trim().length() > 0)
					|| pro.getProperty("cbrfield") != null)
				fillExpressionMap(xpath, null);
		}
	}

	/**
	 * Evaluates every expression node once against values and writes each result back into values,
	 * so CBR sees computed fields. getSDO calls operate2 instead. Results depend on HashMap order
	 * whenever one expression reads another's output.
	 */
	protected void operate(IServiceDataObject sdo, Map values,
			IBaseContext context) throws ParserException {
		Set<Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
		String cbrXpath = "";
		Properties cbrPro = null;

		for (Entry<String, Properties> entry : entrySet) {
			String xpath = entry.getKey();
			Properties pro = entry.getValue();
			String property = pro.getProperty("expression");
			if (property != null && property.trim().length() > 0) {
				IExpressionEngine expressionEngine = JEXLExpressionImpl
						.getExpressionEngine();
				Object value = null;

				value = expressionEngine.evulate(property, values,
						getValueTypeClass(xpath));

				String source_dict = pro.getProperty("source_dict");
				String dest_dict = pro.getProperty("dest_dict");
				value = dictmapping(value, source_dict, dest_dict);

				// Falls back to the interface xpath when there is no mapping.
				String sdoxpath = mapping.getDesXpath(xpath);

				if (sdoxpath == null)
					sdoxpath = xpath;
				sdo.set(sdoxpath, value);

				values.put(xpath, value);
			}
			if (pro.getProperty("cbrfield") != null) {
				cbrXpath = xpath;
				cbrPro = pro;
			}
		}
		if (cbrPro != null) {
			setCBRField(sdo, values, cbrXpath, cbrPro, context);
		}
	}

	Map<String, List<String>> exp = new HashMap<String, List<String>>();

	/**
	 * Evaluates the expressions registered in exp and sets the results on sdo. pro is never null
	 * here because every key in exp comes from xpath_nodeAttr, either through extractExpression or
	 * through process with non-null metadata. Unlike operate, results are not written back into
	 * values.
	 */
	protected void operate2(IServiceDataObject sdo, Map values,
			IBaseContext context) throws ParserException {
		Set<Entry<String, List<String>>> expEntrySet = exp.entrySet();
		String cbrXpath = "";
		Properties cbrPro = null;
		IExpressionEngine expressionEngine = JEXLExpressionImpl
				.getExpressionEngine();
		for (Entry<String, List<String>> entry : expEntrySet) {
			String xpath = entry.getKey();
			List<String> xpathInInterList = entry.getValue();
			Properties pro = xpath_nodeAttr.get(xpath);
			String property = pro.getProperty("expression");
			// Array fields are evaluated once per runtime occurrence, with "*" replaced by that
			// occurrence's index.
			if (xpathInInterList.size() > 0) {
				for (String xpathInInter : xpathInInterList) {
					String _property = arrayExpressionFillIndex(property,
							xpathInInter);
					Object value = null;
					value = expressionEngine.evulate(_property, values,
							getValueTypeClass(xpath));
					String source_dict = pro.getProperty("source_dict");
					String dest_dict = pro.getProperty("dest_dict");
					value = dictmapping(value, source_dict, dest_dict);
					String sdoxpath = mapping.getDesXpath(xpathInInter);
					if (sdoxpath == null)
						sdoxpath = xpath;
					sdo.set(sdoxpath, value);
				}

			} else {
				// Unlike the array branch, no dictionary mapping is applied here. A node
				// registered only for cbrfield has no expression and is skipped.
				if (property != null) {
					Object value = null;
					value = expressionEngine.evulate(property, values,
							getValueTypeClass(xpath));
					String sdoxpath = mapping.getDesXpath(xpath);
					if (sdoxpath == null)
						sdoxpath = xpath;
					sdo.set(sdoxpath, value);
				}
			}
			if (pro.getProperty("cbrfield") != null) {
				cbrXpath = xpath;
				cbrPro = pro;
			}
		}
		// Only the last cbrfield node met in iteration order drives routing.
		if (cbrPro != null) {
			setCBRField(sdo, values, cbrXpath, cbrPro, context);
		}
	}

	/**
	 * Example: expression "/req/list[*]/price" with xpathInInter "/req/list[3]/amt" takes index
	 * "3" from the last brackets and gives "/req/list[3]/price". Every "*" is replaced, not only
	 * those inside "[*". Comma-separated parts are replaced one by one and then joined again.
	 */
	private String arrayExpressionFillIndex(String expression,
			String xpathInInter) {
		if (expression != null && expression.length() > 0
				&& expression.indexOf("[*") != -1) {
			int right = xpathInInter.lastIndexOf("]");
			int left = xpathInInter.lastIndexOf("[");
			String index = xpathInInter.substring(left + 1, right);
			if (expression.indexOf(",") != -1) {
				StringBuilder builder = new StringBuilder();
				for (String exp : expression.split(",")) {
					builder.append(exp.replace("*", index)).append(",");
				}
				expression = builder.substring(0, builder.length() - 1);
				return expression;
			} else {
				expression = expression.replace("*", index);
			}
		}
		return expression;
	}

	/**
	 * Only the first letter of the type counts: d gives Double (this includes "date"), f gives
	 * Float, i gives Integer, and anything else gives String. getValueType can throw for a date
	 * without a format.
	 */
	private Class getValueTypeClass(String xpath) throws ParserException {
		Class cls = String.class;
		String type = null;
		String xpath_inInter = xpath;

		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);

		type = getValueType(xpath_inInter, pro);
		if (type != null && type.trim().length() > 0) {
			switch (type.toLowerCase().charAt(0)) {
			case 'd':
				return Double.class;
			case 'f':
				return Float.class;
			case 'i':
				return Integer.class;
			default:
				return String.class;
			}
		} else
			return cls;
	}

	/**
	 * Example: cbrmode "0:serviceB;1:serviceC" with values[cbrfield] = "1" sets "serviceC" at the
	 * CBR node's interface xpath. It also becomes the context service id, once "immuneServiceid"
	 * has been removed. A missing or unmatched field value yields a null service id.
	 */
	private void setCBRField(IServiceDataObject sdo, Map values, String xpath,
			Properties pro, IBaseContext context) {
		String cbrField, cbrMode;
		cbrField = pro.getProperty("cbrfield");
		cbrMode = pro.getProperty("cbrmode");
		if (cbrField == null || cbrMode == null)
			return;
		Map<String, String> cbrs = _parseCBRMode(cbrMode);
		String value = String.valueOf(values.get(cbrField));
		String serviceid = cbrs.get(value);
		sdo.set(xpath, serviceid);
		if (context != null) {
			context.removeDelocalizedValue("immuneServiceid");
			AdaptorHelper.setServiceid(context, serviceid);
		}
	}

	@Override
	Map<String, String> _parseCBRMode(String cbrmode) {
		Map<String, String> cbrs = new HashMap<String, String>();
		// cbrmode like 0:serviceB;1:serviceC
		String[] mode = cbrmode.split(";");
		for (int i = 0; i < mode.length; i++) {
			String modeDesc = mode[i].trim();
			// modeDesc like 0:serviceB
			String[] items = modeDesc.split(":");
			String value = items[0].trim();
			String cbrservicename = items[1].trim();
			cbrs.put(value, cbrservicename);
		}
		return cbrs;
	}

	/**
	 * Returns true or throws InvalidDataException. Array nodes are not checked.
	 */
	protected boolean check(Map values) throws InvalidDataException {
		values = aliasMapping.filterXpathWithAlias(values);
		Set<Entry<String, Properties>> entrySet = xpath_nodeAttr.entrySet();
		for (Entry<String, Properties> entry : entrySet) {
			String xpath = entry.getKey();
			Properties pro = entry.getValue();
			String requiredAttr = pro.getProperty("required");
			String nullableAttr = pro.getProperty("nullable");
			String ret = (String) pro.get("type") == null ? "" : (String) pro
					.get("type");
			if (ret.equals("array")) {

			} else {
				if (requiredAttr != null
						&& requiredAttr.trim().equalsIgnoreCase("true")
						&& !values.containsKey(xpath)) {
					// A missing required field is let through when its xpath contains any key of
					// src_path_mid_array. Example: key "/req/list" exempts "/req/list/amt",
					// because values inside arrays are stored under indexed paths such as
					// "/req/list[0]/amt" and would never match.
					boolean flag = true;
					for (Iterator it = src_path_mid_array.keySet().iterator(); it
							.hasNext();) {
						String key = (String) it.next();
						if (xpath.contains(key)) {
							flag = false;
							break;
						}
					}
					if (flag) {
						logger.error(new StringBuilder(
								"the field named ").append(
								pro.getProperty("name")).append(
								" is required!").toString());
						throw new InvalidDataException(new StringBuilder(
								"element with xpath ").append(xpath).append(
								" in data ").append(" is required!").toString());
					}
				}

				// Empty elements are stored as "" by readXmlContent, so this fails only when the
				// xpath is absent or mapped to null.
				if (nullableAttr != null
						&& nullableAttr.trim().equalsIgnoreCase("false")
						&& values.get(xpath) == null) {
					throw new InvalidDataException(new StringBuilder(
							"element with xpath ").append(xpath).append(
							" in data ").append(" is not nullable!").toString());
				}
			}
		}
		return true;
	}

	// ~ stuff for cd parsing
	protected Map<String, Object> readCD(InputStream in, Stack stack,
			boolean isTranslation) throws IOException {
		// isTranslation and keyProperty are inherited fields, so values set by one overload stay
		// in effect for later calls.
		this.isTranslation = isTranslation;
		return readXmlContent(in, stack);
	}

	protected Map<String, Object> readCD(InputStream in, Stack stack)
			throws IOException {
		return readXmlContent(in, stack);
	}

	protected Map<String, Object> readXml(InputStream in, Stack stack)
			throws IOException {
		return readXmlContent(in, false, stack);
	}

	protected Map<String, Object> readXml(InputStream in, Stack stack,
			boolean isTranslation) throws IOException {
		this.isTranslation = isTranslation;
		return readXmlContent(in, false, stack);
	}

	protected Map<String, Object> readXml(InputStream in, Stack stack,
			boolean keyProperty, boolean isTranslation) throws IOException {
		this.keyProperty = keyProperty;
		this.isTranslation = isTranslation;
		return readXmlContent(in, false, stack);
	}

	/**
	 * The only overload that owns its stack, which is cleared in finally.
	 */
	protected Map<String, Object> readXml(InputStream in) throws IOException {
		Stack stack = new Stack();
		try {
			return readXmlContent(in, false, stack);
		} finally {
			stack.clear();
		}
	}

	/**
	 * This form parses in CD mode.
	 */
	protected Map<String, Object> readXmlContent(InputStream in, Stack stack)
			throws IOException {
		return readXmlContent(in, true, stack);

	}

	/**
	 * Reads the xml tag by tag and collects the text content of each element
	 * keyed by its runtime xpath.
	 * 
	 * @param in
	 * @param isCD
	 * @param stack
	 * @return
	 * @throws IOException
	 */
	protected Map<String, Object> readXmlContent(InputStream in, boolean isCD,
			Stack stack) throws IOException {
		// The two-argument callers choose the mode: isCD true uses the StackItem renaming and
		// cdpop indexing, while false uses the metadata-driven record indexing in push.
		Map<String, Object> contextValues = new HashMap<String, Object>();

		String tag = "";
		String content = null;
		Properties alias = null;
		// readToChar returns the text up to '>', and an empty result ends the scan.
		while ((tag = readToChar(in, (byte) '>')).length() > 0) {
			int l;
			// Drops any text before '<', so the tag holds only the name and attributes.
			if ((l = tag.indexOf('<')) != -1)
				tag = tag.substring(l + 1);
			// Comments are recognised only by a leading "!--" or a trailing "--".
			if (tag.startsWith("!--") || tag.endsWith("--"))
				continue;

			boolean isLeaf = tag.endsWith("/");
			Properties pro = null;
			int i;
			// A space means attributes are present: they are parsed first, then the tag is cut to
			// its name.
			if ((i = tag.indexOf(" ")) != -1) {
				pro = getProperties(tag);
				tag = tag.substring(0, i);
				if (keyProperty) {
					// With keyProperty, a tag starting with SMALLER loses its first four
					// characters, and any tag other than message is renamed to its code attribute
					// when one is given.
					if (tag.startsWith(new String(SMALLER))) {
						tag = tag.substring(4, tag.length()).trim();
					}
					if (!tag.equalsIgnoreCase("message")) {
						String code = pro.getProperty("code");
						if (code != null && code.trim().length() > 0) {
							tag = code;
						}
					}
				}
				// Namespace attributes collect in alias for aliasMapping.
				alias = marge(alias, pro);
			}

			StackItem item = null;
			// Self-closing elements are pushed and popped at once with the value "", so empty
			// elements still appear in the map.
			if (isLeaf) {

				// Without attributes the tag still ends in "/", which is stripped here.
				if (tag.endsWith("/")) {
					tag = tag.substring(0, tag.length() - 1);
				}
				if (isArray(tag, isCD, stack))
					item = new StackItem(tag, true, pro);
				else
					item = new StackItem(tag, pro);
				push(item, isCD, stack);
				String xpath = getXpath(stack);
				contextValues.put(xpath, "");
				pop(isCD, stack);
			} else {
				if (tag.indexOf("/") == 0) {
					tag = tag.substring(1);

					// Text containing CRLF, as between a parent's start tag and its first child,
					// is not recorded, so container elements normally get no entry.
					if (content.indexOf("\r\n") == -1) {
						String xpath = getXpath(stack);
						if (content != null && !tag.startsWith("?xml")) {
							Properties properties = xpath_nodeAttr.get(xpath);
							if (properties != null
									&& properties.getProperty("trim", "true")
											.equalsIgnoreCase("false"))
								contextValues.put(xpath, content);
							else
								contextValues.put(xpath, content.trim());
						}

						// For an element flagged haveAttributes, its attribute Properties replace
						// the text. The element being closed is still on top because pop comes
						// after.
						if (haveAttributes(xpath)) {
							StackItem temp = (StackItem) stack.peek();
							contextValues.put(xpath, temp.getPro());
						}
					}
					pop(isCD, stack);
				} else {
					if (isArray(tag, isCD, stack))
						item = new StackItem(tag, true, pro);
					else
						item = new StackItem(tag, pro);

					// The XML declaration and the CDATA marker are not pushed, so they never add a
					// path level.
					if (!tag.startsWith("?xml") && !tag.equals("![CDATA]"))
						push(item, isCD, stack);
				}
			}

			// The text up to the next '<' is kept as the content for the following tag.
			content = readAllToChar(in, (byte) '<');

		}

		// Built once from the collected namespace attributes and the metadata of the "alias" node.
		aliasMapping = aliasMapping == null ? new XMLNameSapceMapping(alias,
				xpath_nodeAttr.get("alias")) : aliasMapping;

		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuilder("contextValues is ").append(
					contextValues.toString().replaceAll(",", "\n")).toString());
		}
		return contextValues;
	}

	protected boolean haveAttributes(String xpath) {
		String path = MappingHelper.filterIndex(xpath);
		Properties attrs = xpath_nodeAttr.get(path);
		String attr = null;
		if (attrs != null) {
			attr = attrs.getProperty("haveAttributes", "false");
			if ("true".equalsIgnoreCase(attr))
				return true;
		}
		return false;
	}

	// filter attr for namespace
	protected Properties marge(Properties alias, Properties pro) {
		if (alias == null)
			return pro;
		if (pro != null) {
			Set<? extends Entry<?, ?>> entrySet = pro.entrySet();
			Iterator<? extends Entry<?, ?>> it = entrySet.iterator();
			while (it.hasNext()) {
				Entry<?, ?> entry = it.next();
				String key = (String) entry.getKey();
				if (key != null && !"".equals(key) && key.indexOf("xmlns") != -1) {
					alias.put(key, entry.getValue());
				}
			}
			return alias;
		} else
			return alias;

	}

	/**
	 * In CD mode only a tag named "array" repeats. Otherwise the index-free child path is looked
	 * up in the active tables, falling back to any switch variant, and types array, selfjoinarray
	 * and selfjoinchild count as repeating. Only when neither table has the path does
	 * ParserRuntimeHelper decide.
	 */
	protected boolean isArray(String tagName, boolean isCD, Stack stack) {
		Properties pro;
		Properties pro1;
		String xpath = new StringBuilder(getXpath(stack)).append("/").append(
				tagName).toString();
		xpath = MappingHelper.filterIndex(xpath);
		if (isCD) {
			if (tagName.equalsIgnoreCase("array"))
				return true;
		} else {
			pro = xpath_nodeAttr.get(xpath);
			if (pro == null) {
				pro = getAttributesInSwitchMode(xpath, switchMap_xpath_nodeAttr);
			}
			pro1 = xpath_midAttr.get(xpath);
			if (pro1 == null)
				pro1 = getAttributesInSwitchMode(xpath, switchMap_xpath_midAttr);
			if (pro != null
					&& pro.get("type") != null
					&& ((String) pro.get("type")).trim()
							.equalsIgnoreCase("array"))
				return true;
			if (pro != null
					&& pro.get("type") != null
					&& ((String) pro.get("type")).trim().equalsIgnoreCase(
							"selfjoinarray"))
				return true;
			if (pro != null
					&& pro.get("type") != null
					&& ((String) pro.get("type")).trim().equalsIgnoreCase(
							"selfjoinchild"))
				return true;
			if (pro1 != null
					&& pro1.get("type") != null
					&& ((String) pro1.get("type")).trim()
							.equalsIgnoreCase("array"))
				return true;
			if (pro1 != null
					&& pro1.get("type") != null
					&& ((String) pro1.get("type")).trim().equalsIgnoreCase(
							"selfjoinarray"))
				return true;
			if (pro1 != null
					&& pro1.get("type") != null
					&& ((String) pro1.get("type")).trim().equalsIgnoreCase(
							"selfjoinchild"))
				return true;
			if (pro == null && pro1 == null)
				return ParserRuntimeHelper.isFullSelfChild(xpath, joinSelfmappings,
						mappingList, xpath_nodeAttr, switchMap_xpath_nodeAttr);
		}

		return false;
	}

	/**
	 * Returns the first variant, in HashMap order, that defines the xpath, or null when none does.
	 */
	public Properties getAttributesInSwitchMode(String xpath,
			Map<String, Map<String, Properties>> switchMap) {
		Properties pro = null;
		if (switchMap.size() == 0)
			return null;
		Set<Entry<String, Map<String, Properties>>> entrySet = switchMap
				.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext();) {
			Entry<String, Map<String, Properties>> entry = (Entry<String, Map<String, Properties>>) it
					.next();
			Map<String, Properties> _interface = entry.getValue();
			if (_interface.containsKey(xpath)) {
				pro = _interface.get(xpath);
				break;
			}
		}
		return pro;
	}

	/**
	 * Example: `item code="01"/` splits into ["item", `code="01"/`]. The value `01"/` loses the
	 * "/" and then the closing quote, giving 01. The result is null when the tag has a single
	 * token, and a value containing spaces is split across tokens.
	 */
	protected Properties getProperties(String tagWithAttr) throws IOException {
		Properties pro = null;
		LinkedList<String> strSplitBySpace = new LinkedList<String>();
		String[] array = tagWithAttr.split(" ");
		for (int i = 0; i < array.length; i++) {
			String item = array[i];
			if (item.trim().length() > 0)
				strSplitBySpace.add(item);
		}
		if (strSplitBySpace.size() > 1) {
			pro = new Properties();
		}
		while (!strSplitBySpace.isEmpty()) {
			String str = strSplitBySpace.remove();
			if (str.contains("=\"")) {
				String[] expressions = str.split("=\"");

				String key = expressions[0].trim();
				String value = expressions[1].trim();
				if (value.endsWith("\"/"))
					value = value.substring(0, value.length() - 1);
				value = value.substring(0, value.length() - 1);
				pro.setProperty(key, value);
			}
		}
		return pro;
	}

	/**
	 * Returns the converted value, or null when no type is configured. A NumberFormatException
	 * from conversion is wrapped in ParserException, while a date ParseException propagates.
	 */
	protected Object getValue(String xpath, String value) throws ParseException,
			ParserException {
		String xpath_inInter = xpath;
		String type = null;

		xpath_inInter = MappingHelper.filterIndex(xpath);
		Properties pro = xpath_nodeAttr.get(xpath_inInter);
		type = getValueType(xpath_inInter, pro);
		if (type != null && type.trim().length() > 0) {
      try
      {
        return processData(value, type, pro);
      } catch (NumberFormatException e)
      {
        throw new ParserException("xpath = " + xpath + "数据处理出现异常", e);
      }
		} else
			return null;
	}

	/**
	 * Takes the type from the node attributes, or from the mid attributes when the node has none.
	 * A date needs a format from either source, and the format is copied onto both so processData
	 * can read it from the node. type stays null when nodeAttr is null, so the setProperty below
	 * only runs when nodeAttr is present.
	 */
	private String getValueType(String xpath, Properties nodeAttr)
			throws ParserException {
		String format = null;
		String type = null;
		Properties midAttr = null;
		if (nodeAttr != null) {
			type = (String) nodeAttr.get("type");
			format = nodeAttr.getProperty("format");
			if (type == null || type.trim().length() == 0) {
				midAttr = xpath_midAttr.get(xpath);
				if (midAttr != null)
					type = midAttr.getProperty("type");
			}
			if (type != null
					&& type.equalsIgnoreCase("date")
					&& (format != null && format.trim().length() > 0)
					&& midAttr != null)
				midAttr.setProperty("format", format);
		}

		if (type != null && type.equalsIgnoreCase("date")) {
			format = format != null && format.trim().length() > 0 ? format
					: (midAttr != null ? midAttr.getProperty("format") : null);
			if (format == null) {
				throw new ParserException(new StringBuilder(
						"the field with xpath ").append(xpath).append(
						" is dateType,but has no format attr!").toString());
			}
			nodeAttr.setProperty("format", format);
		}
		return type;
	}

	/**
	 * "date" is parsed with SimpleDateFormat, "double" becomes a BigDecimal, and float and int are
	 * parsed. Any other d-type and any unknown type return the raw string, while "array" returns
	 * null.
	 */
	private Object processData(String value, String type, Properties pro)
			throws ParseException {
		switch (type.toLowerCase().charAt(0)) {

		case 'd':

			if (type.equalsIgnoreCase("date")) {
				String format = (String) pro.get("format");
				SimpleDateFormat sd = new SimpleDateFormat(format);
				return sd.parse(value);
			} else if (type.equalsIgnoreCase("double")) {
				return new BigDecimal(value);
			}
			break;
		case 'f':
			return Float.parseFloat(value);
		case 'i':
			return Integer.parseInt(value);
		default:
			break;
		}
		if (type.equalsIgnoreCase("array")) {
			return null;
		} else
			return value;

	}

	/**
	 * Example: a stack holding req, list (array, index 1) and amt gives "/req/list[1]/amt"; an
	 * empty stack gives "".
	 */
	protected String getXpath(Stack stack) {
		StringBuffer xpath = new StringBuffer("");
		for (int i = 0; i < stack.size(); i++) {
			StackItem item = (StackItem) stack.get(i);
			String tagName = item.getTagName();
			if (item.isArray) {
				xpath = xpath.append("/").append(tagName).append("[").append(
						item.getArrayIndex()).append("]");
			} else {
				xpath = xpath.append("/").append(tagName);
			}
		}
		return xpath.toString();
	}

	/**
	 * Outside CD mode, indexes are assigned when a record element is pushed. If a non-array record
	 * opens under an array item, the counter for the array's runtime path without its last index
	 * advances and is stored on that item. Example: two row records inside list give
	 * /req/list[0]/row and then /req/list[1]/row. A record that is itself an array takes its index
	 * from the counter for its own runtime path.
	 */
	protected void push(StackItem item, boolean isCD, Stack stack) {
		if (isCD)
			push(item, stack);
		else {
			String runtimeparentxpath = getXpath(stack);
			String parentxpath = MappingHelper
					.filterIndex(runtimeparentxpath);
			String tagName = item.getTagName();

			String currentxpath = new StringBuilder(parentxpath)
					.append("/").append(tagName).toString();
			if (stack.size() > 0) {
				StackItem top = (StackItem) stack.peek();
				if (top != null) {
					String arrayRuntimeXpath = "";
					if (isRecord(currentxpath) && top.isArray
							&& !item.isArray()) {
						arrayRuntimeXpath = runtimeparentxpath.substring(0,
								runtimeparentxpath.lastIndexOf("["));
						resetArrayIndex(arrayRuntimeXpath, top);
					} else if (isRecord(currentxpath)
							&& item.isArray()) {
						arrayRuntimeXpath = new StringBuilder(
								runtimeparentxpath).append("/")
								.append(tagName).toString();
						resetArrayIndex(arrayRuntimeXpath, item);
					}
				}
			} else {
				// The root element starts a message, so its arrays count from 0 again.
				indexs.clear();
			}

			stack.add(item);
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder("push ").append(item).append(
						" finish.").toString());
			}
		}
	}

	/**
	 * Hands out array indexes per runtime array xpath: the first record under a path gets 0, and
	 * each later one gets the stored counter plus one. The counters are cleared as each message
	 * starts.
	 */
	private void resetArrayIndex(String xpath, StackItem arrayitem) {
		AtomicInteger currentIndex = indexs.get(xpath);
		if (null == currentIndex) {
			currentIndex = new AtomicInteger(0);
		} else {
			currentIndex.addAndGet(1);
		}
		arrayitem.setArrayIndex(currentIndex.get());
		indexs.put(xpath, currentIndex);
	}

	/**
	 * In CD mode, a field or array tag directly under a data element takes that element's name
	 * attribute as its tag name. A field or array tag at the root makes peek throw
	 * EmptyStackException.
	 */
	private void push(StackItem item, Stack stack) {
		String tagName = item.getTagName();
		if (tagName.equals("field") || tagName.equals("array")) {
			StackItem top = (StackItem) stack.peek();
			if (top.getTagName().equals("data")) {
				String nameAttr = top.getProperty("name");
				item.SetTagName(nameAttr);
			}
		}

		stack.add(item);
	}

	/**
	 * After a child closes under a CD array item, the array's index advances, so successive
	 * children read indexes 0, 1, 2 and so on.
	 */
	private void cdpop(Stack stack) {
		StackItem it = (StackItem) stack.pop();
		if (stack.size() > 0) {
			StackItem top = (StackItem) stack.peek();
			if (!top.isArray) {
			} else {
				top.indexAdd();
			}

		}
	}

	/**
	 * Outside CD mode popping only removes the item, because indexes were already fixed in push.
	 */
	protected void pop(boolean isCD, Stack stack) {
		if (isCD)
			cdpop(stack);
		else {
			StackItem item = (StackItem) stack.pop();

		}
	}

	/**
	 * A node counts as a record when is_struct is false, haveAttributes is true or is_record is
	 * true. It also counts when it has no metadataid, no isSdoHeader and bemiddle is not true,
	 * which marks a pure container. A path with no metadata at all is decided by the self-join
	 * check.
	 */
	private boolean isRecord(String xpath) {
		boolean result = false;
		boolean isRecord = false;
		boolean noAttrs = false;
		Properties attrs = xpath_nodeAttr.get(xpath);
		if (attrs == null) {
			attrs = getAttributesInSwitchMode(xpath, switchMap_xpath_nodeAttr);
		}

		if (attrs != null) {
			String _isStructArray = attrs.getProperty("is_struct");
			if (_isStructArray != null
					&& _isStructArray.equalsIgnoreCase("false")) {
				isRecord = true;
			} else {
				if (attrs.getProperty("haveAttributes", "false")
						.equalsIgnoreCase("true")) {
					isRecord = true;
				} else {
					String _isRecord = attrs.getProperty("is_record", "false");
					isRecord = _isRecord.equalsIgnoreCase("true") ? true
							: false;
				}
			}
			String _metadataid = attrs.getProperty("metadataid", "");
			String _isSdoheader = attrs.getProperty("isSdoHeader", "");
			String _beMiddle = attrs.getProperty("bemiddle", "false");
			noAttrs = ((_metadataid.length() == 0)
					&& (_isSdoheader.length() == 0) && !_beMiddle
					.equalsIgnoreCase("true"));
			result = isRecord || noAttrs;
		} else
			// 判断一个Properties是不是全部都是自身节点
			return ParserRuntimeHelper.isFullSelfChild(xpath, joinSelfmappings, mappingList,
					xpath_nodeAttr, switchMap_xpath_nodeAttr);
		return result;
	}

	/**
	 * Creates the occurrence list on first use. A null xpathInInter registers the node without
	 * adding an occurrence.
	 */
	private void fillExpressionMap(String filterIndex, String xpathInInter) {
		List<String> lis = exp.get(filterIndex);
		if (lis == null) {
			lis = new LinkedList<String>();
		}
		if (xpathInInter != null)
			lis.add(xpathInInter);
		exp.put(filterIndex, lis);
	}

	/**
	 * One open element on the parse stack: its tag name, attributes, whether it repeats and its
	 * current index. getProperty and addProperty need a non-null pro, and the three-argument
	 * constructors store what they are given, including the null from tags without attributes.
	 */
	public class StackItem {
		private String imteName;
		private Properties pro = new Properties();
		private boolean isArray = false;
		private int arrayIndex = 0;

		public StackItem(String itmeName, boolean isArray) {
			this.imteName = itmeName;
			this.isArray = isArray;

		}

		public StackItem(String itmeName, boolean isArray, Properties pro) {
			this.imteName = itmeName;
			this.isArray = isArray;
			this.pro = pro;

		}

		public StackItem(String itmeName, Properties pro) {
			this(itmeName, false, pro);
		}

		public StackItem(String itmeName) {
			this(itmeName, false);
		}

		public void SetTagName(String tag) {
			this.imteName = tag;
		}

		public void addProperty(String key, String value) {
			pro.setProperty(key, value);
		}

		public String getProperty(String proName) {
			return pro.getProperty(proName);
		}

		public boolean isArray() {
			return isArray;
		}

		public int getArrayIndex() {
			return arrayIndex;
		}

		public void indexAdd() {
			this.arrayIndex = arrayIndex + 1;

		}

		public String getTagName() {
			return imteName;
		}

		/**
		 * Appends the index without brackets, for example "list1".
		 */
		@Override
		public String toString() {
			String value = "";
			if (isArray)
				value = new StringBuilder(imteName).append(arrayIndex)
						.toString();
			else {
				value = imteName;
			}
			return value;
		}

		public void setArrayIndex(int currentIndex) {
			this.arrayIndex = currentIndex;

		}

		public Properties getPro() {
			return pro;
		}
	}

	/**
	 * Reads the whole file into memory and prints the map from a CD-mode parse.
	 */
	static class Main {
		public static void main(String[] args) throws IOException {
			XMLParser parser = new XMLParser();
			String fileName = "C:\\request.xml";
			InputStream in = readFile(fileName);
			Stack stack = new Stack();
			Map<String, Object> contextValues = parser.readXmlContent(in, stack);
			System.out.println(contextValues);
		}

		private static InputStream readFile(String fileName) throws IOException {
			File file = new File(fileName);
			InputStream in = new FileInputStream(file);
			byte[] msg = new byte[(int) file.length()];
			in.read(msg);
			return new ByteArrayInputStream(msg);
		}
	}

}
