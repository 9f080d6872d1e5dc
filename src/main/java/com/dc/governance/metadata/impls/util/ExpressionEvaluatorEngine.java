/*
 * Evaluates a small chained expression against one value, e.g. "$.substring(0,3).equals('abc')".
 * eval splits the expression into dot-separated calls, skips the first segment, and applies the
 * rest in order. substring replaces the value for later calls, while equals, startsWith, endsWith
 * and matches each overwrite the boolean result. The outcome is thus that of the last test in the
 * chain, or false if there is none.
 */
package com.dc.governance.metadata.impls.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluatorEngine {
	
	private static final String EQUALS = "equals";
	private static final String STARTSWITH = "startsWith";
	private static final String ENDSWITH = "endsWith";
	private static final String SUBSTRING = "substring";
	private static final String MATCHES = "matches";

	/**
	 * Replaced by each substring call, so a second eval on the same instance starts from the
	 * shortened value.
	 */
	private Object value;

	private String expression;

	/**
	 * Kept between eval calls; eval does not reset it.
	 */
	private boolean flag = false;

	public ExpressionEvaluatorEngine(){
		
	}
	
	public ExpressionEvaluatorEngine(Object value,String expression){
		this.value = value;
		
		this.expression = expression;
	}
	
	public boolean eval() {
		if(value == null){
			return false;
		}
		// Splits on the dots outside quoted literals, so equals('1.0') stays one segment.
		String[] exprs = expression.split("\\.(?=(?:[^']*'[^']*')*[^']*$)");
		// Index 0 is the root, e.g. "$", and is never evaluated; segments with an unknown name are
		// ignored.
		for(int i = 1;i<exprs.length;i++){
			exprEval(exprs[i]);
		}
		return flag;
	}

	private void exprEval(String expr) {
		if(expr.startsWith(EQUALS)){
			exprEquals(expr);
		}else if(expr.startsWith(STARTSWITH)){
			exprStartWith(expr);
		}else if(expr.startsWith(ENDSWITH)){
			exprEndWith(expr);
		}else if(expr.startsWith(SUBSTRING)){
			exprSubString(expr);
		}else if(expr.startsWith(MATCHES)){
			exprMatchs(expr);
		}
	}

	/**
	 * equals('xxx') //相当于value.equals(xxx)
	 */
	private void exprEquals(String expr) {
		// The argument is the text between the first and last single quotes, so equals('it's')
		// compares with it's.
		String exprKey = expr.substring(expr.indexOf("'")+1, expr.lastIndexOf("'"));
		flag = value.equals(exprKey);
	}

	/**
	 * startsWith('xxx') //相当于value.startsWith(xxx)
	 */
	private void exprStartWith(String expr) {
		String exprKey = expr.substring(expr.indexOf("'")+1, expr.lastIndexOf("'"));
		// The cast means startsWith, endsWith, matches and substring all require value to be a
		// String.
		flag = ((String)value).startsWith(exprKey);
	}
	/**
	 * endsWith('xxx') 相当于value.endsWith(xxx)
	 */
	private void exprEndWith(String expr) {
		String exprKey = expr.substring(expr.indexOf("'")+1, expr.lastIndexOf("'"));
		flag = ((String)value).endsWith(exprKey);
	}
	
	/**
	 * matches('正则表达式') 在value中查找正则表达式的匹配
	 */
	private void exprMatchs(String expr) {
		String pattern = expr.substring(expr.indexOf("'")+1, expr.lastIndexOf("'"));
				
		Pattern compiledPattern = Pattern.compile(pattern);
		Matcher matcher = compiledPattern.matcher((String)value);
		// find, not matches: the pattern may hit any part, so '[0-9]' is true for "a1".
		flag = matcher.find();
	}
	
	private void exprSubString(String expr) {
		String exprKey = expr.substring(expr.indexOf("(")+1, expr.lastIndexOf(")"));
		// Arguments are two comma-separated ints without spaces, begin inclusive and end
		// exclusive: substring(0,3) on "abcdef" leaves "abc".
		String[] params = exprKey.split(",");
		int beginIndex = Integer.parseInt(params[0]);
		int endIndex= Integer.parseInt(params[1]);
		value = ((String)value).substring(beginIndex,endIndex);
	}

	public static void main(String[] args) {
		boolean flag = new ExpressionEvaluatorEngine("a1111111111","$.matches('[a-z][1-9]+')").eval();
		System.out.println(flag);
		
	}
	
}
