package com.dcfs.integrator.channel.frame.conv.fieldconv;

import java.nio.charset.Charset;

/**
 * Stand-in for the integrator's EBCDIC support: Chinese text in EBCDIC (IBM935, shift-out 0x0E /
 * shift-in 0x0F around double-byte runs) through the JDK's charset.
 */
public class EbcdicGbkSupport {

	private static final Charset EBCDIC = Charset.forName("x-IBM935");

	private static final byte SO = 0x0E;

	private static final byte SI = 0x0F;

	/**
	 * Encodes value into dst at off, at most len bytes, padded on the right with the encoded pad
	 * character (the module passes flag true).
	 */
	public static void put_string(byte[] dst, int off, String value, int len, char pad, boolean flag) {
		byte[] data = value.getBytes(EBCDIC);
		int n = data.length;
		if (n > len) {
			n = len;
			boolean doubleByte = false;
			for (int i = 0; i < n; i++) {
				if (data[i] == SO)
					doubleByte = true;
				else if (data[i] == SI)
					doubleByte = false;
			}
			if (doubleByte) {
				// keep whole double-byte characters and close the run with SI
				int start = 0;
				for (int i = 0; i < n; i++) {
					if (data[i] == SO)
						start = i + 1;
				}
				int room = n - 1 - start;
				if (room < 0) {
					n = start - 1;
				} else {
					n = start + room / 2 * 2;
					data[n++] = SI;
				}
			}
		}
		byte padByte = String.valueOf(pad).getBytes(EBCDIC)[0];
		for (int i = off; i < off + len; i++) {
			dst[i] = padByte;
		}
		System.arraycopy(data, 0, dst, off, n);
	}

	public static String ebcdic2string(byte[] src, int off, int len) {
		return new String(src, off, len, EBCDIC);
	}
}
