/*
 * Splits a delimited byte message into named field values, following a tree of OperationFactor
 * children. operate resets the per-message cursor state and wraps the bytes in a stream.
 * dealOperation then walks the children in order and sends each one to a single-field read, a
 * repeated-row array read, a re-split group with its own separator, or a switch case chosen from a
 * value parsed earlier. All readers pull from one shared stream and scratch buffer, so the order
 * of the children must match the byte order of the message. The cursor fields are instance state,
 * so one instance handles one message at a time.
 */
package com.dc.governance.metadata.impls.pattern;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.storemode.MetaDataDataType;
import com.dc.governance.metadata.impls.storemode.StandardStoreModeImpl;
import com.dc.governance.metadata.interfaces.exception.OperationRunntimeException;
import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;
import com.dc.governance.metadata.interfaces.pattern.OperationFactor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SplitByCharOperation implements IPatternOperation {

	private static MyLog log = MyLogHelper.getFactory()
			.getLog(SplitByCharOperation.class);

	/**
	 * Scratch buffer shared by both readToChar overloads. It doubles when full and is never
	 * shrunk, so it keeps its largest size across messages.
	 */
	private byte[] tempBytes = new byte[512];

	/**
	 * Set once the stream is used up. operate clears it at the start of each message.
	 */
	private boolean endOfStream = false;

	/**
	 * Number of bytes isSplitStr copied into tempBytes on a partial separator match; readToChar
	 * adds it to its count after each call.
	 */
	private int skipCount = 0;

	/**
	 * Compared with currentIndex so the multi-byte reader can mark end of stream once the last
	 * byte is consumed, without waiting to read -1.
	 */
	private int messageLength = 0;

	/**
	 * Bytes consumed by the multi-byte reader, counting separator bytes and the bytes isSplitStr
	 * reads ahead.
	 */
	private int currentIndex = 0;

	/**
	 * Expects parentFactor's value to be a byte[] and its splitChar restriction to be present.
	 * Returns a table keyed by factor name, and a field whose read yields null is left out of it.
	 */
	@Override
	public Hashtable<String, Object> operate(OperationFactor parentFactor,
			List<OperationFactor> childrenFactor)
			throws OperationRunntimeException {

		Hashtable<String, Object> values = new Hashtable<String, Object>();

		byte[] bytes = (byte[]) parentFactor.getValue();
		messageLength = bytes.length;
		// Resetting the cursor here lets one instance be reused for later messages.
		this.currentIndex = 0;
		this.endOfStream = false;
		String restriction = parentFactor.getRestriction("splitChar");
		byte[] split = SplitCharUtil.splitCharToByte(restriction);
		InputStream in = new ByteArrayInputStream(bytes);

		dealOperation(childrenFactor, values, split, in);
		return values;
	}

	/**
	 * Dispatch precedence is multSplit="true", then type="array", then a switchfield, and
	 * otherwise a single field. A chosen case recurses with the same stream, so its fields
	 * continue from where the previous field ended.
	 */
	@SuppressWarnings("unchecked")
	private void dealOperation(List<OperationFactor> childrenFactor,
			Hashtable<String, Object> values, byte[] split, InputStream in) {
		if (childrenFactor != null) {
			Iterator<OperationFactor> it = childrenFactor.iterator();
			while (it.hasNext()) {
				OperationFactor child = it.next();
				String type = child.getRestriction("type");
				String switchfield = child.getRestriction("switchfield");
				String multSplit = child.getRestriction("multSplit");
				if (multSplit != null
						&& "true".equalsIgnoreCase(multSplit)) {
					reSplit(values, split, in, child);
				} else if (type != null && "array".equals(type)) {
					dealArray(values, split, in, child);
				} else if ((switchfield = child
						.getRestriction("switchfield")) != null) {

					Map<String, String> modes = parseSwitchModes(child);
					LinkedList<OperationFactor> allCase = child.getColumns();

					// Example: with switchmode "01:caseA;other:caseB", a parsed value "01" picks
					// caseA and "07" picks caseB. If there is no match and no "other" entry, no
					// bytes are consumed.
					String selectValue = (String) values.get(switchfield);
					String modeName = modes.get(selectValue);
					if (modeName == null)
						modeName = modes.get("other");
					if (modeName != null) {
						for (OperationFactor caseNode : allCase) {
							if (caseNode.getFactorName().equals(modeName)) {
								dealOperation(caseNode.getColumns(), values,
										split, in);
								break;
							}
						}
					}

				} else {
					readsingle(values, split, in, child);
				}
			}
		}
	}

	/**
	 * Parses "value:caseName;value:caseName", trimming both sides, and a later duplicate value
	 * overrides an earlier one. A missing switchmode throws NullPointerException, and an entry
	 * without ':' throws ArrayIndexOutOfBoundsException.
	 */
	private Map<String, String> parseSwitchModes(OperationFactor child) {
		String switchmode = child.getRestriction("switchmode");
		Map<String, String> modes = new HashMap<String, String>();
		String[] mode = switchmode.split(";");
		for (int i = 0; i < mode.length; i++) {
			String modeDesc = mode[i].trim();
			String[] items = modeDesc.split(":");
			String value = items[0].trim();
			String switchNodeName = items[1].trim();
			modes.put(value, switchNodeName);
		}
		return modes;

	}

	/**
	 * The group uses the child's own splitChar if it has one, otherwise the parent separator.
	 */
	private void reSplit(Hashtable<String, Object> values, byte[] split,
			InputStream in, OperationFactor child) {
		String splitStr = child.getRestriction("splitChar");
		byte[] multSplit;
		if (splitStr != null) {
			multSplit = SplitCharUtil.splitCharToByte(splitStr);
		} else {
			multSplit = split;
		}
		LinkedList<OperationFactor> columns = child.getColumns();
		reSplit(in, multSplit, columns, values, split);
	}

	/**
	 * Every column but the last ends at multSplit, while the last ends at preSplit, so the group
	 * ends where a plain parent field would. Example: parent '|', group '^', columns a,b,c on
	 * "1^2^3|..." give a=1, b=2, c=3 and leave the stream after '|'. A column's own splitChar
	 * overrides both. The first null value, which includes a column without a type, stops the
	 * group.
	 */
	private void reSplit(InputStream in, byte[] multSplit,
			LinkedList<OperationFactor> columns,
			Hashtable<String, Object> values, byte[] preSplit) {
		OperationFactor column;
		int size = columns.size();
		for (int index = 0; index < size; index++) {
			column = columns.get(index);
			Object colunsValue = null;
			String columnname = column.getFactorName();
			String splitColum = column.getRestriction("splitChar");
			try {
				if (splitColum != null) {
					byte[] splitColumnByte = SplitCharUtil
							.splitCharToByte(splitColum);
					colunsValue = getValue(splitColumnByte, in, column);
				} else if (index < size - 1) {
					colunsValue = getValue(multSplit, in, column);
				} else {
					colunsValue = getValue(preSplit, in, column);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (colunsValue == null)
				break;
			values.put(columnname, colunsValue);
		}
	}

	/**
	 * Each column name maps to a LinkedList with one entry per row read. A column that got no
	 * value in any row is not stored.
	 */
	private void dealArray(Hashtable<String, Object> values, byte[] split,
			InputStream in, OperationFactor child) {

		String splitStr = child.getRestriction("splitChar");
		byte[] arraySplit;
		if (splitStr != null) {
			arraySplit = SplitCharUtil.splitCharToByte(splitStr);
		} else {
			arraySplit = split;
		}

		LinkedList<OperationFactor> columns = child.getColumns();

		HashMap<String, LinkedList> columnsValues = new HashMap<String, LinkedList>();

		String xpath = child.getRestriction("size");
		// The row count comes from a field parsed earlier; without a size restriction, rows are
		// read until the stream ends.
		if (xpath != null) {
			// size names a field parsed earlier whose string value gives the row count. A
			// missing or non-numeric value throws NumberFormatException.
			String arraysize = (String) values.get(xpath);
			int size = Integer.valueOf(arraysize);
			readArray(in, arraySplit, columns, columnsValues, size);
		} else {
			readArray(in, arraySplit, columns, columnsValues);
		}
		for (OperationFactor column : columns) {
			String factorName = column.getFactorName();
			LinkedList value = columnsValues.get(factorName);
			if (value != null) {
				values.put(factorName, value);
			}
		}

	}

	/**
	 * The loop runs until endOfStream, so every factor after an unsized array reads null.
	 */
	private void readArray(InputStream in, byte[] arraySplit,
			LinkedList<OperationFactor> columns,
			HashMap<String, LinkedList> columnsValues) {
		int arraySize = 0;
		while (!endOfStream) {
			_readRow(in, arraySplit, columns, columnsValues, arraySize);
			arraySize++;
		}
	}

	/**
	 * Stops early if the stream ends before size rows are read.
	 */
	private void readArray(InputStream in, byte[] arraySplit,
			LinkedList<OperationFactor> columns,
			HashMap<String, LinkedList> columnsValues, int size) {
		for (int arraySize = 0; arraySize < size && !endOfStream; arraySize++) {
			_readRow(in, arraySplit, columns, columnsValues, arraySize);
		}
	}

	/**
	 * Reads one row, and each column appends to its own list. A null value ends the row, so later
	 * columns get no entry for that row and the lists can differ in length. arraySize is used only
	 * in the log message.
	 */
	private void _readRow(InputStream in, byte[] arraySplit,
			LinkedList<OperationFactor> columns,
			HashMap<String, LinkedList> columnsValues, int arraySize) {
		for (OperationFactor column : columns) {
			String columnname = column.getFactorName();
			String splitColum = column.getRestriction("splitChar");
			Object colunsValue = null;
			try {
				if (splitColum != null) {
					byte[] splitColumnByte = SplitCharUtil
							.splitCharToByte(splitColum);
					colunsValue = getValue(splitColumnByte, in, column);
				} else {
					colunsValue = getValue(arraySplit, in, column);
				}
			} catch (IOException e) {
				log.error("read column with name " + columnname
						+ "record with seq " + arraySize + " error", e);
			}
			if (colunsValue == null)
				break;
			LinkedList columnRecord = columnsValues.get(columnname);
			columnRecord = columnRecord == null ? new LinkedList()
					: columnRecord;
			columnRecord.add(colunsValue);
			columnsValues.put(columnname, columnRecord);
		}
	}

	/**
	 * required only changes logging on an IOException; a field whose value is null is skipped
	 * silently.
	 */
	private void readsingle(Hashtable<String, Object> values, byte[] split,
			InputStream in, OperationFactor child) {
		String requred = child.getRestriction("required");
		boolean _required = (requred != null && requred.trim().length() != 0) ? Boolean
				.parseBoolean(requred) : false;
		try {
			Object value = getValue(split, in, child);
			if (value != null)
				values.put(child.getFactorName(), value);
		} catch (IOException e) {
			e.printStackTrace();
			if (_required) {
				log.error("field named " + child.getFactorName()
						+ " is required!");
			}
		}
	}

	/**
	 * The bytes up to the separator are always consumed. When the child has no type restriction
	 * the method still returns null, which callers treat as the end of a group or row.
	 */
	private Object getValue(byte[] split, InputStream in, OperationFactor child)
			throws IOException {

		byte[] childbytes = readToChar(in, split);
		if (childbytes == null)
			return null;
		String type = child.getRestriction("type");
		Object value = null;
		if (type != null) {
			MetaDataDataType dataType = new MetaDataDataType(type);
			StandardStoreModeImpl storeMode = new StandardStoreModeImpl();
			String encoding = child.getRestriction("encoding");
			if (encoding != null) {
				storeMode.setProperty("encoding", encoding);
			}
			value = storeMode.toValue(childbytes, dataType);
		}
		return value;
	}

	/**
	 * Skips tab, CR and LF and returns the bytes before endChar. It does not advance currentIndex,
	 * and it returns null for any bytes left after the last endChar.
	 */
	protected byte[] readToChar(InputStream in, byte endChar)
			throws IOException {
		if (endOfStream)
			return null;
		int count = 0;
		byte byteChar;
		boolean beEnded = false;
		while ((byteChar = (byte) in.read()) != -1) {
			switch (byteChar) {
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				if (byteChar == endChar) {
					beEnded = true;

				} else {
					tempBytes[count++] = byteChar;
					if (count == tempBytes.length) {
						enlargeTempBytes();
					}
				}
			}
			if (beEnded)
				break;
		}
		if (byteChar == -1) {
			endOfStream = true;
			return null;
		}

		byte[] readed = new byte[count];

		System.arraycopy(this.tempBytes, 0, readed, 0, count);

		String charsequenceStr = new String(tempBytes, 0, count, "utf-8");

		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		}
		return readed;
	}

	private final void enlargeTempBytes() {
		byte[] newBytes = new byte[tempBytes.length << 1];
		System.arraycopy(this.tempBytes, 0, newBytes, 0, tempBytes.length);
		this.tempBytes = newBytes;
	}

	/**
	 * On a byte equal to endChar[0], isSplitStr reads the rest of the separator ahead; a full
	 * match ends the field, otherwise the bytes read ahead stay as data. Tab, CR and LF are
	 * dropped even inside fields. Example with "~###": on "BB~#BB~###" the partial "~#B" is kept,
	 * and the call returns "BB~#BB".
	 */
	protected byte[] readToChar(InputStream in, byte[] endChar)
			throws IOException {
		if (endOfStream)
			return null;
		int count = 0;
		byte byteChar;
		boolean beEnded = false;

		while ((byteChar = (byte) in.read()) != -1) {
			this.currentIndex++;
			switch (byteChar) {
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				if (byteChar == endChar[0]) {
					if (!isSplitStr(in, count, endChar)) {
						// The partial-match bytes are already in tempBytes at count, so count only
						// moves past them.
						count += this.skipCount;
						continue;
					} else {
						beEnded = true;
						count += this.skipCount;
					}
				} else {
					tempBytes[count++] = byteChar;
					if (count == tempBytes.length) {
						enlargeTempBytes();
					}
				}
			}
			if (beEnded)
				break;
		}
		// Reaching messageLength covers a message that ends with a separator. The trailing bytes
		// are still returned, and the next call returns null.
		if (byteChar == -1 || this.currentIndex == messageLength)
			endOfStream = true;

		byte[] readed = new byte[count];
		System.arraycopy(this.tempBytes, 0, readed, 0, count);

		String charsequenceStr = new String(tempBytes, 0, count, "utf-8");

		if (log.isDebugEnabled()) {
			log.debug("the charsequence been read is :" + charsequenceStr
					+ (char) byteChar);
		}
		return readed;
	}

	/**
	 * On a mismatch at separator position i, copies the i+1 bytes seen into tempBytes at count and
	 * records that number in skipCount. A full match leaves skipCount at 0.
	 */
	private boolean isSplitStr(InputStream in, int count, byte[] endChars) throws IOException {
		this.skipCount = 0;
		byte[] bs = new byte[endChars.length];
		bs[0] = endChars[0];
		for (int i = 1; i < endChars.length; i++) {
			char ch = (char) in.read();
			this.currentIndex++;
			bs[i] = (byte) ch;
			if (endChars[i] != ch) {
				if ((count + i + 1) >= tempBytes.length)
					enlargeTempBytes();
				System.arraycopy(bs, 0, tempBytes, count, i + 1);
				this.skipCount = i + 1;
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps the first letter of type: i to Integer, f to Float, d to Double, and anything else,
	 * including blank, to String.
	 */
	private Class getValueTypeClass(String type) {
		Class cls = String.class;
		if (type == null || type.trim().length() <= 0)
			return cls;
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			return Integer.class;
		case 'f':
			return Float.class;
		case 'd':
			return Double.class;
		default:
			return cls;
		}
	}

	/**
	 * Splits a sample on "~" through the byte[] overload and prints each piece it reads.
	 */
	public static void main(String[] args) throws Exception {

		SplitByCharOperation operation = new SplitByCharOperation();
		byte[] ttt = "AAAAA~###BB~#BB~###CCCCC~###DD~#DD~###EEEEE~###FFFFF~###GGGGG"
				.getBytes();

		InputStream in = new ByteArrayInputStream(ttt);
		byte[] res = null;
		do {
			res = operation.readToChar(in, "~".getBytes());
			System.out.println(new String(res));
		} while (res != null);
	}
}
