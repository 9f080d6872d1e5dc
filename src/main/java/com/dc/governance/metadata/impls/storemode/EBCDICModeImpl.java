/*
 * Converts text to and from fixed-width EBCDIC fields through EbcdicGbkSupport, with the width
 * taken from the type's length property. Encoding fills a buffer of that width; decoding reads
 * that many bytes and pads the result with spaces back to the same byte count.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;
import com.dcfs.integrator.channel.frame.conv.fieldconv.EbcdicGbkSupport;

public class EBCDICModeImpl implements IDataStoreMode {

    private static final String DEFAULT_ENCODING = "GBK";

    @Override
    public void setProperty(String propertyName, String propertyValue) {

    }

    @Override
    public byte[] toBytes(Object value, MetaDataDataType valueType) {
        // The type must carry a length, since without one getLength gives -1 and this allocation
        // throws. A null value is written as an empty string, and a failed conversion still
        // returns the buffer with whatever was written.
        byte[] data = new byte[valueType.getLength()];
        value = value == null ? "" : value;
        try {
            EbcdicGbkSupport.put_string(data, 0, (String) value, valueType.getLength(), ' ', true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public <T> T toValue(byte[] value, MetaDataDataType valueType) {
        String retStr = null;
        //获取EBCDICK可转换的GBK的长度
        int gbkLen = valueType.getLength();
        try {
            retStr = EbcdicGbkSupport.ebcdic2string(value, 0, gbkLen);
            //处理全角字体转换长度的变化
            int convLen = retStr.getBytes().length;
            byte[] dataDest = null;
            //转换后小于指定的GBK长度，则补空格
            if(convLen < gbkLen){
                // The comparison uses the platform default charset; e.g. length 6 decoding to "AB"
                // (2 bytes) copies those 2 bytes and appends four spaces.
                dataDest = new byte[gbkLen];
                byte[] dataSrc = retStr.getBytes();
                System.arraycopy(dataSrc, 0, dataDest, 0, dataSrc.length);
                byte[] blank = " ".getBytes();
                for(int i = 0; i < gbkLen - convLen; i ++){
                    System.arraycopy(blank, 0, dataDest, dataSrc.length + i, blank.length);
                }
                retStr = new String(dataDest);
            }
        } catch (Exception e) {
            // On failure the method returns whatever retStr held: null if decoding failed,
            // otherwise the unpadded text.
            e.printStackTrace();
        }
        return (T) retStr;
    }
}
