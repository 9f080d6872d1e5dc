/*
 * Pulls the text out of a CDATA-style string, turning the literal null (any case) into an empty
 * String.
 */
package com.dc.governance.metadata.impls.util;

public class CDATAHelper {

	public static String filter(String content) {
		String result = "";
		if(content != null){
			int secondBegin = content.indexOf('[', 1);
			int indexOf = content.indexOf(']');
			// The text lies between the second '[' (searched from index 1) and the first ']': for
			// "[CDATA[null]]>" that is indexes 7 to 11, "null", which then becomes "".
			result = content.substring(secondBegin+1, indexOf);
			result = result.equalsIgnoreCase("null")?"":result;
		}
		
		return result;
	}
	
	public static void main(String[] args) {
		String cdata = "[CDATA[null]]>";
		System.out.println(filter(cdata));
	}

}
