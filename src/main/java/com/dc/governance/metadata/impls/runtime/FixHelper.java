/*
 * Static helpers for framing a message with a zero-padded decimal length prefix, left-padding
 * length strings and copying the unread tail of a byte array.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.UnsupportedEncodingException;

public class FixHelper {

	private static MyLog logger = MyLogHelper.getFactory().getLog(FixHelper.class);

	/**
	 * Prepends msg.length as ASCII digits padded with '0' to profixLen bytes, so 123 bytes with
	 * profixLen 6 gives "000123" followed by the message. A profixLen of 0 returns msg itself, and
	 * profixLen must be at least the digit count.
	 */
	public static byte[] addLengthProfix(byte[]msg,int profixLen){
		if(profixLen==0){
			return msg;
		}
		int length = msg.length;
		byte[] totalbytes = new byte[length+profixLen];
		byte[] lengthbytes = String.valueOf(length).getBytes();
		byte[] fillbytes = new byte[profixLen-lengthbytes.length];
		for (int i = 0; i < fillbytes.length; i++) {
			fillbytes[i]='0';
		}
		System.arraycopy(fillbytes, 0, totalbytes, 0, fillbytes.length);
		System.arraycopy(lengthbytes, 0, totalbytes, fillbytes.length, lengthbytes.length);
		System.arraycopy(msg, 0, totalbytes, profixLen, length);
		return totalbytes;
	}

	public static byte[] addLengthProfix(byte[] msg,int profixLen, String encoding){
		if(profixLen==0){
			return msg;
		}

		int length = msg.length;
		byte[] totalbytes = new byte[length+profixLen];
		// A null or blank encoding means utf-8; an unsupported one is logged and the platform
		// default encodes the digits.
		encoding = encoding!=null && encoding.trim().length()!=0?encoding:"utf-8";
		byte[] lengthbytes = null;
		try {
			lengthbytes = String.valueOf(length).getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			logger.error("unsupported encoding " + encoding);
			logger.error("use default os encoding " + encoding);
			lengthbytes = String.valueOf(length).getBytes();
		}

		StringBuffer buffer = new StringBuffer();
		byte[] fillbytes = null;
		for(int i=0; i<profixLen-lengthbytes.length; i++)
			buffer.append(0);

		try {
			fillbytes = buffer.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(fillbytes, 0, totalbytes, 0, fillbytes.length);
		System.arraycopy(lengthbytes, 0, totalbytes, fillbytes.length, lengthbytes.length);
		System.arraycopy(msg, 0, totalbytes, profixLen, length);
		return totalbytes;
	}
	/**
	 * Left-pads with '0' to bits characters: getLenStr(10, 8) gives "00000010", and longer numbers
	 * come back unpadded.
	 */
	public static String getLenStr(int length,int bits){
		String valueOf = String.valueOf(length);
		StringBuffer buffer = new StringBuffer(valueOf);
		int len = valueOf.length();
		for (int i = 0; i < bits-len; i++) {
			buffer.insert(0, '0');
		}
		return buffer.toString();
	}
	/**
	 *获取剩余的请求报文
	 * @param totalbytes
	 * @param currentindex
	 * @return
	 */
	public static byte[] getRemainingBytes(byte[] totalbytes,int currentindex){
		// Copies from currentindex to the end; an index equal to the length gives an empty array.
		int remaininglen = totalbytes.length-currentindex;
		byte[] remaining = new byte[remaininglen];
		System.arraycopy(totalbytes, currentindex, remaining, 0, remaininglen);
		return remaining;
	}

    /**
     * Prints getLenStr(10, 8), that is 00000010.
     */
    public static  void main(String[] args){
    	int l = 10;
    	System.out.println(FixHelper.getLenStr(l,8));
    }
}
