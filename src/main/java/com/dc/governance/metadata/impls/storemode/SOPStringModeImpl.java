/*
 * Stores text in a fixed-width byte field of the type's length, padded with zero bytes. It reads
 * the field back by cutting at the first zero byte and converting the text to the Java type the
 * type names. The charset is the type's "encoding" property or GBK.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SOPStringModeImpl implements IDataStoreMode {
	private static final MyLog log = MyLogHelper.getFactory().getLog(SOPStringModeImpl.class);
	private static final String DEFAULT_ENCODING = "GBK";
	
	@Override
	public void setProperty(String propertyName, String propertyValue) {
		
	}

	@Override
	public byte[] toBytes(Object value, MetaDataDataType valueType) {
		String encoding = valueType.getProperty("encoding");
		if(encoding ==null)encoding = DEFAULT_ENCODING;
		// String.valueOf turns a null value into the text "null", and the cut to length may split
		// a multi-byte character.
		try {
			// The text in length bytes: padded with 0x00, where toValue stops reading, or cut.
			return Arrays.copyOf(String.valueOf(value).getBytes(encoding), valueType.getLength());
		} catch (UnsupportedEncodingException e) {
			log.error("对sop的字符串处理失败",e);
		}
		return null;
	}


	@Override
	public <T> T toValue(byte[] original, MetaDataDataType valueType) {
		T value = null;
		if(original==null){
			return null;
		}
		
		String encoding = valueType.getProperty("encoding");
		if(encoding ==null)encoding = DEFAULT_ENCODING;
		try {
			//以0的字节到len位为止
			int zIdx = -1;
			// E.g. "12" followed by two zero bytes decodes to "12"; with no zero byte, the whole
			// array is decoded.
			int len = original.length;
			for(int i=0; i<len; i++){				
				if(0 == original[i]){
					zIdx = i;
					break;
				}
			}
			String s = null;
			if(zIdx>-1){
				s = new String(original, 0, zIdx, encoding);
			}else{
				s = new String(original, encoding);
			}
			// Number text that does not parse throws NumberFormatException, which is not caught
			// here; an unsupported type is logged and null is returned.
			if(valueType.equals(MetaDataDataType.STRING)){
				return (T) s;
			}else if(valueType.equals(MetaDataDataType.INT)){
				return (T) Integer.valueOf(s.trim());
			}else if(valueType.equals(MetaDataDataType.FLOAT)){
				return (T) Float.valueOf(s.trim());				
			}else if(valueType.equals(MetaDataDataType.DOUBLE)){
				return (T) Double.valueOf(s.trim());
			}else if(valueType.equals(MetaDataDataType.LONG)){
				return (T) Long.valueOf(s.trim());
			}else if(valueType.equals(MetaDataDataType.SHORT)){
				return (T) Short.valueOf(s.trim());
			}else{
				log.error("Unsupport MetaDataDataType:"+valueType.getProperty(s));
			}
		} catch (UnsupportedEncodingException e) {
			log.error("对sop的字符串处理失败",e);
		}
		return value;
	}
	
}
