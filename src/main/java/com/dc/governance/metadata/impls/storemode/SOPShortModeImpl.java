/*
 * Stores a decimal string as a fixed-width big-endian binary integer whose width is the type's
 * length, and reads it back as a decimal string. Only the length property is used: setProperty
 * keeps nothing, and toValue accepts only STRING types.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.protocol.ProtocolUtil;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.util.Properties;

public class SOPShortModeImpl implements IDataStoreMode {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SOPShortModeImpl.class);
    /**
     * 只用length属性
     */

    @Override
    public void setProperty(String propertyName, String propertyValue) {

    }

    @Override
    public byte[] toBytes(Object value, MetaDataDataType valueType) {
        String val = (String) value;
        if(log.isDebugEnabled()){
            log.debug("原始数据,val:["+val+"]");
        }
        int length = valueType.getLength();
        // The buffer size comes from the type's length; a length below 4 keeps only the low-order
        // bytes of the 4-byte value.
        byte[] data = new byte[length];
        // A null or non-numeric value throws NumberFormatException here; a type without length has
        // already failed above with a negative array size.
        int intVal = Integer.parseInt(val);
        //高位低位,10进制int--> 网络字节顺序4字节byte[]
        if(length < 4){
            byte[] full = new byte[4];
            ProtocolUtil.int2Byte(intVal, full, 0);
            // E.g. 12311 is 0x00003017, so length 2 keeps 0x30 0x17 and drops the high bytes,
            // losing any value above 65535.
            System.arraycopy(full, 4 - length, data, 0, length);
        }else{
            // With a length above 4, the four value bytes come first and the rest of the buffer
            // stays zero.
            ProtocolUtil.int2Byte(intVal, data, 0);
        }
        if(log.isDebugEnabled()){
            log.debug(ProtocolUtil.printToHex("转成十六进制", data));
        }
        return data;
    }

    @Override
    public <T> T toValue(byte[] value, MetaDataDataType valueType) {
        if(log.isDebugEnabled()){
            log.debug(ProtocolUtil.printToHex(",原始数据,十六进制", value));
        }
        T strVal = null;
        if(MetaDataDataType.STRING.equals(valueType)){
            //高位低位,网络字节顺序4字节byte[] --> 10进制int
            int length = ProtocolUtil.byte2Int(value, 0);
            //10进制转成字符串形式,后面不做补0操作
            strVal = (T)String.valueOf(length);
            if(log.isDebugEnabled()){
                log.debug("转成字符串,strVal:["+strVal+"]");
            }
        }else{
            throw new IllegalArgumentException("暂时仅提供对string类型的转换,其他类型不提供转换");
        }
        return strVal;
    }

    /**
     * Encodes 12311 into two bytes, decodes them, and prints Integer.MAX_VALUE, its top byte (127)
     * and 2^31 as a long.
     */
    public static void main(String[] args) {
        Properties prop = new Properties();
        prop.setProperty("length","2");
        MetaDataDataType type = new MetaDataDataType("string",prop);

        SOPShortModeImpl impl = new SOPShortModeImpl();
        byte[] dd = impl.toBytes("12311", type);
        impl.toValue(dd, type);
        int maxInt = Integer.MAX_VALUE;
        System.out.println(maxInt);
        System.out.println(maxInt/256/256/256);
        System.out.println(2147483648L);
    }
}
