package com.dc.governance.metadata.impls.runtime;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the generated SWIFT parsers: a message is a row of blocks {1:basic head}{2:application
 * head}{3:{tag:value}...}{4::tag:value...}{5:{tag:value}...}, read with one cursor over the
 * message.
 */
public abstract class SWIFTParser extends Fix2SDOParser {

	/**
	 * The markers are ASCII, so the platform charset gives the same bytes.
	 */
	public static final byte[] BASIC_HEAD = "{1:".getBytes();

	public static final byte[] APP_HEAD = "{2:".getBytes();

	public static final byte[] USER_HEAD = "{3:".getBytes();

	public static final byte[] BODY = "{4:".getBytes();

	public static final byte[] TRAIL = "{5:".getBytes();

	/**
	 * True, with the cursor moved past it, when the block marker stands at the cursor. The end of
	 * the block before it (its closing brace and line breaks) is passed over first.
	 */
	protected boolean readTag(byte[] msg, byte[] tag, AtomicInteger idx) {
		int i = idx.get();
		while (i < msg.length && (msg[i] == '}' || msg[i] == '\r' || msg[i] == '\n')) {
			i++;
		}
		// When the marker cannot fit in what is left of the message, the result is false and the
		// cursor stays where it was.
		if (i + tag.length > msg.length) {
			return false;
		}
		for (int j = 0; j < tag.length; j++) {
			if (msg[i + j] != tag[j]) {
				return false;
			}
		}
		idx.set(i + tag.length);
		return true;
	}

	/**
	 * The bytes of the block at the cursor, up to the brace that closes it, and the cursor moved
	 * past that brace. At an opening brace the block is that sub-block, else the block the
	 * cursor stands in.
	 */
	protected byte[] readBraceContent(byte[] msg, AtomicInteger idx) {
		int begin = idx.get();
		if (begin < msg.length && msg[begin] == '{') {
			begin++;
		}
		// Counts nested braces; the first closing brace at depth 0 ends the block. With the cursor
		// at {108:AB}} the content is 108:AB and the cursor stops after the first closing brace.
		int depth = 0;
		int end = begin;
		for (; end < msg.length; end++) {
			if (msg[end] == '{') {
				depth++;
			} else if (msg[end] == '}') {
				if (depth == 0) {
					break;
				}
				depth--;
			}
		}
		byte[] content = readByIndex(begin, end, msg);
		// Without a closing brace the content runs to the end and the cursor stops at the message
		// length.
		idx.set(Math.min(end + 1, msg.length));
		return content;
	}

	/**
	 * The tags of a block's content: {tag:value} sub-blocks, or tag:value and :tag:value fields,
	 * in the order they stand. The message cursor is not moved.
	 */
	protected Map<String, String> parseBraceContent(byte[] content, AtomicInteger idx)
			throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// A null encoding decodes with the platform charset.
		String text = encoding == null ? new String(content) : new String(content, encoding);
		if (text.trim().startsWith("{")) {
			AtomicInteger index = new AtomicInteger(text.indexOf('{'));
			// Sub-blocks must follow each other directly; any other byte between them ends the
			// reading.
			while (index.get() < content.length && content[index.get()] == '{') {
				map.putAll(parseBraceContent(readBraceContent(content, index), index));
			}
			return map;
		}
		String body = text.trim();
		// A trailing "-" closes block 4 and is not part of the last value.
		if (body.endsWith("-")) {
			body = body.substring(0, body.length() - 1);
		}
		if (body.startsWith(":")) {
			body = body.substring(1);
		}
		if (body.indexOf('\n') < 0) {
			// one line, as the packer writes it: tag and value take turns
			String[] items = body.split(":", -1);
			// "108:AB:113:XY" gives 108=AB and 113=XY. With an odd count of items the last one is
			// dropped.
			for (int i = 0; i + 1 < items.length; i += 2) {
				map.put(items[i].trim(), items[i + 1].trim());
			}
			return map;
		}
		// A field starts with ":" at the beginning of a line. Lines without one stay in the value
		// before them, and an item without a colon is dropped. With a repeated tag, the later one
		// wins.
		String[] items = body.split("\\r?\\n:");
		for (String item : items) {
			int colon = item.indexOf(':');
			if (colon >= 0) {
				map.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
			}
		}
		return map;
	}
}
