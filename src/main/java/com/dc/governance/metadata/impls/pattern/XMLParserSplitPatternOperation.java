/*
 * Splits the parent's value into fixed-length pieces measured in bytes of the encoding, and
 * decodes each piece with that encoding.
 */
package com.dc.governance.metadata.impls.pattern;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.runtime.Xml2SDOParser;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class XMLParserSplitPatternOperation extends Xml2SDOParser implements IPatternOperation {

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLParserSplitPatternOperation.class);

	@Override
	public Hashtable<String, Object> operate(OperationFactor parentFactor, List<OperationFactor> childrenFactor)
			throws OperationRunntimeException {

		Hashtable<String, Object> keyValues = new Hashtable<String, Object>();
		try {
			String value = "";
			String restiction;
			Object parentValue = parentFactor.getValue();

			String paretnType = parentFactor.getRestriction("type");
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

			// An unknown encoding raises an IOException, which is rethrown as
			// OperationRunntimeException. Because lengths count bytes, a multi-byte character can
			// be cut between two pieces.
			byte[] valuBytes = value.getBytes(encoding);
			int position = 0;
			int length;
			for (OperationFactor childFactor : childrenFactor) {
				restiction = childFactor.getRestriction("length");
				String result = null;
				if (restiction != null && restiction.length() > 0) {
					length = Integer.parseInt(restiction);
					byte[] childBytes = new byte[length];
					// Example: "ABCDE" with lengths 2 and 3 gives "AB" and "CDE". Running past the
					// end throws IndexOutOfBoundsException, which is not wrapped.
					System.arraycopy(valuBytes, position, childBytes, 0, length);
					position += length;
					result = new String(childBytes, encoding);
				} else {
					log.error("operationFactor named " + childFactor.getFactorName() + " has no length restiction...");
				}
				// A child without a length is logged and gets the whole parent value, and position
				// does not move.
				keyValues.put(childFactor.getFactorName(), result != null ? result : value);
			}
		} catch (IOException e) {
			throw new OperationRunntimeException(e);
		}
		return keyValues;
	}

}
