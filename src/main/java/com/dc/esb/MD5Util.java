/*
 * Computes a message digest of a byte array with a caller-named algorithm and returns it as
 * lowercase hexadecimal, logging the result at debug level; main digests a sample tagged record,
 * encoded as UTF-8, with MD5.
 */
package com.dc.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MD5Util.class);
	public static final String MD5_ALGORITHM = new String("MD5");

	/**
	 * 获取摘要，并把摘要转换为字符串。
	 */
	public static String getMsgDigestStr(byte[] message, String algorithm, int bufferSize) throws NoSuchAlgorithmException {
		// Create digest with the given algorithm
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		messageDigest.reset();
		messageDigest.update(message);

		// messageDigest.digest()方法在调用后，就会自动调用 MessageDigest 的reset方法
		byte[] byteArray = messageDigest.digest();

		// Build the hexadecimal value of the digest
		StringBuilder buffer = new StringBuilder(bufferSize);

		// bufferSize only sets the builder's starting capacity; MD5's 16 digest bytes give 32 hex
		// characters, which matches the 32 that main passes.
		for (int i = 0; i < byteArray.length; i++) {
			// Masking with 0xFF stops sign extension, so each byte maps to 0 to 255 (byte -1 gives
			// "ff"); a one-digit result such as "a" for 10 gets a leading zero, keeping two
			// characters per byte.
			String bitStr = Integer.toHexString(0xFF & byteArray[i]);
			if (bitStr.length() == 1) {
				buffer.append("0");
			}
			buffer.append(bitStr);
		}
		String result = buffer.toString();
		if (log.isDebugEnabled())
			log.debug("生成的摘要为:" + result);
		return result;

	}

	public static void main(String[] args) {
		String test = new String("<CustomName>tom</>" + "<CustomId>1230121</>" + "<CustomType>1</>" + "<CustStatus>00</>" + "<IdType>01</>"
				+ "<IdNo>110101199001011234</>" + "<VisaDate>2012-12-21</>" + "<LostDate>2012-12-21</>" + "<NationCode>012</>"
				 + "<GlCustomClass1>110</>" + 
				  "<ZipCode>012345</>" + 
				 "<Address1>示例路</>" + 
				 "<AddressType>1</>" + 
				 "<ServerLevel>0</>");

		try {
			/**
			 * 以 UTF-8 进行编码。
			 */
			String result = getMsgDigestStr(test.getBytes("UTF-8"), MD5_ALGORITHM, 32);
			System.out.println(result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
