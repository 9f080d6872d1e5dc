/*
 * Turns one service data object into another using a base context, throwing CastExcetpion when the
 * conversion fails; it is the counterpart of ISDOupwardCast.
 */
package com.dc.governance.metadata.interfaces.generator;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.governance.metadata.interfaces.exception.CastExcetpion;

public interface ISDOdownwardCast {

    public IServiceDataObject downwardCast(IServiceDataObject objct ,IBaseContext context) throws CastExcetpion;
    
}
