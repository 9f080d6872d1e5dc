/*
 * Converts field values to and from byte arrays by way of text in a chosen charset. Both
 * directions pick the charset the same way: the data type's own "encoding" property first, then an
 * "encoding" entry stored through setProperty, then utf-8. toBytes writes strings and numbers as
 * their text. toValue decodes the bytes and then parses them into an Integer, Double, Long, Short
 * or Date according to the data type, falling back to the decoded String.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

public class StandardStoreModeImpl implements IDataStoreMode{

	private  static final String DEFAULT_ENCODING = "utf-8";
	
	private  static final char DEFAULT_FILLCHAR = ' ';
	
	/**
	 * Instance-wide settings; only the "encoding" key is read, as the fallback when a data type
	 * names no charset.
	 */
	private Properties pro = new Properties();
	
	private static MyLog log = MyLogHelper.getFactory().getLog(StandardStoreModeImpl.class);
	
	private static final boolean LEFT_ALIGN = false;

	public StandardStoreModeImpl(){
		
	}


	public void setProperty(String propertyName, String propertyValue) {
		pro.put(propertyName, propertyValue);
		
	}

	public byte[] toBytes(Object value,MetaDataDataType valueType) {
		byte[] seq = null;
		String encoding = valueType.getProperty("encoding");
		if(encoding == null){
			encoding = pro.getProperty("encoding") == null ? DEFAULT_ENCODING:pro.getProperty("encoding");
		}
		// Null is written as empty text, giving a zero-length array rather than null.
		value = value == null ? "":value;
		try {
			if(valueType.equals(MetaDataDataType.STRING)
					||valueType.equals(MetaDataDataType.CHAR)){
				seq = ((String)value).getBytes(encoding);
			}else if(MetaDataDataType.numberType(valueType)){
				seq = value.toString().getBytes(encoding);
			}else{
				// Types that are neither text nor numeric produce no bytes.
				seq = "".getBytes();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Null only when the charset name is not supported, since seq is then never assigned.
		return seq;
	}

	public <T> T  toValue(byte[] original,MetaDataDataType valueType) {
		T value = null;
		if(original == null){
			return null;
		}
		String encoding = valueType.getProperty("encoding");
		if(encoding == null){
			encoding = pro.getProperty("encoding") == null ? DEFAULT_ENCODING:pro.getProperty("encoding");
		}
		try {
			// The decoded String is the default result, kept for STRING, for types not listed
			// below, and when a date fails to parse.
			String s  = new String(original, encoding);
			value = (T) s;
			if(valueType.equals(MetaDataDataType.STRING)){
			}else if(valueType.equals(MetaDataDataType.INT)){
				// Only INT is trimmed; a zero-padded "010" is decimal 10.
				return (T) Integer.valueOf(s.trim());
			}else if(valueType.equals(MetaDataDataType.DOUBLE)){
				// Unlike the INT branch, DOUBLE, LONG and SHORT get no trim; text that does not
				// parse throws NumberFormatException out of this method.
				return (T) new Double(s);
			}else if(valueType.equals(MetaDataDataType.LONG)){
				return (T) new Long(s);
			}else if(valueType.equals(MetaDataDataType.SHORT)){
				return (T)new Short(s);
			}else if(valueType.equals(MetaDataDataType.DATE)){
				try {
					// Dates need a SimpleDateFormat pattern in the type's "format" property;
					// without one the attributes are logged and null is returned.
					String format = valueType.getProperty("format");
					if(format == null || format.trim().length()==0){
						log.error("parse date field failed;");
						log.error("properties of the date field is "+valueType.getAttrs()+";");
						log.error("this date field has no attribute named format!");
						return null;
					}
					SimpleDateFormat df = new SimpleDateFormat(format);
					return (T) df.parse(s);
				} catch (ParseException e) {
					// A parse failure falls through to the final return, giving the decoded String
					// instead of a Date.
					e.printStackTrace();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	
	}
	
	public static void main(String[] args) throws ParseException {
		String format = "yyyy-MM-DD";
		SimpleDateFormat df = new SimpleDateFormat(format);
		System.out.println(df.parse("2012-03-15"));
	}
}
