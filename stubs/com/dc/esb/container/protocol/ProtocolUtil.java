package com.dc.esb.container.protocol;

/**
 * Stand-in for the bus container's protocol helpers: big-endian (network order) integers and
 * hex dumps for the log.
 */
public class ProtocolUtil {

	/**
	 * Reads up to four bytes from off, most significant first.
	 */
	public static int byte2Int(byte[] b, int off) {
		int n = Math.min(4, b.length - off);
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}

	/**
	 * Writes the low-order min(4, dst.length - off) bytes of v at off, most significant first.
	 */
	public static void int2Byte(int v, byte[] dst, int off) {
		int n = Math.min(4, dst.length - off);
		for (int i = 0; i < n; i++) {
			dst[off + i] = (byte) (v >>> (8 * (n - 1 - i)));
		}
	}

	public static String printToHex(byte[] b) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; b != null && i < b.length; i++) {
			if (i > 0)
				buffer.append(' ');
			buffer.append(String.format("%02X", b[i] & 0xFF));
		}
		return buffer.toString();
	}

	public static String printToHex(String title, byte[] b) {
		return title + ":" + printToHex(b);
	}
}
