package com.dc.esb.container.adaptor.helper;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.ITransferableContext;
import com.dc.esb.container.core.sclite.trans.PropertyType;
import com.dc.esb.container.sclite.ContextConstants;

/**
 * Stand-in for the bus container's adaptor helper: records routing results in the context.
 */
public class AdaptorHelper {

	public static final String SERVICE_ID = "serviceid";

	/**
	 * Records the service chosen by content based routing as the delocalized value "serviceid".
	 */
	public static void setServiceid(IBaseContext ctx, String serviceId) {
		if (ctx instanceof ITransferableContext) {
			((ITransferableContext) ctx).setDelocalizedValue(SERVICE_ID, serviceId, PropertyType.RGLOBALVAR);
		} else {
			ctx.setLocalizedValue(SERVICE_ID, serviceId);
		}
	}

	public static void setOriginalData(IBaseContext ctx, IServiceDataObject sdo) {
		ctx.setLocalizedValue(ContextConstants.ORIGINALDATA, sdo);
	}
}
