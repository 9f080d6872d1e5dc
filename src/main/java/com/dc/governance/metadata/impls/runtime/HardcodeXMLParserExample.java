/*
 * Parses an XML message byte by byte into a new service data object, sending each element to a
 * hand-written reader. parse runs readEncoding, readRoot, readToEnd, readVirtual and
 * finishOperation in that order on one buffered stream. preRead dispatches: it reads the next
 * opening tag, pushes it on the per-instance stack, looks up the stack's xpath in imethods and
 * calls the matching reader. That reader may call preRead again for child elements, as readBody
 * does. Any failure, conversion errors included, reaches the caller as a ParserException.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.core.sclite.IBaseContext;
import com.dc.esb.container.data.DataFactory;
import com.dc.governance.metadata.impls.generator.helper.ElementStack;
import com.dc.governance.metadata.interfaces.exception.ParserException;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dcfs.impls.esb.ESBConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class HardcodeXMLParserExample extends Xml2SDOParser implements IParser {
	/**
	 * Maps an element path from the stack to the case number preRead switches on; a path with no
	 * entry is skipped.
	 */
	static private Map imethods = new HashMap();
	private ElementStack stack = new ElementStack("");
	static {
		imethods.put("item1", 1);
		imethods.put("", 2);
		imethods.put("corp_code", 3);
		imethods.put("body", 5);
	}

	@Override
	public IServiceDataObject parse(byte[] msg, IBaseContext  contxt)
			throws ParserException {
		InputStream in =new ByteArrayInputStream(msg);
		IServiceDataObject sdo = null;
		try {
			BufferedInputStream buf=new BufferedInputStream(in);
			try {
				sdo = DataFactory.newServiceDataObject();
				readEncoding(buf);
				readRoot(buf, sdo);
				readToEnd(buf, sdo);
				readVirtual(buf, sdo);
				this.finishOperation(sdo,contxt);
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

	

	private void readVirtual(InputStream in, IServiceDataObject sdo) {
	}

	private void preRead(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		String tag = "";
		// skip closing tags until an opening tag or the end of input
		while (true) {
			tag = readElementTag(in);
			// Once input runs out, the last tag is kept even if it is a closing one, and the check
			// below returns.
			if (in.available() > 0) {
				if (!tag.startsWith("/"))
					break;
			} else {
				break;
			}
		}
		// A closing or self-closing tag has no content, so nothing is pushed.
		if (tag.startsWith("/") || tag.endsWith("/"))
			return;
		stack.push(tag);
		tag = stack.getXpath();
		Integer method = (Integer) imethods.get(tag);
		// An element with no reader is left unread; its path is popped before returning.
		if (method == null) {
			stack.pop();
			return;
		}
		switch (method) {
		case 1:
			readItem1(in, sdo);
			break;
		case 2:
			readFee_date(in, sdo);
			break;
		case 3:
			readCorp_code(in, sdo);
			break;
		case 5:
			readBody(in, sdo);
			break;
		}
		skipToChar(in, '>');
		// Pairs with the push above, so the stack depth on return equals the depth on entry.
		stack.pop();

	}

	private void readRoot(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		skipToChar(in, '>');
		// The root reads exactly three child elements here; readToEnd handles whatever follows.
		for (int i = 0; i < 3; i++) {
			preRead(in, sdo);
		}

	}

	private void readItem1(InputStream in, IServiceDataObject sdo) throws IOException, ParseException {
		boolean isVirtual = false;
		String sdoxpath = "/sdoroot/item1";
		String xpath = "/service/root/a/item";
		// 数据类型 date, integer, string
		String type = "string";
		//时间格式
		String format = "";
		//后处理表达式
		String expression = "";
		//读取的数据值
		Object value = null;
		// isVirtual is fixed false, so only the else branch runs. It reads the text, converts it
		// by type and passes it to setValue with the message xpath. It applies the expression only
		// when that is non-blank, and writes a non-null result to the object.
		if(isVirtual){
			if(isMet(expression)){
				value = operate(type,expression);
			}else{
				push(type,sdoxpath,expression);
			}
		}else{
		String val = readContentText(in);
		//类型转换
		value = processData(val,type,format);
		//后处理
		setValue(xpath,value);
		
			if(expression !=null && expression.trim().length()>0){
				value = operate(type,expression);
			}
		//写入SDO
		if (value != null) {
			sdo.set(sdoxpath, value);
			
		}
		}
	}

	public void readFee_date(InputStream in, IServiceDataObject sdo) throws IOException, ParseException {
	}

	public void readCorp_code(InputStream in, IServiceDataObject sdo) throws IOException, ParseException {
		
		boolean isVirtual = false;
		String sdoxpath = "/sdo/corp_code";
		String xpath = "/service/root/a/doby/corp_code";
		// 数据类型 date, integer, string
		String type = "string";
		//时间格式
		String format = "";
		//后处理表达式
		String expression = "";
		//读取的数据值
		Object value = null;
		if(isVirtual){
			if(isMet(expression)){
				value = operate(type,expression);
			}else{
				push(type,xpath,expression);
			}
		}else{
		String val = readContentText(in);
		//类型转换
		value = processData(val,type,format);
		//后处理
		setValue(xpath,value);
		
			if(expression !=null && expression.trim().length()>0){
				value = operate(type,expression);
			}
		//写入SDO
		if (value != null) {
			// The message xpath is used only when sdoxpath is null; getColumnXpath maps the chosen
			// path before the write.
			String realpath = sdoxpath==null?xpath:sdoxpath;
			realpath = this.getColumnXpath(realpath);
			sdo.set(realpath, value);
		}
		}
	}

	public void readBody(InputStream in, IServiceDataObject sdo) throws IOException, ParseException {
		boolean isArray = true;
		String sdoxpath = "/sdoroot/array";
		String xpath = "/service/root/a/body";
		if(isArray){
			String arraypath = "";
			updateIndex(arraypath);
		}
		//读取子节点
		for (int i = 0; i < 4; i++) {
			preRead(in, sdo);
		}
	}
	@Override
	protected Object processData(String val, String type, String format )
			throws ParseException {
		//简单数据类型DOUBLE、FLOAT、INTEGER、DATE

		switch(type.toLowerCase().charAt(0)){
		case 'f':
			return Float.parseFloat(val);
		case 'd':
			if(type.equalsIgnoreCase("date")){
				SimpleDateFormat sd = new SimpleDateFormat(format);
				return sd.parse(val);
			}else if(type.equalsIgnoreCase("double")){
				return Double.parseDouble(val);
			}
			break;
		case 'i':
			return Integer.parseInt(val);
		}
		return val;
	}
	private void readToEnd(InputStream in, IServiceDataObject sdo)
			throws IOException, ParseException {
		// On a buffered byte-array stream, available() counts the unread bytes, so this loops
		// until the input is consumed.
		while (in.available() > 0) {
			preRead(in, sdo);
		}

	}

	/**
	 * Loads the configuration, then parses a sample message with a null context and prints the
	 * result.
	 */
	public static void main(String[] args) throws ParserException {
		ESBConfig.setRoot("E:\\user\\new_container_test\\configs\\in_conf");
		ESBConfig config = ESBConfig.getConfig();
		config.reload();
		String xmlMsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+"<root>"
			+"<item1>item1</item1>"
			+"<body>            <fee_date>999999</fee_date>  <corp_code>00001</corp_code>              </body>"
			+"<body>                <fee_date>999999</fee_date>  <corp_code>00001</corp_code> </body>"
			+"</root>";
		HardcodeXMLParserExample parser = new HardcodeXMLParserExample();
		IServiceDataObject sdo = parser.parse(xmlMsg.getBytes(), null);
		System.out.println(sdo);
	}
}
