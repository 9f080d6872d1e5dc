/*
 * Applies an operation to a root OperationFactor and its column factors, returning named results
 * or throwing OperationRunntimeException.
 */
package com.dc.governance.metadata.interfaces.pattern;

import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;

import java.util.Hashtable;
import java.util.List;

public interface IPatternOperation {
	Hashtable<String, Object> operate(OperationFactor root,
			List<OperationFactor> columns) throws OperationRunntimeException;
}
