/*
 * Packs numbers and strings into signed packed-decimal fields of the type's length in bytes, two
 * digits per byte with a trailing sign nibble, and unpacks them again. toBytes turns the value
 * into a digit string and hands it to convToPType. toValue hex-dumps the bytes through
 * convFromPType, strips the sign and padding nibbles, then converts the digits to the Java type
 * the type names.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EBCDICPModeImpl implements IDataStoreMode {
    private static final String DEFAULT_ENCODING = "GBK";
    private static final MyLog log = MyLogHelper.getFactory().getLog(EBCDICPModeImpl.class);

    @Override
    public void setProperty(String propertyName, String propertyValue) {

    }

    @Override
    public byte[] toBytes(Object value, MetaDataDataType valueType) {

        byte[] data = new byte[valueType.getLength()];
        value = (value == null) ? "" : value;

        // Values of other types, such as a Date, reach the String cast below unconverted; a failed
        // cast is caught there and the zero-filled buffer is returned.
        if (valueType.equals(MetaDataDataType.STRING)
                || valueType.equals(MetaDataDataType.CHAR)) {
            value = (String) value;
        } else if (MetaDataDataType.numberType(valueType)) {
            value = String.valueOf(value);
        }
        try {
            convToPType(data, 0, (String) value, valueType.getLength());
        } catch (Exception e) {
            // Any failure, including a value with too many digits, still returns the buffer, with
            // only the bytes written before the failure filled in.
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public <T> T toValue(byte[] value, MetaDataDataType valueType) {
        String retStr = null;
        try {
            // The source bytes are the type's length, and "gbkLength" is the digit count used to
            // decide odd or even; without it the field holds the 2*length-1 digits toBytes writes.
            String gbkLength = valueType.getProperty("gbkLength");
            int digits = gbkLength == null ? valueType.getLength() * 2 - 1 : Integer.parseInt(gbkLength);
            retStr = convFromPType(value, 0, valueType.getLength(), digits);
            // Types not listed here, such as FLOAT or CHAR, fall through and return the digit
            // string.
            if (valueType.equals(MetaDataDataType.STRING)) {
                return (T) retStr;
            } else if (valueType.equals(MetaDataDataType.INT)) {
                // Leading zeros do no harm here: "01234" parses as 1234.
                return (T) new Integer(retStr.trim());
            } else if (valueType.equals(MetaDataDataType.DOUBLE)) {
                return (T) new Double(retStr);
            } else if (valueType.equals(MetaDataDataType.LONG)) {
                return (T) new Long(retStr);
            } else if (valueType.equals(MetaDataDataType.SHORT)) {
                return (T) new Short(retStr);
            } else if (valueType.equals(MetaDataDataType.DATE)) {
                // A date needs a format property. A missing format logs and returns null, while
                // text that does not match the format is printed and the raw digit string is
                // returned.
                try {
                    String format=valueType.getProperty("format");
                    if(format==null||format.trim().length()==0){
                        log.error("parse date field failed;");
                        log.error("properties of the date field is " + valueType.getAttrs()+";");
                        log.error("this date field has no attribute named format!");
                        return null;
                    }
                    SimpleDateFormat df = new SimpleDateFormat(format);
                    return (T) df.parse(retStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (T) retStr;
    }

    /**
     * Writes the packed form of value into data from offset, filling gbkLength bytes. A decimal
     * point is dropped without recording the scale, so "12.5" packs like 125. A value with more
     * than 2*gbkLength-1 digits makes the final loop index past data and throw after the leading
     * bytes are written, and characters that are not hex digits throw NumberFormatException.
     */
    private  void convToPType(byte[] data,  int offset,String value,int gbkLength){
        int as400Len = gbkLength;
        StringBuffer sb = new StringBuffer(as400Len*2);
        int checkLen = 0;

        String str = value.replace(".", "").trim();
        boolean negative = str.startsWith("-");
        if (negative) {
            str = str.substring(1);
        }
        int len = str.length();
        // Left-pads to 2*len-1 nibbles and then adds the sign nibble (F, or D when negative);
        // e.g. len 3 and "1234" gives "01234F" = 0x01 0x23 0x4F.
        checkLen= as400Len*2-1;
        while (len < checkLen) {
            sb.append('0');
            len++;
        }

        sb.append(str).append(negative ? "D" : "F");
        str = sb.toString();
        // When the value fits, the padded string is exactly 2*gbkLength characters, so the pairs
        // map one-to-one onto the bytes.
        for(int i=0;i<str.length();i+=2){
            String retValue = str.substring(i, i + 2);
            data[offset+i/2]=(byte)Integer.parseInt(retValue, 16);
        }
    }

    /**
     *  把as400的P类型的数据转换成gbk首数据
     * @param data
     * @param offset
     * @param as400Len  数据长度
     * @param gbkLen gbk的数据长度,以此判断是否是奇数还是偶数
     * @return
     */
    public  String convFromPType(byte[] data, int offset,int as400Len,int gbkLen){
        // Builds two lower-case hex characters per byte, padding a single digit with '0', so 0x0F
        // appears as "0f"; the sign test below therefore compares lower-case letters.
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<as400Len;i++){
            String b = Integer.toHexString(data[offset+i]& 0xFF);
            if(b.length()<2){
                sb.append('0').append(b);
            }else{
                sb.append(b);
            }

        }
        // Removes the last nibble, which is the sign; D or B marks a negative value.
        char sign = sb.charAt(2*as400Len-1);
        sb.deleteCharAt(2*as400Len-1);
        //偶数的就删除第一个
        if(gbkLen%2==0){
            // E.g. 0x01 0x23 0x4F with gbkLen 4 gives "01234" and then "1234"; with gbkLen 5 the
            // leading zero stays, giving "01234".
            sb.deleteCharAt(0);
        }
        // Any other sign nibble, such as c or f, counts as positive; e.g. 0x12 0x3D with gbkLen 3
        // gives "123" and then "-123".
        if(sign=='d'||sign=='b'){
            sb.insert(0, '-');
        }

        return sb.toString();
    }

    /**
     * Gives the packed byte count for a digit count, leaving room for the sign nibble: 4 digits
     * need 3 bytes (4/2+1) and 5 digits need 3 bytes ((5+1)/2).
     */
    private int getPTypeFieldLength(int valueLength){
        int plen=0;
        if(valueLength%2 == 0){
            plen = (valueLength / 2) + 1;
        }else{
            plen = ((valueLength + 1) / 2);
        }
        return plen;
    }
}
