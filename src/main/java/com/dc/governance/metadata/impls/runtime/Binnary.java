/*
 * Packs binary digit strings into bytes, most significant bit first, so "10000001" gives
 * (byte)0x81, or -127. Leftover characters beyond a multiple of eight are dropped, so 20
 * characters give 2 bytes.
 */
package com.dc.governance.metadata.impls.runtime;

class Binnary {

	private byte val;

	void set(String str) {

		val = 0;

		for (int i = 0; i < 8; i++) {
			char c = str.charAt(i);
			if (c > '1')
				throw new Error();

			val <<= 1;
			val |= c == '1' ? 1 : 0;
		}

	}

	byte get() {
		return val;
	}

	public byte[] _binary2bytes(String binaryStr){
		
		int length = binaryStr.length()/8;
		byte[] result = new byte[length];
		for(int i = 0 ;i < length; i++){
			String temp = binaryStr.substring(0, 8);
			this.set(temp);
			result[i] = this.get();
			binaryStr = binaryStr.substring(8);
		}
		return result;
	}

}
