/*
 * Encodes a string or number into its bytes and wraps them in length framing. A short value gets a
 * single length byte from SOPUtil.getLen; a longer one becomes a chain of 250-byte segments marked
 * 0xFF, ending in a tail marked with its own length. getValue picks the charset from the type,
 * then this instance's settings, then UTF-8. Only encoding is provided, and toValue throws.
 */
package com.dc.governance.metadata.impls.storemode;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.SOPUtil;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Properties;

public class SOPModeImpl implements IDataStoreMode{
	private static final String DEFAULT_ENCODING = "utf-8";
	private static final char DEFAULT_FILLCHAR = ' ';
	private static MyLog log=MyLogHelper.getFactory().getLog(SOPModeImpl.class);
	/**
	 * Settings from setProperty; only "encoding" is read.
	 */
	private Properties pro = new Properties();
	
	@Override
	public void setProperty(String propertyName, String propertyValue) {
		this.pro.setProperty(propertyName, propertyValue);
	}

	/**
	 * 内容不足250字节时,输出一个长度标志字节加内容;
	 * 否则每250字节一段,段前加0xFF,最后一段(可为空)前加其长度字节
	 * */
	public byte[] toBytes(Object value, MetaDataDataType type){
		byte[] result = null;
		byte[] fieldValue = getValue(value, type);
		// Types other than string, char or the number types encode to null, which becomes an empty
		// field: one length byte for 0.
		fieldValue = fieldValue==null?new byte[0]:fieldValue;
		int length = fieldValue.length;
		// The parser reads 0xFF as "250 bytes and another length byte follow"; e.g. 600 bytes
		// becomes FF+250, FF+250, 0x64+100, 603 bytes in all, and 250 bytes FF+250, 0x00.
		if(length < 250){//该字段只包含一个标致字节和内容
			byte profix = SOPUtil.getLen(length);
             result = new byte[length+1];
             result[0] = profix;
             for(int i=1; i<result.length;i++){
            	 result[i] = fieldValue[i-1];
             }
		}else{//对于未知长度的字段 根据规则进行拆包
			ByteBuffer buffer = ByteBuffer.wrap(fieldValue);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] next = null;
			byte profix;
			do {
				// ByteBuffer.get advances the position, so this shrinks by 250 each pass until the
				// tail is reached.
				int remainingLen = buffer.capacity() - buffer.position();
				// A full segment goes behind 0xFF, the last one behind its own length.
				profix = remainingLen>=250 ? (byte)0xFF : SOPUtil.getLen(remainingLen);
				if(remainingLen>=250){//如果内容长度达到250 则做拆包
					remainingLen = 250;
				}
				next = new byte[remainingLen];
				buffer.get(next,0,remainingLen);
				out.write(profix);
				try {
					out.write(next);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (profix == (byte)0xFF);
			// If flushing or copying fails, the error is logged and null is returned.
			try {
				out.flush();
				result = out.toByteArray();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("pack field with type "+type+" failed.",e);
			}
		}
		return result;
	}

	private byte[] getValue(Object value, MetaDataDataType valueType) {
		byte[] seq = null;
		String encoding = valueType.getProperty("encoding");
		if(encoding == null){
			encoding = pro.getProperty("encoding") == null? DEFAULT_ENCODING : pro.getProperty("encoding");
		}
		value = (value == null) ? "" : value;
		
		try {
			if (valueType.equals(MetaDataDataType.STRING) || valueType.equals(MetaDataDataType.CHAR)) {
				// A non-String value of string or char type fails this cast with
				// ClassCastException, which is not caught here.
				seq = ((String)value).getBytes(encoding);
			} else if (MetaDataDataType.numberType(valueType)) {
				seq = value.toString().getBytes(encoding);
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is printed and leaves seq null, so toBytes writes an empty
			// field.
			e.printStackTrace();
		}
		return seq;
	}
	

	@Override
	public <T> T toValue(byte[] original, MetaDataDataType type) {
		throw new UnsupportedOperationException("method not support!");
	}
	
	public static void main(String[] args) throws IOException {
		int len = 234;
		byte b = SOPUtil.getLen(len);
		FileOutputStream out = new FileOutputStream(new File("e://test"));
		out.write(b);
		out.flush();
		out.close();
	}
	
}
