/*
 * Turns a string of '0'/'1' characters into bytes, eight characters per byte, through Binnary;
 * main prints the bytes of a sample as text.
 */
package com.dc.governance.metadata.impls.runtime;

public class BinaryConvert {
	
	public static void main(String[] args){
		String binaryStr = "1111001000111000010001001100000110111000111000001001100000000000";
		System.out.println(new String(binary2bcd(binaryStr)));
	}
	
	public static byte[] binary2bcd(String binary){
		Binnary  util = new Binnary();
		return util._binary2bytes(binary);
	}

}
