/*
 * Reads bytes from an XML stream up to a terminator and decodes them with the encoding field.
 * readToChar drops tab, LF and CR bytes, while readAllToChar keeps every byte and, after the
 * terminator, probes for a CDATA opening. Bytes taken by a failed probe are parked in temp and
 * skipCount, and the next readToChar result starts with them, so the two readers are meant to
 * alternate.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;

public abstract class SFXml2SDOParser extends Xml2SDOParser {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SFXml2SDOParser.class);

	protected String encoding = "UTF-8";
	private byte tempBytes[] = new byte[2048];
	/**
	 * Number of probe bytes waiting in temp; readToChar sets it back to zero once it has restored
	 * them.
	 */
	private int skipCount = 0;
	private static final byte[] CDATA = { '!', '[',
		   'C', 'D', 'A', 'T', 'A', '[',};
	private byte temp[] = new byte[8];

	public SFXml2SDOParser() {
		super();
	}

	private final void enlargeTempBytes() {
		byte[] newBytes = new byte[tempBytes.length << 1];
		System.arraycopy(tempBytes, 0, newBytes, 0, tempBytes.length);
		tempBytes = newBytes;
	}

	@Override
	protected String readToChar(InputStream in, byte endChar)
			throws IOException {

		int count = 0;
		if (skipCount > 0) {
			count = skipCount;
			// Example: readAllToChar stops at the '<' before "/a>", leaving '/' in temp and
			// skipCount at 1, so this call returns "/a".
			System.arraycopy(temp, 0, this.tempBytes, 0, skipCount);
			skipCount = 0;
		}
		boolean beEnded = false;
		String charsequenceStr = "";
		byte byteChar;
		synchronized (this) {
			while (((byteChar = (byte) in.read()) != -1)) {
				switch (byteChar) {
				case 0x09:
				case 0x0A:
				case 0x0D:
					continue;
				default:
					if (byteChar == endChar) {
						beEnded = true;
					} else {
						tempBytes[count++] = byteChar;
						if (count == tempBytes.length)
							enlargeTempBytes();
					}
					if (beEnded)
						break;
					continue;
				}
				break;
			}
			charsequenceStr = new String(tempBytes, 0, count, encoding);
		}
		if(log.isDebugEnabled())
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		return charsequenceStr;
	}

	private boolean readESC(InputStream in, int count,
			byte endChar) throws IOException {
		skipCount = 0;
		for (int i = 0; i < CDATA.length; i++) {
			char ch = (char) in.read();
			temp[i] = (byte) ch;
			if (CDATA[i] != ch) {
				// The mismatching byte is counted too, because it has already been taken from the
				// stream.
				skipCount = i + 1;
				return false;
			}
		}
		return true;
	}

	@Override
	protected String readAllToChar(InputStream in, byte endChar)
			throws IOException {

		int count = 0;
		boolean beEnded = false, isCDATA = false;
		String charsequenceStr = "";
		byte byteChar;
		synchronized (this) {
			while (((byteChar = (byte) in.read()) != -1)) {
				switch (byteChar) {
				default:
					if (byteChar == endChar) {
						if (!readESC(in, count, endChar)) {
							beEnded = true;
						} else {
							isCDATA = true;
						}
					} else {
						tempBytes[count++] = byteChar;
						if (count == tempBytes.length)
							enlargeTempBytes();
					}
					if (beEnded)
						break;
					continue;
				}
				break;
			}
			if (isCDATA) {
				// Example: for "<![CDATA[abc]]></x>" the probe eats "![CDATA[" and "abc]]>" is
				// stored. The next '<' ends the read with count 6, and count - 3 drops "]]>" to
				// give "abc".
				charsequenceStr = new String(tempBytes, 0, count - 3, encoding);
			} else {
				charsequenceStr = new String(tempBytes, 0, count, encoding);
			}
		}
		if(log.isDebugEnabled())
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		return charsequenceStr;
	}
}
