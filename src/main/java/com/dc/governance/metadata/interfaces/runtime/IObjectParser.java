/*
 * Parser contract taking an Object message and building a service data object, failing with
 * ParserException.
 */
package com.dc.governance.metadata.interfaces.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.interfaces.exception.ParserException;

/**
 * 解包器。input:Object
 */
public interface IObjectParser extends IParserAncestor {

	public IServiceDataObject parse(Object incomeMsg) throws ParserException;

}
