/*
 * Joins the children's values into one string stored under the parent factor's name.
 */
package com.dc.governance.metadata.impls.pattern;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

import java.util.Hashtable;
import java.util.List;

public class XMLPackerCombinationOperation implements IPatternOperation {

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLPackerCombinationOperation.class);

	/**
	 * The type's first letter picks handling: i, f or d go through String.valueOf; s or no type is
	 * appended directly, so null appears as "null"; any other type is skipped. An empty type
	 * string throws from charAt. Example: "AB" (s) and 12 (i) give "AB12".
	 */
	@Override
	public Hashtable<String, Object> operate(OperationFactor parentFactor,
			List<OperationFactor> childrenFactor)
			throws OperationRunntimeException {

		Hashtable<String, Object> table = new Hashtable<String, Object>();
		String parentName = parentFactor.getFactorName();
		StringBuffer buffer = new StringBuffer();
		String value;
		for (OperationFactor child : childrenFactor) {
			Object value2 = child.getValue();
			String type = child.getRestriction("type");
			char charAt = type == null ? 's' : type.toLowerCase().charAt(0);
			switch (charAt) {
			case 'i':
			case 'f':
			case 'd':
				value = String.valueOf(value2);
				buffer.append(value);
				break;
			case 's':
				buffer.append(value2);
				break;
			default:
				break;
			}
		}
		table.put(parentName, buffer.toString());
		return table;
	}

}
