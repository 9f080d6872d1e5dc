/*
 * Decodes two-byte fields into an Integer through IntByteConvertor.bytes2Short and offers no
 * encoding: toBytes always throws and setProperty keeps no settings.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;
import com.dc.messageserver.util.IntByteConvertor;

public class Bytes2IntModeImpl implements IDataStoreMode {
    private static MyLog logger = MyLogHelper.getFactory().getLog(Bytes2IntModeImpl.class);

    @Override
    public void setProperty(String propertyName, String propertyValue) {

    }

    @Override
    public byte[] toBytes(Object value, MetaDataDataType type) {
        throw new RuntimeException("unsupport this method.");
    }

    @Override
    public <T> T toValue(byte[] original, MetaDataDataType type) {
        // Only a two-byte array is decoded; any other length, such as 4, is logged and yields null
        // instead of an exception.
        if(original.length == 2){
            int v = IntByteConvertor.bytes2Short(original);
            return (T)new Integer(v);
        }else{
            logger.error("cannot convert bytes[] to int,because of length of bytes is "+original.length);
            return null;
        }
    }
}
