/*
 * Walks a JSON byte array one byte at a time for JSONParser, keeping the current byte in ch and
 * its index in bufferIndex. Each read method starts at ch and leaves ch on the first byte after
 * what it consumed, so the parser chooses its next step from getCurrent. Strings are decoded as
 * UTF-8 and unescaped; numbers and literals come back as raw text, and filtNull turns null into an
 * empty string.
 */
package com.dc.governance.metadata.impls.runtime;

import java.io.UnsupportedEncodingException;

/**
 * 为解析JSON准备的扫描类。
 */

public class JSONScanner {

	/**
	 * Per-position lowercase and uppercase spellings of the literals; each byte may match either,
	 * so "TrUe" is also accepted.
	 */
	private static byte[] nullLowerCase = new byte[] { 'n', 'u', 'l', 'l' };
	private static byte[] nullUpperCase = new byte[] { 'N', 'U', 'L', 'L' };
	private static byte[] trueLowerCase = new byte[] { 't', 'r', 'u', 'e' };
	private static byte[] trueUpperCase = new byte[] { 'T', 'R', 'U', 'E' };
	private static byte[] falseLowerCase = new byte[] { 'f', 'a', 'l', 's', 'e' };
	private static byte[] falseUpperCase = new byte[] { 'F', 'A', 'L', 'S', 'E' };
	/**
	 * 如果json value 值为空，value 需要不需要输出到json （value is null 或 is not)。
	 */
	private boolean filtNull = false;
	/**
	 * The byte at bufferIndex, except before the first read, when it stays 0.
	 */
	private byte ch;
	private final byte[] buffer;
	private int bufferIndex;
	private final int buflen;

	public JSONScanner(byte[] input) {
		this.buffer = input;
		this.buflen = this.buffer.length;
		this.bufferIndex = -1;
		// Blank or empty input leaves bufferIndex at -1 and ch at 0, so reads are not started.
		if (isBlankInput()) {
			return;
		}
		ch = this.buffer[++bufferIndex];
		skipWhitespace();
	}
	
	public JSONScanner(byte[] input, boolean filtNull) {
		this.filtNull = filtNull;
		this.buffer = input;
		this.buflen = this.buffer.length;
		this.bufferIndex = -1;
		if (isBlankInput()) {
			return;
		}
		ch = this.buffer[++bufferIndex];
		skipWhitespace();
	}
	
	 /**
	  * Called with ch on the opening quote; offset marks that quote, and length counts the bytes
	  * up to the closing one.
	  */
	 public String getString() {
	        int offset = bufferIndex;
	        int length = 0;
	        while (true) {
	            byte ch = this.buffer[++bufferIndex];
	            // Inside a "<![CDATA[ ... ]]>" block every byte, quotes included, counts as string
	            // content.
	            if(isCDATA()){
	            	this.bufferIndex +=9;
	            	length +=9;
	            	while(true){
	            		ch = this.buffer[bufferIndex];
		            	if(ch == ']' && buffer[bufferIndex+1]==']' &&  buffer[bufferIndex+2]=='>'){
			            		ch = this.buffer[bufferIndex+3];
			            		this.bufferIndex+=3;
			            		length+=3;
			            		break;
			            	}
		            	this.bufferIndex++;
		            	length++;
	            	}
	            }
	            // Example: for "ab" at index 0, the quote at index 3 ends the loop with length 2,
	            // and ch moves to index 4.
	            if (ch == '\"' && bufferIndex > 1 && !isEscaped()) {
	                break;
	            }
	            length++;
	        }
	        this.ch = this.buffer[++bufferIndex];
	        try {
				// Bytes are decoded as UTF-8 before escapes are resolved.
				return unescape(new String(this.buffer, offset + 1, length,"utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        return "";
	    }

	/**
	 * 将 JSON 转义（\" \\ \/ \b \f \n \r \t \\uXXXX）还原为其代表的字符。
	 */
	private static String unescape(String value) {
		// Strings without a backslash are returned as they are.
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// After a backslash, any char other than b, f, n, r, t or u is kept as is, which
			// handles \" \\ and \/; a trailing lone backslash is kept.
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				if (c == 'b') {
					c = '\b';
				} else if (c == 'f') {
					c = '\f';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 't') {
					c = '\t';
				} else if (c == 'u') {
					c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			builder.append(c);
		}
		return builder.toString();
	}
	
	/**
	 * 当前引号前连续的反斜杠为奇数个时，引号被转义（"a\\" 以转义的反斜杠结尾，引号不被转义）。
	 */
	private boolean isEscaped() {
		int slashes = 0;
		// Counts backslashes right before the quote: one means escaped, two (an escaped backslash)
		// means not.
		while (this.buffer[bufferIndex - 1 - slashes] == '\\') {
			slashes++;
		}
		return slashes % 2 == 1;
	}

	private boolean isCDATA(){
		if(this.buffer[bufferIndex]=='<' && this.buffer[bufferIndex+1]=='!'
			&& this.buffer[bufferIndex+2]=='[' && this.buffer[bufferIndex+3]=='C'
				&& this.buffer[bufferIndex+4]=='D' && this.buffer[bufferIndex+5]=='A'
					&& this.buffer[bufferIndex+6]=='T' && this.buffer[bufferIndex+7]=='A'
						&& this.buffer[bufferIndex+8]=='['	)
			return true;
		return false;
	}
	
	/**
	 * 当前指针位置的字节 byte。
	 * @return
	 */
	public final byte getCurrent() {
		return ch;
	}
	
	/**
	 * 当前buffer索引位置
	 * @return
	 */
	public int getCurrentIndex() {
		return bufferIndex;
	}
	
	/**
	 * 只判断ASCII空白字符，不支持Unicode空白。
	 */
	public static final boolean isWhitespace(byte ch) {
		// Bytes 32, 10, 13, 9, 12 and 8: space, newline, return, tab, form feed and backspace.
		return ch == 32 || ch == 10 || ch == 13 || ch == 9 || ch == 12 || ch == 8;
	}

	/**
	 * 判断输入是否全部为空白字符。
	 * @return
	 */
	public boolean isBlankInput() {
		for (int i = 0; i < buflen; i++) {
			if (!JSONScanner.isWhitespace(this.buffer[i])) {
				return false;
			}
		}
		return true;
	}

	//256 预先填充ASCII 空白字符
	private static boolean[] whitespaceFlags;
	static {
		// Table form of isWhitespace, indexed by the unsigned byte value.
		whitespaceFlags = new boolean[256];
		whitespaceFlags[32] = true;
		whitespaceFlags[10] = true;
		whitespaceFlags[13] = true;
		whitespaceFlags[9] = true;
		// form feed and backspace
		whitespaceFlags[12] = true;
		whitespaceFlags[8] = true;
	}

	/**
	 * 跳过ASCII空白字符（空格、\n、\r、\t、\f、\b），停在下一个非空白字符。
	 */
	public final void skipWhitespace() {
		// ch & 0xFF turns negative bytes (values 128 to 255) into valid indexes.
		while (whitespaceFlags[ch & 0xFF]) {
			ch = this.buffer[++bufferIndex];
		}
	}

	/**
	 * 指针后移一位并更新当前字节。
	 * @return 移动前位置上的字节
	 */
	public final byte incrementBufferPosition() {
		// Returns the byte being left, and ch becomes the next one.
		byte current = this.buffer[bufferIndex];
		ch = this.buffer[++bufferIndex];
		return current;
	}

	public void decrementPosition() {
		bufferIndex--;
	}

	/**
	 * 当前为 '[' 且其后只有空白与 ']'（空数组）时，指针移到 ']'，数组的读取循环不再进入。
	 */
	public void skipEmptyArray() {
		int index = bufferIndex + 1;
		while (isWhitespace(this.buffer[index])) {
			index++;
		}
		// Only moves when ch is '[' and the next non-whitespace byte is ']'; otherwise the
		// position is unchanged.
		if (ch == '[' && this.buffer[index] == ']') {
			bufferIndex = index;
			ch = this.buffer[index];
		}
	}

	/**
	 * 读取一个 JSON 数字（可带负号、小数、L/S/B/F/D 后缀或指数）。
	 * @return 数字的字符串形式
	 */
	public String getNumber() {
		// The returned text is not checked, e.g. "-12.5e3" from the '-' gives length 7.
		int offset = bufferIndex;
		int length = 0;
		if (ch == '-') {
			length++;
			ch = this.buffer[++bufferIndex];
		}
		while (ch >= 48 && ch <= 57) {
			length++;
			ch = this.buffer[++bufferIndex];
		}
		if (ch == '.') {
			length++;
			ch = this.buffer[++bufferIndex];
			while (ch >= 48 && ch <= 57) {
				length++;
				ch = this.buffer[++bufferIndex];
			}
		}
		// At most one suffix letter or exponent follows the digits, not both.
		if (ch == 'L') {
			length++;
			ch = this.buffer[++bufferIndex];
		} else if (ch == 'S') {
			length++;
			ch = this.buffer[++bufferIndex];
		} else if (ch == 'B') {
			length++;
			ch = this.buffer[++bufferIndex];
		} else if (ch == 'F') {
			length++;
			ch = this.buffer[++bufferIndex];
		} else if (ch == 'D') {
			length++;
			ch = this.buffer[++bufferIndex];
		} else if (ch == 'e' || ch == 'E') {
			length++;
			ch = this.buffer[++bufferIndex];
			if (ch == '+' || ch == '-') {
				length++;
				ch = this.buffer[++bufferIndex];
			}
			while (ch >= 48 && ch <= 57) {
				length++;
				ch = this.buffer[++bufferIndex];
			}
		}
		return new String(this.buffer, offset, length);
	}

	public String getFalse() throws Exception{
		for (int i = 0; i < falseLowerCase.length; i++) {
			// Compares from the current byte and ends one past the literal.
			byte ch = this.buffer[bufferIndex++];
			if (ch != falseLowerCase[i] && ch != falseUpperCase[i]) {
				throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
			}
		}
		ch = this.buffer[bufferIndex];
		// The literal must be followed by whitespace, ',', '}' or ']', so "falsey" is rejected.
		if (ch != ' ' && ch != ',' && ch != '}' && ch != ']' && ch != '\n'
                && ch != '\r' && ch != '\t' && ch != '\f' && ch != '\b') {
			throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
		}
		return "false";
	}

	public String getTrue() throws Exception{
		for (int i = 0; i < trueLowerCase.length; i++) {
			byte ch = this.buffer[bufferIndex++];
			if (ch != trueLowerCase[i] && ch != trueUpperCase[i]) {
				throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
			}
		}
		ch = this.buffer[bufferIndex];
		if (ch != ' ' && ch != ',' && ch != '}' && ch != ']' && ch != '\n'
                && ch != '\r' && ch != '\t' && ch != '\f' && ch != '\b') {
			throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
		}
		return "true";
	}

	public String getNullStr() throws Exception{
		for (int i = 0; i < nullLowerCase.length; i++) {
			byte ch = this.buffer[bufferIndex++];
			if (ch != nullLowerCase[i] && ch != nullUpperCase[i]) {
				throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
			}
		}
		ch = this.buffer[bufferIndex];
		if (ch != ' ' && ch != ',' && ch != '}' && ch != ']' && ch != '\n'
                && ch != '\r' && ch != '\t' && ch != '\f' && ch != '\b') {
			throw new Exception("报文格式错误  "+ch+" , 在["+bufferIndex+"]附近");
		}
		// Makes JSON null reach the map as "" instead of "null".
		if(filtNull){//过滤null值，输出空串
			return "";
		}
		return "null";
	}
}
