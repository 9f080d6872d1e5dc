/*
 * Named value carrying string restrictions and child factors, used as input to IPatternOperation;
 * a factor counts as an array as soon as it has one child.
 */
package com.dc.governance.metadata.interfaces.pattern;

import java.util.LinkedList;
import java.util.Properties;

public class OperationFactor {
	private String factorName = null;

	private Properties restriction = new Properties();

	private Object value = null;

	private LinkedList<OperationFactor> children = new LinkedList<OperationFactor>();

	public OperationFactor(String factorName, Properties restriction) {
		this.factorName = factorName;
		// Replaces the default empty Properties, so a null argument makes getRestriction throw
		// NullPointerException.
		this.restriction = restriction;
	}

	public void addChild(OperationFactor child) {
		this.children.add(child);
	}

	public OperationFactor(String factorName, Properties restriction,
			Object value) {
		this(factorName, restriction);
		this.value = value;
	}

	public String getFactorName() {
		return factorName;
	}

	public String getRestriction(String restrictName) {
		return this.restriction.getProperty(restrictName);
	}

	public Object getValue() {
		return value;
	}

	public boolean isArray() {
		return children.size() > 0;
	}

	/**
	 * Returns the internal list itself, so additions made by a caller change isArray.
	 */
	public LinkedList<OperationFactor> getColumns() {
		return this.children;
	}

	public Properties getAllRestriction() {
		return this.restriction;
	}
}
