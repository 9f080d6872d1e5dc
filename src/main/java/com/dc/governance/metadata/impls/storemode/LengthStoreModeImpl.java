/*
 * Encodes a value as its bytes preceded by their count, written as zero-padded decimal digits. The
 * prefix width comes from the "length" setting given to this instance through setProperty, which
 * must be set before toBytes. The charset comes from the type's "encoding", then this instance's,
 * then UTF-8. Decoding is not provided: toValue returns null.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Properties;

public class LengthStoreModeImpl implements IDataStoreMode {
	private static final String LENGTH = "length";
	private static final String DEFAULT_ENCODING = "utf-8";	
	/**
	 * Per-instance settings from setProperty, read for "length" and "encoding".
	 */
	private Properties pro = new Properties();
	
	public byte[] toBytes(Object value, MetaDataDataType type) {
		byte[] seq = null;
		String encoding = type.getProperty("encoding");
		if(encoding == null){
			encoding = pro.getProperty("encoding") == null? DEFAULT_ENCODING : pro.getProperty("encoding");
		}
		value = (value == null) ? "" : value;		
		try {
			// When required is "false", surrounding whitespace is trimmed before encoding; any
			// other value keeps the text as given.
			String required = type.getProperty("required");
			if (type.equals(MetaDataDataType.STRING)
					||type.equals(MetaDataDataType.CHAR)) {
				String value1 = (String) value;
				if(required!=null&&required.equals("false")){
					seq = value1.trim().getBytes(encoding);
				}else{
					seq = value1.getBytes(encoding);
				}
			} else if (MetaDataDataType.numberType(type)) {
				String temp = value.toString();
				if(required!=null&&required.equals("false")){
					seq = temp.trim().getBytes(encoding);
				}else{
					seq = temp.getBytes(encoding);
				}
			} 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        String len = pro.getProperty(LENGTH);
        // A missing "length" setting reaches Integer.valueOf as null and throws
        // NumberFormatException.
        int l = Integer.valueOf(len);
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<l; i++){
            builder.append("0");
        }
        String formatString = builder.toString();
        // seq is still null for types other than string, char or the number types, so this throws
        // NullPointerException.
        int length = seq.length;
        // E.g. width 4 and 5 value bytes format as "0005"; width 2 and 120 bytes give "120", which
        // the check below rejects.
        DecimalFormat df=new DecimalFormat(formatString);
        String lengthStr = df.format(length);
        if (lengthStr.length() > l) {
            throw new IllegalArgumentException("Value length " + length + " does not fit in a length prefix of width " + l);
        }
        byte[] lengthByte = lengthStr.getBytes();
        byte[] result = new byte[l+length];
        // A length that needs more digits than the width is rejected above, so the prefix is
        // exactly l digits.
        System.arraycopy(lengthByte,0, result,0,l);
        System.arraycopy(seq,0,result,l,length);
		return result;
	}

	public <T> T toValue(byte[] original, MetaDataDataType type) {
		return null;
	}

	@Override
	public void setProperty(String propertyName, String propertyValue) {
		pro.put(propertyName, propertyValue);
		
	}
	
	/**
	 * With width 4 and "44444" this prints 000544444.
	 */
	public static void main(String[] args) throws Exception {
		LengthStoreModeImpl impl = new LengthStoreModeImpl();
		impl.setProperty("length", "4");
		Properties pro = new Properties();
		pro.setProperty("encoding", "gbk");
		byte[] ss = impl.toBytes("44444", new MetaDataDataType("String", pro));
		System.out.println(new String(ss,"gbk"));
        
	}
}
