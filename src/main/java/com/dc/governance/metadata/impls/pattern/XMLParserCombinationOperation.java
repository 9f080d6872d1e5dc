/*
 * Joins the children's values into one string and returns it under the parent factor's name, as
 * the parsing counterpart of the packer combination.
 */
package com.dc.governance.metadata.impls.pattern;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.runtime.Xml2SDOParser;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XMLParserCombinationOperation extends Xml2SDOParser implements IPatternOperation {

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLParserCombinationOperation.class);

	/**
	 * The type's first letter decides handling: i, f or d go through String.valueOf; s or no type
	 * is appended as is; any other type contributes nothing. Example: "X" (s), 3 (i) and 1.5 (d)
	 * give "X31.5". An empty type string throws from charAt.
	 */
	@Override
	public Hashtable<String, Object> operate(OperationFactor parent, List<OperationFactor> children)
			throws OperationRunntimeException {

		List<String> childrenName = new ArrayList<String>();
		String childName;
		for (OperationFactor factor : children) {
			childName = factor.getFactorName().toLowerCase();
			childrenName.add(childName);
		}

		if (log.isDebugEnabled()) {
			log.debug("xmlCombinationOperation operation begin...");
		}

		StringBuffer buffer = new StringBuffer();
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (OperationFactor child : children) {
			Object value = child.getValue();
			String value2;
			String type = child.getRestriction("type");
			char charAt = type == null ? 's' : type.toLowerCase().charAt(0);
			switch (charAt) {
			case 'i':
			case 'f':
			case 'd':
				value2 = String.valueOf(value);
				buffer.append(value2);
				break;
			case 's':
				buffer.append(value);
				break;
			default:
				break;
			}
		}

		table.put(parent.getFactorName(), buffer.toString());
		return table;
	}
}
