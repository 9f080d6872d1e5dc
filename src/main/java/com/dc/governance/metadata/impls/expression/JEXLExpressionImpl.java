/*
 * Evaluates metadata expressions with one shared JEXL engine. Its function namespaces come from
 * FunctionsConfig plus a "default" namespace bound to DefaultFunction. Each ${path} placeholder is
 * replaced by a JEXL-safe variable name, and that variable is bound in a fresh context to the
 * value looked up by the raw path, either in a service data object or in a map. Placeholders
 * inside the first parenthesised argument list are evaluated first, escaped, and put back as
 * quoted literals before the whole expression is evaluated.
 */
package com.dc.governance.metadata.impls.expression;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.expression.function.DefaultFunction;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

public class JEXLExpressionImpl implements IExpressionEngine{

	private static IExpressionEngine express = new JEXLExpressionImpl();
	private static final JexlEngine jexl = new JexlEngine();
	
	private static MyLog logger = MyLogHelper.getFactory().getLog(JEXLExpressionImpl.class);
	static {
		// The engine keeps up to 512 parsed expressions and runs strictly, so evaluation errors
		// throw instead of yielding null.
		jexl.setCache(512);
        jexl.setSilent(false);
        jexl.setLenient(false);
        jexl.setDebug(true);
        // This runs after the engine is configured; if loading throws, the error is printed and
        // the engine keeps no custom functions.
        loadCustomFunctions();
	}
	
	public static IExpressionEngine getExpressionEngine() {
		return express;
	}
	
	private static Map<String, Object> loadDefaultFunctions() {
		Map<String, Object> functions = new HashMap<String,Object>();
		functions.put("default", DefaultFunction.class);
		return functions;
	}
	
	private static void loadCustomFunctions() {
		try {
			Map<String, Object> functions = FunctionsConfig.getInstance().getFunctions();
			// Added after the configured functions, so a configured "default" profix is replaced
			// by DefaultFunction.
			functions.putAll(loadDefaultFunctions());
			jexl.setFunctions(functions);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	private JEXLExpressionImpl() {
		
	}

	@Override
	public <T> T evulate(String expressionAttr, IServiceDataObject sdo, Class<T> c) {
		if(logger.isInfoEnabled()) {
			logger.info("begin to use sdo to evulate expression of metanode["+expressionAttr+"]");
		}
		JexlContext context = new MapContext();
		String jexlExpression = null;
		// Only the first "(" and the first ")" are used. For fmt(${a/b},x), the piece ${a/b}
		// becomes variable a_b bound to the escaped value; if that value is it's, the expression
		// becomes fmt('it\'s',x).
		if(expressionAttr.indexOf("(") !=-1){
			String s = expressionAttr.substring(expressionAttr.indexOf("(")+1,expressionAttr.indexOf(")")); 
			String[] s_a = s.split(",");
			for(int i=0;i<s_a.length;i++){				
				if(s_a[i].indexOf("${") != -1){
					jexlExpression = getJEXLExpression(s_a[i], context, sdo, true);
					expressionAttr=expressionAttr.replace(s_a[i], "'"+evulate(jexlExpression,context,c)+"'");
				}
			}
		}
		jexlExpression = getJEXLExpression(expressionAttr, context, sdo, false);
		if(logger.isInfoEnabled()) {
			logger.info("The jexlExpression is ["+jexlExpression+"] mapping to expression of metadata ["+expressionAttr+"] jexlContext is "+context);
		}
		return evulate(jexlExpression, context, c);
	}
	
	/**
	 * The cast to T is unchecked, so a wrong result type surfaces as a ClassCastException in the
	 * caller, not here.
	 */
	public <T> T evulate(String jexlExpression, JexlContext context, Class<T> c) {
		T result = null;
		String calculateTax = jexlExpression;
		Expression e = jexl.createExpression(calculateTax);
		Object evaluate = e.evaluate(context);
		result = (T)evaluate;
		return result;
	}

	/**
	 * Manual run that evaluates a constant sum with an empty context.
	 */
	public static void main(String[] args) {
		System.setProperty("com.dc.install_path", "E:\\test\\fix\\in_conf");
		JEXLExpressionImpl engine = (JEXLExpressionImpl) JEXLExpressionImpl.getExpressionEngine();
		System.out.println(engine.evulate("222+444", new MapContext(), String.class));
	}
	
	/**
	 * Same steps as the service-data-object version, but values come from the map; a missing key
	 * binds null.
	 */
	@Override
	public <T> T evulate(String expressionAttr, Map<String, Object> values,
			Class<T> c) {
		if(logger.isInfoEnabled()) {
			logger.info("begin to use map to evulate expression of metanode["+expressionAttr+"]");
		}
		JexlContext context = new MapContext();
		String jexlExpression = null;
		if(expressionAttr.indexOf("(") !=-1){
			String s = expressionAttr.substring(expressionAttr.indexOf("(")+1,expressionAttr.indexOf(")")); 
			String[] s_a = s.split(",");
			for(int i=0;i<s_a.length;i++){				
				if(s_a[i].indexOf("${") != -1){
					jexlExpression = getJEXLExpression(s_a[i], context, values, true);
					expressionAttr=expressionAttr.replace(s_a[i], "'"+evulate(jexlExpression,context,c)+"'");
				}
			}
		}
		jexlExpression = getJEXLExpression(expressionAttr, context, values, false);
		if(logger.isInfoEnabled()) {
			logger.info("The jexlExpression is ["+jexlExpression+"] mapping to expression of metadata ["+expressionAttr+"] jexlContext is "+context);
		}
		return evulate(jexlExpression, context, c);
	}
	
	/**
	 * Each placeholder needs a closing "}" after it. Example: ${a/b-c[1]:d} becomes variable
	 * a_b_c_1__d, bound to sdo.get("a/b-c[1]:d"). Every copy of the same placeholder is replaced
	 * at once, so the loop looks up each path a single time.
	 */
	private String getJEXLExpression(String expressionAttr, JexlContext context, IServiceDataObject sdo, boolean isfilter) {
		String remining = expressionAttr;
		int i = 0 ;
		while((i = remining.indexOf("${")) != -1) {
			int e = remining.indexOf("}",i);
			String variable = remining.substring(i+2,e);
			String xpath = variable;
			variable = variable.replaceAll("/","_");
			variable = variable.replaceAll("-", "_");
			variable = variable.replace("[", "_");
			variable = variable.replace("]", "_");
			variable = variable.replace(":", "_");
			remining = remining.replace("${"+xpath+"}", variable);
			Object object = sdo.get(xpath);
			if(isfilter) {
				object = filter(object);
			}
			context.set(variable, object);
		}
		return remining;
	}
	
	/**
	 * Mirrors the service-data-object version, with the values read from the map by the raw path.
	 */
	private String getJEXLExpression(String expressionAttr, JexlContext context, Map<String, Object> values, boolean isfilter) {
		String remining = expressionAttr;
		int i = 0 ;
		while((i = remining.indexOf("${")) != -1) {
			int e = remining.indexOf("}",i);
			String variable = remining.substring(i+2,e);
			String xpath = variable;
			variable = variable.replaceAll("/","_");
			variable = variable.replaceAll("-", "_");
			variable = variable.replace("[", "_");
			variable = variable.replace("]", "_");
			variable = variable.replace(":", "_");
			remining = remining.replace("${"+xpath+"}", variable);
			Object object = values.get(xpath);
			if(isfilter) {
				object = filter(object);
			}
			context.set(variable, object);
		}
		return remining;
	}
	/**
	 * Backslash-escapes backslashes and single quotes in strings so the value can sit inside a
	 * single-quoted JEXL literal; for example a'b\c becomes a\'b\\c. Values that are not strings
	 * pass through unchanged.
	 */
	private static Object filter(Object obj) {
		if(obj instanceof String) {
			StringBuilder sb = new StringBuilder();
			String str = (String)obj;
			char[] cs = str.toCharArray();
			for(char c : cs) {
				if(c == '\\' || c == '\'') {
					sb.append('\\');
				}
				sb.append(c);
			}
			return sb.toString();
		}
		return obj;
	}
}
