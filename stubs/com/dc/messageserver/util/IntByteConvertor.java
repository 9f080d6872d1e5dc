/*
 * Writes numbers big-endian through toBytes; bytes2Short reads just the first two bytes.
 */
package com.dc.messageserver.util;

/**
 * Stand-in for the message server's number/byte conversions, all big-endian (most significant
 * byte first).
 */
public class IntByteConvertor {

	public static byte[] short2Bytes(short v) {
		return toBytes(v, 2);
	}

	public static short bytes2Short(byte[] b) {
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	public static byte[] int2Byte(int v) {
		return toBytes(v, 4);
	}

	public static byte[] long2Bytes(long v) {
		return toBytes(v, 8);
	}

	public static byte[] doubleToByte(double v) {
		return toBytes(Double.doubleToLongBits(v), 8);
	}

	private static byte[] toBytes(long v, int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) (v >>> (8 * (length - 1 - i)));
		}
		return b;
	}
}
