/*
 * Parses one fixed XML layout into a service data object. imethods maps each known element path to
 * a case number; preRead reads the next start tag, pushes it on stack to form its path, and
 * dispatches to the matching read_ method. Leaf readers convert the element text with processData,
 * record it via setValue and set it in the SDO under its sdoroot path. Container readers call
 * preRead a fixed number of times for their children. parse runs the steps in order on a fresh
 * stack.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.helper.ElementStack;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class XMLParserTemplate extends Xml2SDOParser implements IParser {
	/**
	 * Filled once by the static block; the numbers only select a case in preRead's switch.
	 */
	private static Map<String, Integer> imethods = new HashMap<String, Integer>();
	/**
	 * Held per instance and replaced at the start of each parse, so element paths do not carry
	 * over between messages.
	 */
	private ElementStack stack = new ElementStack("root");
	private static MyLog log = MyLogHelper.getFactory().getLog(
			XMLParserTemplate.class);

	static {
		imethods.put("/root/stdessctid", 1);
		imethods.put("/root/std400idtp", 2);
		imethods.put("/root/list", 3);
		imethods.put("/root/list/rows", 4);
		imethods.put("/root/list/rows/stdesstacd", 5);
		imethods.put("/root/list/rows/std400byfg", 6);
	}

	@Override
	public IServiceDataObject parse(byte[] msg, IBaseContext contxt)
			throws ParserException {

		InputStream in = new ByteArrayInputStream(msg);
		IServiceDataObject sdo = null;
		try {
			BufferedInputStream buf = new BufferedInputStream(in);
			try {
				sdo = DataFactory.newServiceDataObject();
				// Resetting stack and calling clear() first keeps an earlier message's state out
				// of this one. The reads that follow must run in this order, since each continues
				// where the last stopped in buf.
				stack = new ElementStack("root");
				clear();
				readEncoding(buf);
				readroot(buf, sdo);
				readToEnd(buf, sdo);
				readVirtual(buf, sdo);
				finishOperation(sdo, contxt);
			} catch (IOException e) {
				throw new ParserException(e);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new ParserException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return sdo;
	}

	/**
	 * 该节点下有子节点，则通过继续向下读取;如果该节点没有子节点，则直接读取下面的值即可
	 */
	private void readroot(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		// Moves past the next '>' and then reads exactly three child elements, the number of
		// top-level paths in imethods.
		skipToChar(in, '>');
		for (int i = 0; i < 3; i++) {
			preRead(in, sdo);
		}
	}

	private void read_root_stdessctid(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {

		boolean isVirtual = false;
		// xpath
		String sdoxpath = "/sdoroot/stdessctid";
		String xpath = "/ROOT/stdessctid";
		String type = "string";
		String format = "";
		String expression = "";
		Object value = null;
		// isVirtual is false and expression is empty, so only the read branch runs. The converted
		// text is set under sdoxpath when non-null, since sdoxpath is never null here.
		if (isVirtual) {
			if (isMet(expression)) {
				value = operate(type, expression);
			} else {
				push(type, sdoxpath, expression);
			}
		} else {
			String contentText = readContentText(in);
			value = processData(contentText, type, format);
			setValue(xpath, value);
			if (expression != null && expression.trim().length() > 0) {
				value = operate(type, expression);
			}
		}
		if (value != null) {
			String realpath = sdoxpath == null ? xpath : sdoxpath;
			realpath = getColumnXpath(realpath);
			sdo.set(realpath, value);
		}
	}

	private void read_root_std400idtp(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {

		boolean isVirtual = false;
		String sdoxpath = "/sdoroot/std400idtp";
		String xpath = "/ROOT/std400idtp";
		String type = "string";
		String format = "";
		String expression = "";
		Object value = null;
		if (isVirtual) {
			if (isMet(expression)) {
				value = operate(type, expression);
			} else {
				push(type, sdoxpath, expression);
			}
		} else {
			String contentText = readContentText(in);
			value = processData(contentText, type, format);
			setValue(xpath, value);
			if (expression != null && expression.trim().length() > 0) {
				value = operate(type, expression);
			}
		}
		if (value != null) {
			String realpath = sdoxpath == null ? xpath : sdoxpath;
			realpath = getColumnXpath(realpath);
			sdo.set(realpath, value);
		}
	}

	/**
	 * 跳过该节点(不管后面是否有节点)， 将其下面重复的兄弟节点全部读取完之后
	 * 再读取下一个非该兄弟节点的元素，即传入的下一个同层节点的InputSrteam
	 */
	public void read_root_list(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {

		IServiceDataObject oldSdo = sdo;
		boolean isRecord = false;
		String sdoxpath = "/sdoroot/LIST[#]";
		String xpath = "/ROOT/LIST";
		// 该元素是一条记录的起点，则进行index的更新
		if (isRecord) {
			String arraypath = "/sdoroot/LIST[#]0"; // 数组默认多加一个0，表示最后一位
			updateIndex(arraypath);
		}
		// 依次读取其下的子节点
		for (int i = 0; i < 1; i++) {
			preRead(in, sdo);
		}
	}

	public void read_root_list_rows(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {

		IServiceDataObject oldSdo = sdo;
		boolean isRecord = true;
		String sdoxpath = "/ROOT/LIST/ROWS";
		String xpath = "/ROOT/LIST/ROWS";
		// 该元素是一条记录的起点，则进行index的更新
		if (isRecord) {
			String arraypath = "/sdoroot/LIST";
			updateIndex(arraypath);
		}
		// 依次读取其下的子节点
		for (int i = 0; i < 2; i++) {
			preRead(in, sdo);
		}
	}

	private void read_root_list_rows_stdesstacd(InputStream in,
			IServiceDataObject sdo) throws IOException, ParseException {

		boolean isVirtual = false;
		// The SDO path carries the LIST[#] segment and goes through getColumnXpath before the set,
		// unlike the path passed to setValue.
		String sdoxpath = "/sdoroot/LIST[#]/ROWS/stdesstacd";
		String xpath = "/ROOT/LIST/ROWS/stdesstacd";
		String type = "string";
		String format = "";
		String expression = "";
		Object value = null;
		if (isVirtual) {
			if (isMet(expression)) {
				value = operate(type, expression);
			} else {
				push(type, sdoxpath, expression);
			}
		} else {
			String contentText = readContentText(in);
			value = processData(contentText, type, format);
			setValue(xpath, value);
			if (expression != null && expression.trim().length() > 0) {
				value = operate(type, expression);
			}
		}
		if (value != null) {
			String realpath = sdoxpath == null ? xpath : sdoxpath;
			realpath = getColumnXpath(realpath);
			sdo.set(realpath, value);
		}
	}

	private void read_root_list_rows_std400byfg(InputStream in,
			IServiceDataObject sdo) throws IOException, ParseException {

		boolean isVirtual = false;
		String sdoxpath = "/sdoroot/LIST[#]/ROWS/std400byfg";
		String xpath = "/ROOT/LIST/ROWS/std400byfg";
		String type = "string";
		String format = "";
		String expression = "";
		Object value = null;
		if (isVirtual) {
			if (isMet(expression)) {
				value = operate(type, expression);
			} else {
				push(type, sdoxpath, expression);
			}
		} else {
			String contentText = readContentText(in);
			value = processData(contentText, type, format);
			setValue(xpath, value);
			if (expression != null && expression.trim().length() > 0) {
				value = operate(type, expression);
			}
		}
		if (value != null) {
			String realpath = sdoxpath == null ? xpath : sdoxpath;
			realpath = getColumnXpath(realpath);
			sdo.set(realpath, value);
		}
	}

	/**
	 * 读取子节点(该节点下面又有子节点)
	 */
	private void preRead(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		String tag = "";
		// Closing tags are skipped while bytes remain, so an end tag never reaches the dispatch.
		// An empty, closing or self-closing tag ends the call without reading.
		do {
			tag = readElementTag(in);
		} while (in.available() > 0 && tag.startsWith("/"));

		if (tag.trim().length() == 0 || tag.startsWith("/")
				|| tag.endsWith("/")) {
			return;
		}
		stack.push(tag);
		tag = stack.getXpath();
		Integer integer;
		// An element with no reader is logged and left unread; its path is popped before returning.
		if ((integer = imethods.get(tag)) == null) {
			log.error("There is no metanode define to " + tag
					+ " in channel interface.");
			stack.pop();
			return;
		}
		int method = integer;
		switch (method) {
		case 1:
			read_root_stdessctid(in, sdo);
			break;
		case 2:
			read_root_std400idtp(in, sdo);
			break;
		case 3:
			read_root_list(in, sdo);
			// Case 3 returns without skipToChar or pop, leaving the list path on the stack for the
			// tags read after it.
			return;
		case 4:
			read_root_list_rows(in, sdo);
			// Case 4 pops the rows path but skips skipToChar; a later call's do-while drops its
			// closing tag.
			stack.pop();
			return;
		case 5:
			read_root_list_rows_stdesstacd(in, sdo);
			break;
		case 6:
			read_root_list_rows_std400byfg(in, sdo);
			break;
		default:
			break;
		}
		// Leaf cases end here: the input is consumed up to the next '>' before the element's path
		// is popped.
		skipToChar(in, '>');
		stack.pop();
	}

	private void readToEnd(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		// Each pass reads at most one element, so dispatching continues until the buffered input
		// reports no bytes available.
		while (in.available() > 0) {
			preRead(in, sdo);
		}
	}

	/**
	 * parse calls this between readToEnd and finishOperation; its body is empty, so this step
	 * reads nothing.
	 */
	private void readVirtual(InputStream in, IServiceDataObject sdo)
			throws Exception {

	}

}
