/*
 * Turns values from an IServiceDataObject into message text and bytes. It evaluates expressions,
 * pads or truncates values to fixed widths, escapes text for XML or JSON, and writes fixed-width,
 * length-prefixed, 250-byte-chunked or key=value fields to a ByteArrayOutputStream. Length fields
 * can be deferred: either pushbackfill overload queues a BackFillObj in the per-instance list
 * objs, and backfill later drains that queue in insertion order, copying each entry's bytes into
 * the finished package. Deferred entries built from attributes are computed at that point through
 * operate, encodeLength and format(byte[], Properties). Pushes and the backfill call for one
 * package must therefore go through the same instance, and backfill must run after the package
 * array has been fully built.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.core.sclite.IBaseService;
import com.dc.esb.container.core.sclite.InvokeException;
import com.dc.esb.container.core.sclite.ServiceMaintainException;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.expression.JEXLExpressionImpl;
import com.dc.governance.metadata.impls.storemode.MetaDataDataType;
import com.dc.governance.metadata.interfaces.dict.IDictFacotry;
import com.dc.governance.metadata.interfaces.exception.PackerException;
import com.dc.governance.metadata.interfaces.expression.IExpressionEngine;
import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AbstractPacker implements IBaseService {

	/**
	 * Shared by all instances; it receives the missing-length warning in format(byte[],
	 * Properties), dictmapping factory messages and debugHex output.
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(
			AbstractPacker.class);

	/**
	 * Entity prefixes that containESC tests, so that replaceXML leaves an '&' that already starts
	 * an escape alone; the longest has 6 characters, which sets the window replaceXML passes in.
	 */
	private static String[] ESC = { "&quot;", "&amp;", "&lt;", "&gt;", "&apos;" };

	/**
	 * FIFO queue of pending back-fill entries, filled by both pushbackfill overloads and emptied
	 * by backfill; it is a plain LinkedList with no locking.
	 */
	private LinkedList<BackFillObj> objs = new LinkedList<BackFillObj>();

	/**
	 * Evaluates the expression against sdo with the engine returned by JEXLExpressionImpl, asking
	 * for the class picked by getValueTypeClass from type; backfill unboxes the result as an
	 * Integer.
	 */
	public Object operate(IServiceDataObject sdo, String type, String expression) {
		Object value = null;
		IExpressionEngine expressionEngine = JEXLExpressionImpl
				.getExpressionEngine();

		Class c = getValueTypeClass(type);
		value = expressionEngine.evulate(expression, sdo, c);
		return value;
	}

	/**
	 * Only the first character of type counts, ignoring case: "int" gives Integer, "char"
	 * Character, "double" and also "date" Double, "long" Long, "float" Float; null, blank or any
	 * other letter gives String.
	 */
	private Class getValueTypeClass(String type) {
		Class cls = String.class;
		if (type == null || type.trim().length() <= 0)
			return cls;
		switch (type.toLowerCase().charAt(0)) {
		case 'i':
			return Integer.class;
		case 'c':
			return Character.class;
		case 'd':
			return Double.class;
		case 'l':
			return Long.class;
		case 'f':
			return Float.class;
		default:
			return String.class;
		}
	}

	/**
	 * 根据xml配置格式换成字符串格式化
	 * 
	 * @param value
	 * @param nodeAttr
	 * @param metaAttr
	 * @return
	 * @throws PackerException
	 */
	protected String format(Object value, Properties nodeAttr,
			Properties metaAttr) throws PackerException {

		// A non-blank "format" in metaAttr takes precedence; otherwise node attributes win over
		// meta attributes, with the literal "null" used as the default that marks a node attribute
		// as missing.
		String valueFormated = "";

		// Header fields have no metadata and pass null meta attributes.
		String format = metaAttr != null ? metaAttr.getProperty("format") : null;
		if (format != null && format.trim().length() > 0) {
			// Null becomes "" so String.format or the Date check never sees null.
			value = value == null ? "" : value;
			if (value instanceof Date) {
				SimpleDateFormat sd = new SimpleDateFormat(format);
				valueFormated = sd.format((Date) value);
			} else
				valueFormated = String.format(format, value);
		} else {
			// Only when the node has no type does the meta type apply; with no metaAttr the type
			// stays the text "null", which getOriginalData treats through its default branch.
			String type = nodeAttr.getProperty("type", "null");
			type = type.equals("null") && metaAttr != null ? metaAttr
					.getProperty("type") : type;

			String length = nodeAttr.getProperty("length", "null");
			length = length.equals("null") && metaAttr != null ? metaAttr
					.getProperty("length") : length;

			// befill defaults to true; "false" disables fill characters and trims the padding that
			// the double format adds.
			boolean befill = Boolean.valueOf(nodeAttr.getProperty("befill",
					"true"));

			// Doubles use a pattern "%<length>.<scale>f": length 10, scale 2 and value 3.5 give
			// "%10.2f", which yields "      3.50" (10 characters). A null or empty value is
			// printed as 0.0.
			if ("double".equalsIgnoreCase(type)) {
				value = value == null || value.equals("") ? Double.valueOf("0")
						.doubleValue() : value;

				String scale = nodeAttr.getProperty("scale");
				String scaleAttr = metaAttr != null ? metaAttr.getProperty("scale") : null;
				// Scale comes from the node attribute as written, else the trimmed meta scale,
				// else "0".
				scale = scale != null && scale.trim().length() > 0 ? scale
						: scaleAttr != null && scaleAttr.trim().length() > 0 ? scaleAttr
								.trim() : "0";
				StringBuffer formatstr = new StringBuffer();
				formatstr.append("%");
				formatstr.append(length);
				formatstr.append(".");
				formatstr.append(scale);
				formatstr.append("f");
				valueFormated = String.format(formatstr.toString(), value);
				// With befill false, the leading spaces from String.format are removed, so the
				// example above becomes "3.50".
				if (!befill)
					valueFormated = valueFormated.trim();

			} else {
				value = value == null ? "" : value;
				// Without a usable length, or with befill false, the raw text is returned with no
				// padding or truncation.
				if (length == null || (length != null && length.equals("null"))
						|| length.length() == 0 || !befill) {
					StringBuffer buffer = new StringBuffer();
					getOriginalData(type, value, buffer);
					valueFormated = buffer.toString();
				} else {
					// The fill character defaults to one space; alignment is right only when align
					// equals "right" ignoring case and surrounding blanks, so anything else puts
					// the value first and the padding after it.
					String fillChar = nodeAttr.getProperty("fill_char");
					if (fillChar == null || fillChar.length() == 0) {
						fillChar = " ";
					}
					char[] fillchars = fillChar.toCharArray();
					String _align = nodeAttr.getProperty("align");
					boolean _alignLeft = _align == null
							|| !_align.trim().equalsIgnoreCase("right");
					valueFormated = getContent(length, type, fillchars, value,
							_alignLeft);
				}
			}
		}
		return valueFormated;
	}

	/**
	 * Overload that takes plain strings instead of attribute sets; the literal "null" counts as
	 * absent for format, length and fillChar, and padding is left-aligned through the
	 * four-argument getContent.
	 */
	protected String format(Object value, String type, String length,
			String format, String fillChar) throws PackerException {
		// 值为null 转为字符串
		value = value == null ? "" : value;
		String valueFormated = "";
		if (format != null && !format.equalsIgnoreCase("null")
				&& format.trim().length() > 0) {
			if (value instanceof Date) {
				SimpleDateFormat sd = new SimpleDateFormat(format);
				valueFormated = sd.format((Date) value);
			} else
				valueFormated = String.format(format, value);
		} else {
			// In effect this requires a non-null length that is not the text "null".
			if (length != null && (length == null || !length.equals("null"))) {
				if (fillChar == null
						|| (fillChar != null && fillChar
								.equalsIgnoreCase("null"))) {
					// With an empty fill string, getContent adds no padding, so the result is just
					// the value text.
					fillChar = "";
				}
				char[] fillchars = fillChar.toCharArray();
				valueFormated = getContent(length, type, fillchars, value);
			} else {
				StringBuffer buffer = new StringBuffer();
				getOriginalData(type, value, buffer);
				valueFormated = buffer.toString();
			}
		}
		return valueFormated;
	}

	private String getContent(String length, String type, char[] fillchars,
			Object value) {
		return getContent(length, type, fillchars, value, true);
	}

	/**
	 * Pads the value text to the integer in length by cycling through fillchars: l=6, value "ab",
	 * fill "xy" gives "abxyxy" when isLeft and "xyxyab" otherwise. Longer text is returned
	 * untouched, a blank length or type returns "", and a non-numeric length throws
	 * NumberFormatException.
	 */
	private String getContent(String length, String type, char[] fillchars,
			Object value, boolean isLeft) throws NumberFormatException {
		StringBuffer valueFormat = new StringBuffer();
		if (length != null && length.trim().length() > 0 && type != null
				&& type.trim().length() > 0) {
			int l = Integer.parseInt(length);
			getOriginalData(type, value, valueFormat);

			int total = 0, index = 0;
			int length2 = valueFormat.length();
			if (length2 < l) {
				int fillCharLength = fillchars.length; // 填充内容的个数
				if (isLeft) {
					// The fillCharLength check stops the loop at once for an empty fill array, and
					// index wraps to 0 to repeat the fill pattern.
					while (fillCharLength != 0 && total < (l - length2)) {
						if (index == fillCharLength) {
							index = 0;
						}
						valueFormat.append(fillchars[index]);
						index++;
						total++;
					}
				} else {
					// Right alignment builds the padding in a separate buffer and appends the
					// value after it, so the padding leads.
					StringBuffer buffer = new StringBuffer();
					while (fillCharLength != 0 && total < (l - length2)) {
						if (index == fillCharLength) {
							index = 0;
						}
						buffer.append(fillchars[index]);
						index++;
						total++;
					}
					buffer.append(valueFormat);
					valueFormat = buffer;
				}
			}
		}
		return valueFormat.toString();
	}

	/**
	 * Appends the string form of value; type must be non-null and non-empty because of charAt(0).
	 * The "date" branch calls toString directly and would throw on null, while the other branches
	 * skip null; callers in this class replace null with "" first.
	 */
	private void getOriginalData(String type, Object value,
			StringBuffer valueFormat) {
		String lowerCase = type.toLowerCase(); // 类型转小写
		switch (lowerCase.charAt(0)) {
		case 'i': // integer long
		case 'd': // double date
			if (lowerCase.equals("date")) {
				valueFormat.append(value.toString());
			} else {
				if (value != null) {
					valueFormat.append(String.valueOf(value));
				}
			}
			break;
		default:
			if (value != null)
				valueFormat.append(String.valueOf(value));
			break;
		}
	}

	/**
	 * Returns value unchanged when either dictionary name is blank or the
	 * "dictmapping.factory.class.impl" setting is missing. Otherwise it instantiates that factory
	 * class by reflection on every call and maps String.valueOf(value) from source_dict to
	 * dest_dict. Any exception is logged and the unmapped value is returned.
	 */
	public Object dictmapping(Object value, String source_dict,
			String dest_dict) {
		if (source_dict == null || source_dict.trim().length() <= 0
				|| dest_dict == null || dest_dict.trim().length() <= 0) {
			return value;
		}

		String clazz = Config.getInstance().getProperty(
				"dictmapping.factory.class.impl");
		if (clazz == null || clazz.trim().length() <= 0) {
			return value;
		} else {
			try {
				IDictFacotry clazzImpl = (IDictFacotry) Class.forName(clazz)
						.newInstance();
				if (log.isInfoEnabled())
					log.info("dictmapping.factory.class.impl is "+clazzImpl);
				value = clazzImpl.getRuntimeManager().map(source_dict,
						String.valueOf(value), dest_dict);
			} catch (Exception e) {
				log.error("load attr named [" + clazz
						+ "]failed,return source value", e);
			}
		}

		return value;
	}

	/**
	 * 计算 实例
	 * 
	 * @param content
	 * @param pro
	 * @return
	 */
	public byte[] countLength(byte[] content, Properties pro)
			throws FileNotFoundException, ParserConfigurationException,
			SAXException, IOException {
		// Encodes content.length with the configured store mode, then pads or truncates the bytes
		// to the "length" attribute through format(byte[], Properties).
		byte[] result = null;
		int length = content.length;
		result = encodeLength(pro, length);
		result = format(result, pro);
		return result;
	}

	/**
	 * @param pro
	 * @param length
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return byte[] [ 字节]
	 */
	private byte[] encodeLength(Properties pro, int length)
			throws FileNotFoundException, ParserConfigurationException,
			SAXException, IOException {
		// A missing store-mode is passed as "" and a missing type becomes "int"; the whole
		// Properties set goes into MetaDataDataType, so its other attributes can shape the
		// encoding.
		String storeMode = pro.getProperty("store-mode");
		storeMode = storeMode == null ? "" : storeMode;
		IDataStoreMode mode = DataStoreModeConfigImpl.getInstance()
				.geMetadataMode(storeMode);
		String type = pro.getProperty("type");
		type = type == null ? "int" : type;
		MetaDataDataType md = new MetaDataDataType(type, pro);
		return mode.toBytes(length, md);
	}

	/**
	 * Queues bytes that are already computed; backfill later writes them starting at begin, and
	 * the number of bytes written equals bytes.length.
	 */
	public void pushbackfill(byte[] bytes, int begin, int end) {
		BackFillObj obj = new BackFillObj(begin, end, bytes);
		this.objs.add(obj);
	}

	/**
	 * Queues an entry whose bytes are computed only when backfill runs, from its expression, type,
	 * begin_index, end_index and formatting attributes.
	 */
	public void pushbackfill(Properties attrs) {

		BackFillObj obj = new BackFillObj(attrs);
		this.objs.add(obj);
	}

	public byte[] backfill(IServiceDataObject sdo, byte[] pkg)
			throws FileNotFoundException, ParserConfigurationException,
			SAXException, IOException {
		// Entries are removed as they are processed, so a second call finds the queue empty; each
		// copy overwrites pkg in place, and content that runs past the end of pkg throws
		// ArrayIndexOutOfBoundsException.
		while (objs.size() > 0) {
			BackFillObj obj = objs.remove();
			Properties properties = obj.getProperties();
			if (properties != null) {

				String expression = properties.getProperty("expression");
				String type = properties.getProperty("type");
				// Unboxing throws NullPointerException if the expression yields null and
				// ClassCastException if it yields something other than an Integer.
				int length = (Integer) this.operate(sdo, type, expression);
				byte[] result = encodeLength(properties, length);

				// 格式化数据byte[]
				result = format(result, properties);

				obj.setBackFillcontent(result);
				// begin_index and end_index must be numeric text; otherwise parseInt throws
				// NumberFormatException.
				obj.setBeginIndex(Integer.parseInt(properties
						.getProperty("begin_index")));
				obj.setEndIndex(Integer.parseInt(properties
						.getProperty("end_index")));
			}

			int b = obj.getBeginIndex();
			int e = obj.getEndIndex();

			byte[] backfill = obj.getBackFillcontent();
			System.arraycopy(backfill, 0, pkg, b, backfill.length);
		}
		return pkg;
	}

	/**
	 * 
	 * @param orginal
	 * @param pro
	 * @return
	 */
	protected byte[] format(byte[] orginal, Properties pro) {

		// The target width comes from the "length" attribute; when it is missing or empty, a
		// warning is logged and the original length is kept.
		byte[] format = null;
		String property = pro.getProperty("length");
		int len = 0;

		if (property == null || property.length() == 0) {
			log.warn("node with properties [" + pro
					+ "] has no attr named length or is empty!");
			len = orginal.length;
		} else {
			len = Integer.parseInt(property.trim());
		}

		// 填充字符
		String f = pro.getProperty("fill_char");

		// 对齐方式
		String align = pro.getProperty("align");

		// 对齐
		format = _align(orginal, f, align, len);

		return format;
	}

	/**
	 * Widens to len with the low byte of the first fill_char character (space, 0x20, by default),
	 * or keeps the first len bytes when len is not larger. Equal lengths also yield a new array
	 * with the same bytes. A non-null fill_char must be non-empty because of charAt(0).
	 */
	private byte[] _align(byte[] orginal, String f, String align, int len) {

		int oLen = orginal.length;

		byte[] format;

		if (len == oLen) {
			format = orginal;
		}

		if (len > oLen) {
			byte fill = 0x20;
			boolean alignleft = true;
			if (f != null)
				fill = (byte) f.charAt(0);

			if (align != null) {
				// A missing align means left, but any given value other than "left" means right.
				// Example: {1,2}, len 4, fill "0", align "right" gives {0x30,0x30,1,2}.
				alignleft = align.trim().equalsIgnoreCase("left");
			}

			format = new byte[len];
			byte[] fills = new byte[len - oLen];
			for (int i = 0; i < fills.length; i++) {
				fills[i] = fill;
			}

			if (!alignleft) {

				System.arraycopy(fills, 0, format, 0, fills.length);
				System.arraycopy(orginal, 0, format, fills.length,
						orginal.length);
			} else {
				System.arraycopy(orginal, 0, format, 0, orginal.length);
				System.arraycopy(fills, 0, format, orginal.length, fills.length);
			}
		} else {
			format = new byte[len];
			System.arraycopy(orginal, 0, format, 0, len);
		}

		return format;
	}

	/**
	 * true 空
	 * 
	 * @param xpaths
	 * @param sdo
	 * @return
	 */
	protected boolean filter(String[] xpaths, IServiceDataObject sdo) {

		// Returns true, meaning empty, only when every xpath value is null or blank; the first
		// non-blank value returns false, and null xpaths return true.
		if (xpaths != null) {
			for (String xpath : xpaths) {
				Object value = sdo.get(xpath);
				if (value != null
						&& String.valueOf(value).trim().length() > 0) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * true 空
	 * 
	 * @param xpaths
	 * @param sdo
	 * @return
	 */
	protected boolean filter2(String[] xpaths, IServiceDataObject sdo) {

		// Same as filter except that any non-null value, even a blank string, counts as present.
		if (xpaths != null) {
			for (String xpath : xpaths) {
				Object value = sdo.get(xpath);
				if (value != null) {
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * 固定长度字符串字段
	 * <p>
	 * 
	 * @param out
	 * @param sdo
	 * @param tempXpath
	 * @param writeLen
	 * @throws IOException
	 * @return void [返回类型说明]
	 */
	public void writeFixedField(ByteArrayOutputStream out, IServiceDataObject sdo, String tempXpath, int writeLen) throws IOException {
		// Writes exactly writeLen bytes: the trimmed value in the platform default charset, padded
		// with zero bytes or truncated by formatBytes. For example, "abc" with writeLen 5 gives 61
		// 62 63 00 00.
		Object obj = sdo.get(tempXpath);
		if (obj == null) {
			writeZero(out, writeLen);
		} else {
			// A null value writes writeLen zero bytes.
			String tempValue = String.valueOf(obj);
			tempValue = tempValue.trim();
			byte[] data = formatBytes(tempValue.getBytes(), writeLen);
			out.write(data);
		}
	}

	/**
	 * 固定长度字符串字段
	 * <p>
	 * 
	 * @param out
	 * @param sdo
	 * @param tempXpath
	 * @param writeLen
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return void [返回类型说明]
	 */
	public void writeFixedField(ByteArrayOutputStream out, IServiceDataObject sdo, String tempXpath, String store_mode,
			String type, int writeLen, String encoding) throws IOException, ParserConfigurationException, SAXException {
		// When store_mode is not "null", the store mode encodes the trimmed value with a "length"
		// of writeLen and its bytes are written without further trimming; otherwise the given
		// encoding is padded or truncated to writeLen. A null value writes writeLen zero bytes.
		Object obj = sdo.get(tempXpath);
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;

		if (obj == null) {
			writeZero(out, writeLen);
		} else {
			String tempValue = String.valueOf(obj);
			tempValue = tempValue.trim();
			byte[] data = null;
			if (!"null".equalsIgnoreCase(store_mode)) {
				Properties prop = new Properties();
				prop.setProperty("length", String.valueOf(writeLen));
				tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(store_mode);
				tempDataType = new MetaDataDataType(type, prop);
				data = tempStoreMode.toBytes(tempValue, tempDataType);
			} else {
				data = formatBytes(tempValue.getBytes(encoding), writeLen);
			}

			out.write(data);
		}
	}
	
	/**
	 * 固定长度字符串字段
	 * <p>
	 * 
	 * @param out
	 * @param sdo
	 * @param tempXpath
	 * @param writeLen
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @return void [返回类型说明]
	 */
	public void writePrintField(ByteArrayOutputStream out, IServiceDataObject sdo, String tempXpath, String store_mode,
			String type, int writeLen, String encoding) throws IOException, ParserConfigurationException, SAXException {
		// Unlike writeFixedField, a null value writes 4 zero bytes whatever writeLen is, and the
		// store-mode path gets empty Properties with no length hint.
		Object obj = sdo.get(tempXpath);
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;

		if (obj == null) {
			writeZero(out, 4);
		} else {
			String tempValue = String.valueOf(obj);
			tempValue = tempValue.trim();
			byte[] data = null;
			if (!"null".equalsIgnoreCase(store_mode)) {
				Properties prop = new Properties();
				tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(store_mode);
				tempDataType = new MetaDataDataType(type, prop);
				data = tempStoreMode.toBytes(tempValue, tempDataType);
			} else {
				data = formatBytes(tempValue.getBytes(encoding), writeLen);
			}

			out.write(data);
		}
	}

	/**
	 * 写入一段0
	 * <p>
	 * 
	 * @param out
	 * @param length
	 * @throws IOException
	 * @return void [返回类型说明]
	 */
	public void writeZero(ByteArrayOutputStream out, int length) throws IOException {
		// A new byte array is zero-filled, so this writes length 0x00 bytes; 0 writes nothing and
		// a negative length throws NegativeArraySizeException.
		byte[] space = new byte[length];
		out.write(space);
	}

	/**
	 * 
	 * 将byte填充到固定长度，若源数据长度大于给定长度，则截取源数据。
	 * <p>
	 * 
	 * @param out
	 * @param data
	 * @param length
	 * @throws IOException
	 * @return void [返回类型说明]
	 */
	public void writeFixedBytes(ByteArrayOutputStream out, byte[] data, int length) throws IOException {
		// Example with length 5: 3 data bytes are followed by 2 zero bytes, while 7 data bytes are
		// cut to the first 5.
		if (data == null || data.length == 0) {
			writeZero(out, length);
		} else if (data.length == length) {
			out.write(data);
		} else if (data.length < length) {
			out.write(data);
			writeZero(out, (length - data.length));
		} else if (data.length > length) {
			byte[] dd = new byte[length];
			System.arraycopy(data, 0, dd, 0, length);
			out.write(dd);
		}
	}

	/**
	 * 数据写入：不定长度数据
	 * 
	 * @param bytelength
	 *            数据长度占用的字节长度
	 * @param value
	 *            要写入的数据
	 * @throws IOException
	 */
	public void writeFlexBytes(ByteArrayOutputStream out, int bytelength, byte[] value) throws IOException {
		// A null or empty value writes one zero byte whatever bytelength is. With bytelength 1 the
		// prefix is the low 8 bits of the size (300 bytes gives 0x2C); any other bytelength writes
		// a 4-byte little-endian prefix (300 gives 2C 01 00 00).
		if (value == null || value.length == 0) {
			writeZero(out, 1);
		} else {
			if (bytelength == 1) {
				out.write(new byte[] { (byte) (value.length & 0xFF) });
				out.write(value);
			} else {
				int length = value.length;
				byte[] bytes = int2ReBytes(length);
				out.write(bytes);
				out.write(value);
			}
		}
	}

	/**
	 * 接口功能描述：将 byte 填充到固定的 byte 长度
	 * 
	 * @param oldBytes
	 *            - 源待处理 byte 数组
	 * @param newLen
	 *            - 处理后 byte 数组长度
	 * @return - 处理后 byte 数组
	 */
	public byte[] formatBytes(byte[] oldBytes, int newLen) {
		// Pads on the right with zero bytes or truncates; when the length already matches, the
		// same array is returned rather than a copy.
		int oldLen = oldBytes.length;
		if (oldLen == newLen) {
			return oldBytes;
		} else if (oldLen < newLen) {
			byte[] newBytes = new byte[newLen];
			System.arraycopy(oldBytes, 0, newBytes, 0, oldLen);
			return newBytes;
		} else if (oldLen > newLen) {
			byte[] newBytes = new byte[newLen];
			System.arraycopy(oldBytes, 0, newBytes, 0, newLen);
			return newBytes;
		}
		return null;
	}

	/**
	 * 数据写入：不定长度字符串字段
	 * 
	 * @throws IOException
	 */
	public void writeFlexField(ByteArrayOutputStream out, IServiceDataObject sdo, String tempXpath) throws IOException {
		Object rawValue = sdo.get(tempXpath);
		// The value is trimmed before encoding, and blank text counts as empty, so "  " writes
		// just 0x00.
		String tempValue = rawValue == null ? null : String.valueOf(rawValue);
		if (tempValue == null || "".equals(tempValue.trim())) {
			out.write(new byte[] { (byte) 0x00 });
		} else {
			tempValue = tempValue.trim();
			byte[] data = tempValue.getBytes();
			int len = data.length;
			// Values are written in chunks of 250 bytes, each chunk prefixed by 0xFF. The
			// remainder is prefixed by its own length. Example: 600 bytes gives FF+250, FF+250,
			// then 0x64+100; an exact multiple of 250 ends with the length byte 0x00.
			int count = len / 250;
			for (int i = 0; i < count; i++) {
				out.write(new byte[] { (byte) 0xFF });
				byte[] tmp = new byte[250];
				System.arraycopy(data, 250 * i, tmp, 0, 250);
				out.write(tmp);
			}
			// The remainder is 0 to 249 bytes, so its length byte is never 0xFF and a reader can
			// tell it apart from a chunk marker.
			byte tmp[] = new byte[len - 250 * count];
			System.arraycopy(data, 250 * count, tmp, 0, tmp.length);
			out.write(new byte[] { (byte) (tmp.length & 0xFF) });
			out.write(tmp);
		}
	}

	/**
	 * 数据写入：不定长度字符串字段
	 * 
	 * @param encoding
	 *            字符集编码
	 * @throws IOException
	 */
	public void writeFlexField(ByteArrayOutputStream out, IServiceDataObject sdo, String tempXpath, String encoding) throws IOException {

		Object rawValue = sdo.get(tempXpath);
		String tempValue = rawValue == null ? null : String.valueOf(rawValue);
		if (tempValue == null || "".equals(tempValue.trim())) {
			out.write(new byte[] { (byte) 0x00 });
		} else {
			tempValue = tempValue.trim();
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			byte[] data = tempValue.getBytes(encoding);
			int len = data.length;
			// Same 250-byte chunking as the default-charset overload. Only the byte encoding
			// differs. Example: 251 bytes gives FF+250, then 0x01+1; 250 bytes ends with 0x00.
			int count = len / 250;
			for (int i = 0; i < count; i++) {
				out.write(new byte[] { (byte) 0xFF });
				byte[] tmp = new byte[250];
				System.arraycopy(data, 250 * i, tmp, 0, 250);
				out.write(tmp);
			}
			byte tmp[] = new byte[len - 250 * count];
			System.arraycopy(data, 250 * count, tmp, 0, tmp.length);
			out.write(new byte[] { (byte) (tmp.length & 0xFF) });
			out.write(tmp);
		}
	}

	/**
	 * 计算 SOP 等头域报文长度
	 * 
	 * @param msg
	 * @return
	 */
	protected byte[] calcSOPHeadLen(byte[] msg) {
		// Writes the whole array's length big-endian into its first two bytes in place,
		// overwriting them: 300 bytes give 0x01 0x2C. Lengths above 65535 lose their high bits,
		// and arrays shorter than 2 bytes throw.
		int msgLength = msg.length;
		msg[0] = (byte) (msgLength >> 8 & 0xff);
		msg[1] = (byte) (msgLength & 0xff);
		return msg;
	}

	/**
	 * Builds uppercase two-digit hex with a space after each byte: {0x0A, -1} with title "t" logs
	 * "t[0A FF ]". The string is built even when debug logging is off.
	 */
	protected void debugHex(String title, byte[] data) {
		if (data == null) {
			log.debug(title + "[byte[] data is null]");
		} else {
			StringBuilder sb = new StringBuilder(title + "[");
			for (int i = 0; i < data.length; i++) {
				String b = Integer.toHexString(data[i] & 0xFF);
				while (b.length() < 2) {
					b = "0" + b;
				}
				sb.append(b.toUpperCase() + " ");
			}
			log.debug(sb.toString() + "]");
		}
	}

	protected void debugHex(byte[] data) {
		debugHex("", data);
	}

	/**
	 * Text-output variant of format. The format pattern is read only from nodeAttr, and the double
	 * path is chosen by the runtime value being a Double rather than by the type attribute; that
	 * result is always trimmed. There is no befill, and the fill defaults to "", so padding
	 * happens only when fill_char is set. The result is XML-escaped.
	 */
	protected String format2(Object value, Properties nodeAttr,
			Properties metaAttr) throws PackerException {
		value = value == null ? "" : value;
		String valueFormated = "";

		String format = nodeAttr.getProperty("format");
		if (format != null && format.trim().length() > 0) {

			if (value instanceof Date) {
				SimpleDateFormat sd = new SimpleDateFormat(format);
				valueFormated = sd.format((Date) value);
			} else
				valueFormated = String.format(format, value);

		} else {
			String type = nodeAttr.getProperty("type", "null");
			type = type.equals("null") && metaAttr != null ? metaAttr
					.getProperty("type") : type;

			String length = nodeAttr.getProperty("length", "null");
			length = length.equals("null") && metaAttr != null ? metaAttr
					.getProperty("length") : length;

			if (value instanceof Double) {

				String scale = nodeAttr.getProperty("scale");
				String scaleAttr = metaAttr != null ? metaAttr.getProperty("scale") : null;
				scale = scale != null && scale.trim().length() > 0 ? scale
						: scaleAttr != null && scaleAttr.trim().length() > 0 ? scaleAttr
								.trim() : "0";
				StringBuffer formatstr = new StringBuffer();
				formatstr.append("%");
				formatstr.append(length);
				formatstr.append(".");
				formatstr.append(scale);
				formatstr.append("f");
				valueFormated = String.format(formatstr.toString(), value);
				valueFormated = valueFormated.trim();
			} else {

				if (length == null
						|| (length != null && length.equals("null"))) {
					StringBuffer buffer = new StringBuffer();
					getOriginalData(type, value, buffer);
					valueFormated = buffer.toString();
				} else {
					String fillChar = nodeAttr.getProperty("fill_char");
					if (fillChar == null || fillChar.length() == 0) {
						fillChar = "";
					}
					char[] fillchars = fillChar.toCharArray();
					String _align = nodeAttr.getProperty("align");
					boolean _alignLeft = _align == null
							|| !_align.trim().equalsIgnoreCase("right");
					valueFormated = getContent(length, type, fillchars, value,
							_alignLeft);
				}
			}

		}
		StringBuffer tmp = new StringBuffer(valueFormated);
		// 替换五种可替代字符
		if(!valueFormated.contains("![CDATA")){
			tmp = replaceXML(tmp);
		}
		
		return tmp.toString();
	}

	/**
	 * 
	 * 静态方法,替换字符""<>'&不需要实例化类
	 * 
	 * @param value
	 * @return
	 */
	private static StringBuffer replaceXML(StringBuffer value) {
		// Escapes in place while scanning; len is refreshed after every replacement so the loop
		// sees the grown buffer, and k stays on the first character of each inserted entity, which
		// contains no further special characters.
		int len = value.length();
		for (int k = 0; k < len; k++) {

			switch (value.charAt(k)) {
			case '"':
				value.replace(k, k + 1, "&quot;");
				len = value.length();
				break;
			case '\'':
				value.replace(k, k + 1, "&apos;");
				len = value.length();
				break;
			case '<':
				value.replace(k, k + 1, "&lt;");
				len = value.length();
				break;
			case '>':
				value.replace(k, k + 1, "&gt;");
				len = value.length();
				break;
			case '&':
				// An '&' that already begins one of the ESC entities is kept. The longest entity
				// has 6 characters.
				if (!containESC(value.substring(k, Math.min(len, k + 6)))) {
					value.replace(k, k + 1, "&amp;");
					len = value.length();
				}
				break;
			case '\\':
				// A backslash starting two backslashes, '0', 'x' gets one more backslash inserted
				// after the 'x', and k jumps past it. Any other backslash is doubled, and the
				// extra k++ skips the copy so it is not escaped again.
				if ((k + 3 < len) && (value.charAt(k + 1) == '\\')
						&& (value.charAt(k + 2) == '0') && (value.charAt(k + 3) == 'x')) {
					value.insert(k + 4, '\\');
					k = k + 4;
					len = value.length();
				} else {
					value.replace(k, k + 1, "\\\\");
					k++;
					len = value.length();
				}
				break;
			default:
				char c = value.charAt(k);
				// Control characters below 32 other than newline, carriage return and tab become
				// two backslashes, "0x" and two hex digits (char 1 becomes \\0x01, 6 characters).
				// k+5 plus the loop increment resumes right after them.
				if (c < 32) {
					if (c != '\n' && c != '\r' && c != '\t') {
						String str = Integer.toHexString(value.charAt(k));
						if (str.length() == 2) {
							str = "\\\\0x" + str;
						} else if (str.length() == 1) {
							str = "\\\\0x" + "0" + str;
						}
						value.replace(k, k + 1, str);
						k = k + 5;
						len = value.length();
					}
				}
				break;
			}
		}
		return value;
	}
	
	/**
	 * 兼容json字串
	 * @param value
	 * @return
	 */
	protected String replaceJson(String value){
		// Applies the same escaping as replaceXML, with no CDATA check.
		StringBuffer buffer = new StringBuffer(value);
		buffer =replaceXML(buffer);
		return buffer.toString();
	}

	/**
	 * 判断是否以转义字符开头
	 * 
	 * @return
	 */
	public static boolean containESC(String str) {
		// True when str begins with any of the five entities; replaceXML passes at most 6
		// characters starting at an '&'.
		for (String esc : ESC) {
			if (str.startsWith(esc)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 数据写入：KV方式字段
	 * 
	 * @param key
	 * @param value
	 * @param store_mode
	 * @param type
	 * @param len
	 * @param encoding 编码
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void [返回类型说明]
	 */
	public void writeKVField(ByteArrayOutputStream out, String key, Object value, String store_mode, String type, int len, String encoding)
			throws IOException, ParserConfigurationException, SAXException {
		
		// Writes key=data| using the platform charset for the key and separators, and "key=|" for
		// a null value. Type "binary", in any case, casts value to byte[] and throws
		// ClassCastException otherwise; the store-mode path gets the raw value with empty
		// Properties, and the remaining case encodes String.valueOf(value) with encoding.
		IDataStoreMode tempStoreMode = null;
		MetaDataDataType tempDataType = null;
		byte[] data = new byte[0];
		if (value == null) {
			out.write((key + "=|").getBytes());
			return;
		} else {
			if("binary".equalsIgnoreCase(type)){
				data = (byte[])value;
			}else if (!"null".equalsIgnoreCase(store_mode)) {
				Properties prop = new Properties();
				tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(store_mode);
				tempDataType = new MetaDataDataType(type, prop);
				data = tempStoreMode.toBytes(value, tempDataType);
			} else {
				String tempValue = String.valueOf(value);
				data = tempValue.getBytes(encoding);
			}
			out.write( (key + "=" ).getBytes());
			out.write( data );
			out.write( "|".getBytes() );
			return;
		}
		
		
	}
	
	/**
	 * 数据写入：KV方式字段
	 * 
	 * @param out
	 * @param sdo
	 * @param key
	 * @param tempXpath
	 * @param expression
	 * @param store_mode
	 * @param type
	 * @param len
	 * @param encoding 编码
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @return void [返回类型说明]
	 */
	public void writeStructKVField(ByteArrayOutputStream out, IServiceDataObject sdo, String key, String tempXpath, Object expression, String store_mode,
			String type, int len, String encoding) throws IOException, ParserConfigurationException, SAXException {
				
		// Separators here are written with backslashes, as key\=value\|. With an xpath other than
		// "null", the trimmed value from sdo is encoded, or key\=\| is written when it is null.
		// Otherwise expression's toString is written as given, and nothing at all is written when
		// it is null or the string "null".
		if (null != tempXpath && !"null".equals(tempXpath) ) {
			Object obj = sdo.get(tempXpath);		
			IDataStoreMode tempStoreMode = null;
			MetaDataDataType tempDataType = null;
			if (obj == null) {
				out.write((key + "\\=\\|").getBytes());	
			} else {
				String tempValue = String.valueOf(obj);
				tempValue = tempValue.trim();					
				byte[] data = null;
					if (!"null".equalsIgnoreCase(store_mode)) {
						Properties prop = new Properties();
						tempStoreMode = DataStoreModeConfigImpl.getInstance().geMetadataMode(store_mode);
						tempDataType = new MetaDataDataType(type, prop);
						data = tempStoreMode.toBytes(tempValue, tempDataType);
					} else {
						data = tempValue.getBytes(encoding);
					}
					out.write((key + "\\=" ).getBytes());
					out.write( data );
					out.write("\\|".getBytes());			
			}
		}else{
			if (null != expression && !"null".equals(expression) ) {
				out.write( (key + "\\=" + expression.toString() + "\\|").getBytes() );
			}
		}		
	}
		

	/**
	 * Prints the little-endian bytes of 15 without zero padding: F, 0, 0, 0.
	 */
	public static void main(String[] args) {
		byte[] dd = int2ReBytes(15);
		for (byte b : dd) {
			System.out.println(Integer.toHexString(b & 0xFF).toUpperCase());
		}
	}

	/**
	 * Little-endian order puts the least significant byte first: 300 gives 2C 01 00 00;
	 * writeFlexBytes uses this for its 4-byte prefix.
	 */
	public static byte[] int2ReBytes(int i) {
		byte[] result = new byte[4];
		result[3] = (byte) ((i >> 24) & 0xFF);
		result[2] = (byte) ((i >> 16) & 0xFF);
		result[1] = (byte) ((i >> 8) & 0xFF);
		result[0] = (byte) (i & 0xFF);
		return result;
	}

	/**
	 * The IBaseService methods do no work: invoke returns null, isStarted returns false, and start
	 * and stop are empty, so packing happens only through the other public methods.
	 */
	public IServiceDataObject invoke(IServiceDataObject data,
			IBaseContext context) throws InvokeException {
		return null;
	}

	public boolean isStarted() {
		return false;
	}

	public void start() throws ServiceMaintainException {

	}

	public void stop() throws ServiceMaintainException {

	}

}
