/*
 * Keeps the values read while parsing a message, keyed by xpath, and evaluates deferred JEXL
 * expressions over them. setValue records each value read, push queues an expression for a target
 * xpath, and finishOperation pops and evaluates every queued expression against the values read so
 * far and writes each result into the SDO. After that it routes by content: the value read for
 * cbrField selects a service id from cbrMode, which goes to cbrXpath and to the context. clear
 * empties only the read values, and the IBaseService lifecycle methods do nothing.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.adaptor.helper.AdaptorHelper;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.interfaces.dict.IDictFacotry;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AbstractParser implements IBaseService {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			AbstractParser.class);
	private String cbrField;
	private String cbrMode;
	private String cbrXpath;
	/**
	 * LIFO, so finishOperation evaluates the last pushed expression first.
	 */
	private Stack<ExpressionOperator> statck = new Stack<ExpressionOperator>();
	private HashMap<String, Object> valuesReaded = new HashMap<String, Object>();
	
	/**
	 * Adds up every bracketed index, so "/a[1]/b[2]" gives 3, and uses the sum as the list
	 * position under the xpath returned by MappingHelper.filterIndex. A non-numeric index throws
	 * NumberFormatException.
	 */
	public Object getValue(String xpath){
		int i = 0;
		int l = 0;
		int end = 0;
		while((l = xpath.indexOf("[", end)) != -1){
			end = xpath.indexOf("]",l);
			String indexStr = xpath.substring(l+1,end);
			i += Integer.parseInt(indexStr);
		}
		Object o = valuesReaded.get(MappingHelper.filterIndex(xpath));
		if(o instanceof List){
			return ((List) o).get(i);
		}
		
		// Non-list values are looked up under the whole xpath, indexes included.
		return valuesReaded.get(xpath);
	}
	
	/**
	 * Only the first letter counts, so "date" and "decimal" both give Double and "int" gives
	 * Integer. Null, blank or other types give String.
	 */
	private Class getValueTypeClass(String type) {
		Class cls = String.class;
		if (type == null || type.trim().length() == 0) {
			return cls;
		}
		switch (type.toLowerCase().charAt(0)) {
		case 'd':
			cls = Double.class;
			break;
		case 'f':
			cls = Float.class;
			break;
		case 'i':
			cls = Integer.class;
			break;
		case 'l':
			cls = Long.class;
		}
		return cls;
	}

	/**
	 * True only when every ${...} placeholder names an xpath already in valuesReaded;
	 * "${/a}+${/b}" with only /a read gives false. Removing the markers lets the next search move
	 * on, and an unclosed "${" throws.
	 */
	protected boolean isMet(String expression) {
		String variable;
		String xpath;
		String remining = expression;
		int i;
		while ((i = remining.indexOf("${")) != -1) {
			int e = remining.indexOf("}", i);
			variable = remining.substring(i + 2, e);
			xpath = variable;
			// Replaced literally: names such as "/a[0]/b" hold regex characters.
			remining = remining.replace("${" + xpath + "}", variable);
			if (!valuesReaded.containsKey(xpath))
				return false;
		}
		return true;
	}

	public Object operate(String type, String expression) {
		Object value = null;
		IExpressionEngine expressionEngine = JEXLExpressionImpl
				.getExpressionEngine();
		Class c = getValueTypeClass(type);
		// The whole valuesReaded map serves as the expression's variables, and the result is
		// coerced to c.
		value = expressionEngine.evulate(expression, valuesReaded, c);
		return value;
	}

	public void push(String type, String xpath, String expression) {
		ExpressionOperator operator = new ExpressionOperator(type, xpath,
				expression);
		statck.push(operator);
	}

	/**
	 * The first value at an xpath is stored as is, a second one turns the entry into a LinkedList
	 * of both, and later values are appended; 1, 2, 3 at "/a/b" give [1, 2, 3]. A null xpath is
	 * ignored.
	 */
	protected void setValue(String xpath, Object value) {
		if (xpath != null) {
			Object j = valuesReaded.get(xpath);
			if (j != null) {
				// If the first stored value was itself a List, later values are appended into that
				// list.
				if (j instanceof java.util.List) {
					((List) j).add(value);
				} else {
					List list = new LinkedList();
					list.add(j);
					list.add(value);
					valuesReaded.put(xpath, list);
				}
			} else
				valuesReaded.put(xpath, value);

			if (log.isInfoEnabled()) {
				log.info("the value of " + xpath + " is #" + value + "#");
			}
		}
	}

	protected void finishOperation(IServiceDataObject sdo, IBaseContext context) {
		String xpath = null;
		String type = null;
		String expression = null;
		ExpressionOperator expressionOperator = null;
		JEXLExpressionImpl.getExpressionEngine();

		// Pops until the stack is empty, so each queued expression runs once per finishOperation.
		while (statck.size() > 0) {
			expressionOperator = statck.pop();
			type = expressionOperator.getType();
			expression = expressionOperator.getExpression();
			xpath = expressionOperator.getXpath();
			sdo.set(xpath, operate(type, expression));
		}
		processCBRField(sdo, context);
	}

	protected void setCBRInfo(String cbrField, String cbrMode, String cbrXpath) {
		this.cbrField = cbrField;
		this.cbrMode = cbrMode;
		this.cbrXpath = cbrXpath;
	}

	/**
	 * Does nothing unless both field and mode are set. A value that cbrMode does not list gives a
	 * null service id, which is still written to the SDO and the context, after "immuneServiceid"
	 * is removed from the context.
	 */
	protected void processCBRField(IServiceDataObject sdo, IBaseContext context) {
		if (cbrField == null || cbrMode == null) {
			return;
		}
		Map<String, String> cbrs = _parseCBRMode(cbrMode);
		String value = String.valueOf(valuesReaded.get(cbrField));
		String serviceid = cbrs.get(value);
		sdo.set(cbrXpath, serviceid);
		if (context != null) {
			context.removeDelocalizedValue("immuneServiceid");
			AdaptorHelper.setServiceid(context, serviceid);
		}
	}

	protected void clear() {
		valuesReaded.clear();
	}

	/**
	 * Parses "value:service;value:service" into a map. A pair without a colon throws, and a later
	 * duplicate value overrides an earlier one.
	 */
	Map<String, String> _parseCBRMode(String cbrmode) {
		Map<String, String> cbrs = new HashMap<String, String>();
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
	 * One deferred expression: its result type, the SDO xpath that receives the result, and the
	 * JEXL text.
	 */
	class ExpressionOperator {
		private String type;
		private String xpath;
		private String expression;

		public ExpressionOperator(String type, String xpath, String expression) {
			this.type = type;
			this.xpath = xpath;
			this.expression = expression;
		}

		public String getType() {
			return type;
		}

		public String getXpath() {
			return xpath;
		}

		public String getExpression() {
			return expression;
		}
	}

	/**
	 * Converts by type: "date" is parsed with the given SimpleDateFormat pattern, "double" gives
	 * Double, other types starting with 'd' and types without a case (including "long") return the
	 * string unchanged, 'i' gives Integer and 'f' gives Float. An empty type throws.
	 */
	protected Object processData(String value,String type, String format) throws ParseException {
		switch (type.toLowerCase().charAt(0)) {
		case 'd':
			if(type.equalsIgnoreCase("date")){
				SimpleDateFormat sd = new SimpleDateFormat(format);
				return sd.parse(value);
			}
			
			if(type.equalsIgnoreCase("double")){
				return Double.parseDouble(value);
			}
			
			break;

		case 'i':
			return Integer.parseInt(value);
			
		case 'f':
			return Float.parseFloat(value);
		}

		return value;
	}
	
	/**
	 * Maps only when both dictionary names are non-blank and Config names a factory class. The
	 * class is loaded and instantiated on every call, and the value is mapped as a String. Any
	 * exception is logged and the original value returned.
	 */
	public Object dictmapping(Object value ,String source_dict,String dest_dict){
		
		if(source_dict != null && source_dict.trim().length() > 0 && 
				dest_dict != null && dest_dict.trim().length() > 0){
			
			String clazz = Config.getInstance().getProperty("dictmapping.factory.class.impl");
			
			if(clazz != null && clazz.trim().length() > 0){
				try {
					IDictFacotry clazzImpl = (IDictFacotry) Class.forName(clazz).newInstance();
					if(log.isInfoEnabled()){
						log.info("dictmapping.factory.class.impl is " + clazzImpl);
					}
					value = clazzImpl.getRuntimeManager().map(source_dict, String.valueOf(value), dest_dict);
					
				} catch (Exception e) {
					log.error("load attr named [" + clazz + "]failed,return source value",e) ;
				} 
			}
		
		}
		
		return value;
	}

	/**
	 * The IBaseService methods are no-ops: invoke returns null and isStarted returns false.
	 */
	public IServiceDataObject invoke(IServiceDataObject data, IBaseContext context)
			throws InvokeException {
		return null;
	}

	public boolean isStarted() {
		return false;
	}

	public void start() throws ServiceMaintainException {
		
	}

	public void stop() throws ServiceMaintainException {
		
	}
}
