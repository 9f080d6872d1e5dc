/*
 * Converts between raw bytes and their text form as two lowercase hex digits per byte, each digit
 * held as one ASCII byte.
 */
package com.dc.governance.metadata.impls.util;

public class ASCII2CharHelper {

	public static byte[] asciiHex2char(byte[] asciiHex) {
		// The input must have even length: each pair of ASCII hex digits, e.g. '4','1', parses
		// base 16 to one byte, 0x41, and "ff" gives 255, which the cast stores as -1.
		byte[] string = new byte[asciiHex.length/2];
		char[] temp = new char[2];
		for(int i = 0;i<asciiHex.length;i+=2){
			temp[0] = (char) asciiHex[i];
			temp[1] = (char) asciiHex[i+1];
			int axsii = Integer.valueOf(new String(temp),16);
			string[i/2] = (byte) axsii;
		}
		return string;
	}

	public static byte[] char2asciiHex(byte[] chars) {
		int length = chars.length;
		byte[] asciiHex = new byte[length*2];
		int j = 0;
		for(int i = 0;i<length;i++){
			int c = chars[i];
			// always two hex digits per byte, also for small and negative values
			String hex = String.format("%02x", c & 0xff);
			asciiHex[j++] = (byte) hex.charAt(0);
			asciiHex[j++] = (byte) hex.charAt(1);
		}
		return asciiHex;
	}
}
