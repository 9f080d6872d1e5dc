/*
 * Tracks the path of currently open element names, starting with the root pushed by the
 * constructor. getXpath joins names from bottom to top, each prefixed with a slash, so root a
 * after push("b") gives /a/b. pop and peek on an empty stack throw EmptyStackException, and pop
 * can remove the root itself.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.util.Enumeration;
import java.util.Stack;

public class ElementStack {

	private Stack<String> stack = null;
	
	private MyLog logger = MyLogHelper.getFactory().getLog(ElementStack.class);
	
	public ElementStack(String rootElement){
		stack = new Stack<String>();
		stack.push(rootElement);
	}
	
	public String getXpath(){
		StringBuffer xpath = new StringBuffer();
		Enumeration<String> elements = stack.elements();
		while(elements.hasMoreElements()){
			String element = elements.nextElement();
			xpath.append("/").append(element);
		}
		if(logger.isDebugEnabled()){
			logger.debug("return xpath "+xpath);
		}
		return xpath.toString();
	}
	
	public void push(String element){
		stack.push(element);
		if(logger.isDebugEnabled()){
			logger.debug("push "+element +" to stack.");
		}
	}
	
	public String pop(){
		String currentElement = stack.pop();
		if(logger.isDebugEnabled()){
			logger.debug("pop "+currentElement +" finish.");
		}
		return currentElement;
	}
	
	public String peek(){
		String topElement = stack.peek();
		if(logger.isDebugEnabled()){
			logger.debug("top element is "+topElement);
		}
		return topElement;
	}
	
}
