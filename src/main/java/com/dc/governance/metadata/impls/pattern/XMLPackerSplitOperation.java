/*
 * Cuts the parent's value into consecutive fixed-length pieces, one per child, using each child's
 * length restriction.
 */
package com.dc.governance.metadata.impls.pattern;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

import java.util.Hashtable;
import java.util.List;

public class XMLPackerSplitOperation implements IPatternOperation {

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLPackerSplitOperation.class);

	@Override
	public Hashtable<String, Object> operate(OperationFactor parentFactor,
			List<OperationFactor> childrenFactor)
			throws OperationRunntimeException {

		Hashtable<String, Object> table = new Hashtable<String, Object>();
		Object parentValue = parentFactor.getValue();

		String value = "";
		String name;
		String length;
		String paretnType = parentFactor.getRestriction("type");
		// For any type other than i, f, d or s, value stays "" and an empty table is returned.
		char charAt = paretnType == null ? 's' : paretnType.toLowerCase().charAt(0);
		switch (charAt) {
		case 'i':
		case 'f':
		case 'd':
			value = String.valueOf(parentValue);
			break;
		case 's':
			value = (String) parentValue;
			break;
		default:
			break;
		}
		// Lengths count characters. Example: "ABCDE" with lengths 2 and 3 gives "AB" and "CDE". A
		// length past the remaining text throws StringIndexOutOfBoundsException, and a missing
		// length throws OperationRunntimeException.
		if (value.length() != 0) {
			for (OperationFactor child : childrenFactor) {
				name = child.getFactorName();
				length = child.getRestriction("length");
				if (length != null && !length.equals("")) {
					int parseInt = Integer.parseInt(length);
					String childValue = value.substring(0, parseInt);
					table.put(name, childValue);
					value = value.substring(parseInt);
				} else {
					String string = "the length attr for metadata " + name + " not exist!";
					log.error(string);
					throw new OperationRunntimeException(string);
				}
			}
		}

		return table;
	}

}
