/*
 * Reads XML-like text byte by byte from an InputStream so that subclasses can fill service data
 * objects. readElementTag skips to '<' and returns the lowercased tag text up to '>', and
 * readContentText returns the text up to the next '<'. Every reader collects bytes in the shared
 * tempBytes buffer under synchronized(this), then decodes them with the encoding field, so only
 * text read after readEncoding uses the declared encoding. processData turns leaf text into typed
 * values. updateIndex and getColumnXpath track the current position in each repeated array, so
 * '[#]' markers in a column xpath become concrete indexes.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.runtime.SpecialBaseService;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NXml2SDOParser extends SpecialBaseService {
	private Hashtable<String, AtomicInteger> arrayIndex = new Hashtable<String, AtomicInteger>();
	private static MyLog log = MyLogHelper.getFactory().getLog(
			NXml2SDOParser.class);

	protected String encoding = "UTF-8";

	private byte[] tempBytes = new byte[2048];

	private final void enlargeTempBytes() {
		// Doubles the capacity, e.g. 2048 to 4096, and keeps the bytes already collected; callers
		// enlarge as soon as count reaches the length, so the next store has room.
		byte[] newBytes = new byte[tempBytes.length << 1];
		System.arraycopy(tempBytes, 0, newBytes, 0, tempBytes.length);
		tempBytes = newBytes;
	}

	protected String readContentText(InputStream in) throws IOException {

		String content = readToChar(in, (byte) '<').toString();
		if (log.isDebugEnabled()) {
			log.debug("the content been read is:" + content);
		}
		return content;
	}

	/**
	 * A tag such as <Order id="1"> comes back as order id="1": attribute text is lowercased too,
	 * and tabs and line breaks are dropped; skipToChar consumes the leading '<'.
	 */
	protected String readElementTag(InputStream in) throws IOException {
		skipToChar(in, '<');
		return readToCharLower(in, (byte) '>');
	}

	/**
	 * Expects the stream to sit inside the XML declaration and consumes it through '>'. For
	 * version="1.0" encoding="UTF-8"? the text after "encoding", with spaces removed, is
	 * ="utf-8"?; index 1 holds the quote, and splitting on it gives [=, utf-8, ?], so encoding
	 * becomes utf-8. If "encoding" is absent or at the very first character, the field keeps its
	 * previous value.
	 */
	protected void readEncoding(InputStream in) throws IOException {
		String versionDesc = readToChar(in, (byte) '>').toString();
		versionDesc = versionDesc.toLowerCase();
		int index_encoding = versionDesc.indexOf("encoding");
		if (index_encoding > 0) {
			String temp = versionDesc.substring(index_encoding + 8);
			temp = temp.replaceAll(" ", "");
			char _char = temp.charAt(1);
			String[] strs = temp.split("" + _char);
			encoding = strs[1];
			if (log.isDebugEnabled()) {
				log.debug("encoding is [" + encoding + "]");
			}
		}
	}

	/**
	 * Reads until endChar or end of stream and drops line feeds, carriage returns and tabs;
	 * endChar is consumed but not stored. The input a, b, line feed, c, d, '<' with endChar '<'
	 * yields abcd and leaves the stream just past '<'.
	 */
	protected BString readToChar(InputStream in, byte endChar)
			throws IOException {
		int count = 0;
		boolean beEnded = false;
		byte byteChar;
		BString charsequenceStr = null;
		synchronized (this) {
			while ((byteChar = (byte) in.read()) != -1) {
				switch (byteChar) {
				// line feed, carriage return and tab are skipped
				case 10:
				case 13:
				case 9:
					continue;
				default:
					if (byteChar == endChar)
						beEnded = true;
					else {
						tempBytes[count++] = byteChar;
						if (count == tempBytes.length)
							enlargeTempBytes();
					}
					if (beEnded)
						break;
					continue;
				}
				// A break inside the switch only leaves the switch; this break then leaves the
				// while loop, and the continue statements skip it to keep reading.
				break;
			}
			// Decoded inside the lock because another call can overwrite or replace tempBytes once
			// the lock is released.
			charsequenceStr = new BString(tempBytes, 0, count, encoding);
		}
		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		}
		return charsequenceStr;
	}

	/**
	 * Same loop as readToChar, but line feeds, carriage returns and tabs are kept, and the bytes
	 * are decoded directly to a String.
	 */
	protected String readAllToChar(InputStream in, byte endChar)
			throws IOException {
		int count = 0;
		boolean beEnded = false;
		byte byteChar;
		String charsequenceStr = "";
		synchronized (this) {
			while ((byteChar = (byte) in.read()) != -1) {
				switch (byteChar) {
				default:
					if (byteChar == endChar)
						beEnded = true;
					else {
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
		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		}
		return charsequenceStr;
	}

	/**
	 * Like readToChar, but each byte is lowercased before it is stored, so tag names compare
	 * without regard to the case of ASCII letters.
	 */
	protected String readToCharLower(InputStream in, byte endChar)
			throws IOException {
		int count = 0;
		boolean isEnded = false;
		byte byteChar;
		String string = "";
		synchronized (this) {
			while ((byteChar = (byte) in.read()) != -1) {
				switch (byteChar) {
				// line feed, carriage return and tab are skipped
				case 10:
				case 13:
				case 9:
					continue;
				default:
					if (byteChar == endChar)
						isEnded = true;
					else {
						tempBytes[count++] = (byte) Character
								.toLowerCase(byteChar);
						if (count == tempBytes.length)
							enlargeTempBytes();
					}
					if (isEnded) {
						break;
					}
					continue;
				}
				break;
			}
			string = new String(tempBytes, 0, count, encoding);
		}
		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is " + string);
		}
		return string;
	}

	/**
	 * Consumes bytes through endChar or to end of stream; bytes are copied into tempBytes only
	 * when debug logging is on, so the skipped text can be logged.
	 */
	protected void skipToChar(InputStream in, char endChar) throws IOException {
		int count = 0;
		byte byteChar;
		while ((byteChar = (byte) in.read()) != -1) {
			if (log.isDebugEnabled()) {
				tempBytes[count++] = (byte) Character.toLowerCase(byteChar);
			}
			if (byteChar == endChar)
				break;
		}
		if (log.isDebugEnabled()) {
			log.debug("charsequence been skiped is "
					+ new String(tempBytes, 0, count, encoding));
		}
	}

	/**
	 * The conversion is chosen by the first letter of type, lowercased: any type starting with i
	 * becomes an Integer and any starting with f a Float, so "int" and "integer" behave alike.
	 * Among types starting with d, only "date" (parsed with format as the SimpleDateFormat
	 * pattern) and "double" are converted, and every other type stays a String. An empty type or
	 * unparsable number text throws a runtime exception.
	 */
	@Override
	protected Object processData(String value, String type, String format)
			throws ParseException {
		Object obj;
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			obj = Integer.parseInt(value);
			break;
		case 'f':
			obj = Float.parseFloat(value);
			break;
		case 'd':
			if (type.equalsIgnoreCase("date")) {
				SimpleDateFormat sd = new SimpleDateFormat(format);
				obj = sd.parse(value);
			} else if (type.equalsIgnoreCase("double")) {
				obj = Double.parseDouble(value);
			} else
				obj = value;
			break;
		default:
			obj = value;
			break;
		}
		return obj;
	}

	public String readByPatch(String xpath, InputStream in) {
		boolean found = false;
		while (xpath.indexOf("/") != -1 && found) {
		}
		return null;
	}

	/**
	 * The first call for a key stores 0 and each later call adds one, so three calls leave 2; the
	 * AtomicInteger is changed in place and put back under the same key.
	 */
	protected void updateIndex(String arrayXpath) {
		AtomicInteger index = arrayIndex.get(arrayXpath);
		if (index == null)
			index = new AtomicInteger(0);
		else
			index.addAndGet(1);
		arrayIndex.put(arrayXpath, index);
	}

	/**
	 * Replaces each '[#]' with the current index of the segment before it, where the key is the
	 * text between markers and not the full prefix. For a/b[#]/c[#]/d the keys are a/b and /c and
	 * the tail is /d, so indexes 3 and 0 give a/b[3]/c[0]/d. A path starting with '[#]' is
	 * returned unchanged. A marker directly after another one ends the scan and stays in the tail.
	 */
	protected String getColumnXpath(String columnXpath) {
		if (columnXpath.indexOf("[#]") == 0)
			return columnXpath;
		LinkedList<String> arrayXpaths = new LinkedList<String>();
		String arrayxpath = "";
		String tail = "";
		int bindex = 0;
		while ((bindex = columnXpath.indexOf("[#]")) > 0) {
			arrayxpath = columnXpath.substring(0, bindex);
			arrayXpaths.add(arrayxpath);
			columnXpath = columnXpath.substring(bindex + 3);
		}
		tail = columnXpath;
		StringBuffer realcolumnxpath = new StringBuffer();
		while (arrayXpaths.size() > 0) {
			String xpath = arrayXpaths.removeFirst();
			realcolumnxpath.append(xpath);
			realcolumnxpath.append("[");
			AtomicInteger index = arrayIndex.get(xpath);
			// An array that was never passed to updateIndex is logged and gets index 0 instead of
			// causing a failure.
			if (index == null) {
				log.error("there is no index of array with xpath " + xpath);
				index = new AtomicInteger();
			}
			realcolumnxpath.append(index);
			realcolumnxpath.append("]");
		}
		realcolumnxpath.append(tail);
		return realcolumnxpath.toString();
	}
}
