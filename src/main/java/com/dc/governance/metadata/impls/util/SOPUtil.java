package com.dc.governance.metadata.impls.util;

import com.dc.messageserver.util.IntByteConvertor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SOPUtil {
	/**
	 * Keeps only the low 8 bits; 300 gives 44.
	 */
	public static byte getLen(int length) {
		return (byte) (length & 0xFF);

	}

	/**
	 * Prepends a two-byte length prefix that counts the prefix itself; a 10-byte body gets prefix
	 * value 12. Over 65533 body bytes, the result is all zeros. A null body counts as empty.
	 */
	public static byte[] addProfix(byte[] body) {
		byte[] result = null;
		body = (body == null ? new byte[0] : body);
		int length = body.length + 2;
		result = new byte[length];
		if (length <= 0xFFFF) {
			byte[] profix = new byte[2];
			byte[] temp = IntByteConvertor.short2Bytes((short) length);
			profix[0] = getLen(temp[0]);
			profix[1] = getLen(temp[1]);
			result[0] = profix[0];
			result[1] = profix[1];
			for (int i = 2; i < result.length; i++) {
				result[i] = body[i - 2];
			}
		}
		return result;

	}

	public static void main(String[] args) throws IOException {
		byte[] bb = "helloworld".getBytes();
		byte[] result = SOPUtil.addProfix(bb);
		byte[] cc = new byte[2];
		System.arraycopy(result, 0, cc, 0, 2);

		System.out.println(IntByteConvertor.bytes2Short(cc));
		FileOutputStream out = new FileOutputStream(
				new File("e://test"));
		out.write(result);
		out.flush();
		out.close();
	}
}
