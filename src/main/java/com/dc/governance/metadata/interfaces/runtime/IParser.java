/*
 * Parser contract turning a byte array, together with an IBaseContext, into a service data object,
 * failing with ParserException.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.ParserException;

public interface IParser extends IParserAncestor {

	public IServiceDataObject parse(byte[] batch, IBaseContext context)
			throws ParserException;

}
