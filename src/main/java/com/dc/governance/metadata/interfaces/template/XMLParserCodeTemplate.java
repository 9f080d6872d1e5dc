/*
 * String templates from which Java source is assembled for an XML parser class that fills an
 * IServiceDataObject. Symbol tokens such as '#', '@', '$', '$$', '&', '@7', '@100' and '#1' to
 * '#9' mark where names, xpaths, counts and flags are substituted. In the generated code, parse
 * makes an SDO, calls the root read method, then readToEnd, readVirtual and finishOperation.
 * preRead reads the next start tag and pushes it on an ElementStack. It looks up the stack's xpath
 * in the imethods map and switches to the numbered read method for that node. The ENTRY and
 * METHOD_END templates instead build a parse method that picks another IParser and delegates to
 * it.
 */
package com.dc.governance.metadata.interfaces.template;

public interface XMLParserCodeTemplate {
	/**
	 * The '#' is replaced by the generated class name, so the logger is declared against that
	 * class.
	 */
	public final static String LOGGER = "private static Logger log = Logger" + "\r\n\t\t\t"
	+ ".getLogger(#.class);";
	public final static String SYMBOL_CLASS_NAME = "#";
	public final static String SYMBOL_METHOD_NAME = "@";
	/**
	 * Every type the generated templates name, such as ElementStack, IParser and DataFactory, must
	 * be imported here, or the generated source fails to compile.
	 */
	public final static String[] IMPORTS_DECLARE = {"import java.io.BufferedInputStream;",
	"import java.io.ByteArrayInputStream;", "import java.io.IOException;",
	"import java.io.InputStream;", "import java.text.ParseException;",
	"import java.text.SimpleDateFormat;", "import java.util.HashMap;", "import java.util.Map;",
	"import com.dc.esb.container.core.data.IServiceDataObject;",
	"import com.dc.esb.container.core.sclite.IBaseContext;", "import com.dc.esb.container.data.DataFactory;",
	"import com.dc.governance.metadata.interfaces.exception.ParserException;",
	"import com.dc.governance.metadata.interfaces.runtime.IParser;",
	"import com.dc.governance.metadata.impls.generator.helper.ElementStack;",
	"import com.dc.esb.container.log.MyLog;", "import com.dc.esb.container.log.MyLogHelper;",
	"import com.dc.governance.metadata.impls.generator.helper.IPreReader;",
	"import com.dc.governance.metadata.impls.generator.helper.XMLPreReader;"};
	/**
	 * A char joined with a String turns into "\n", so the templates get Unix line breaks, while
	 * parts that add "\r" first end with CRLF.
	 */
	public final static char NEWLINE = '\n';

	public final static String PACKAGE_DECLARE = "package com.dc.governance.metadata.impls.runtime;";

	/**
	 * The class body brace is left open here; the member templates are appended after it and
	 * closed later.
	 */
	public final static String CLASS_DECLARE = "public class # extends Xml2SDOParser implements IParser  {";

	/**
	 * imethods maps an element xpath to the case number that preRead switches on, and the stack
	 * starts from the root name put in place of '#'.
	 */
	public final static String IMETHOD_DECLARE = "private static Map<String,Integer> imethods = new HashMap<String,Integer>();"
	         + NEWLINE + "\tprivate ElementStack stack = new ElementStack(\"#\");";
	/**
	 * One put per read method: '#' becomes the xpath key and '$' becomes its case number in the
	 * preRead switch.
	 */
	public final static String PUT_IMETHOD = "imethods.put(\"#\", $);";

	/**
	 * '@' names the root read method. readToEnd then consumes the elements left after it. Any
	 * IOException is wrapped, and any other Throwable is printed and wrapped in ParserException.
	 * The byte stream is closed in finally, and errors from that close are ignored.
	 */
	public final static String METHOD_PARSE = "public IServiceDataObject parse(byte[] msg, IBaseContext contxt)"
	+ NEWLINE
	+ "\t\t\t\tthrows ParserException {"
	+ NEWLINE
	+ "\t\t\tInputStream in = new ByteArrayInputStream(msg);"
	+ NEWLINE
	+ "\t\t\tIServiceDataObject sdo = null;"
	+ NEWLINE
	+ "\t\t\ttry {"
	+ NEWLINE
	+ "\t\t\t\tBufferedInputStream buf = new BufferedInputStream(in);"
	+ NEWLINE
	+ "\t\t\t\ttry {"
	+ NEWLINE
	+ "\t\t\t\t\tsdo = DataFactory.newServiceDataObject();"
	+ NEWLINE
	+ "\t\t\t\t\t##"
	+ NEWLINE
	+ "\t\t\t\t\t@(buf, sdo);"
	+ NEWLINE
	+ "\t             readToEnd(buf,sdo);"
	+ NEWLINE
	+ "\t             readVirtual(buf,sdo);"
	+ NEWLINE
	+ "\t\t\t\t\tfinishOperation(sdo, contxt);"
	+ NEWLINE
	+ "\t\t\t\t} catch (IOException e) {"
	+ NEWLINE
	+ "\t\t\t\t\tthrow new ParserException(e);"
	+ NEWLINE
	+ "\t\t\t\t}"
	+ NEWLINE
	+ "\t\t\t\treturn sdo;"
	+ NEWLINE
	+ "\t\t\t} catch (Throwable e) {"
	+ NEWLINE
	+ "\t\t\t\te.printStackTrace();"
	+ NEWLINE
	+ "\t\t\t\tthrow new ParserException(e);"
	+ NEWLINE
	+ "\t\t\t} finally {"
	+ NEWLINE
	+ "\t\t\t\ttry {"
	+ NEWLINE
	+ "\t\t\t\t\tin.close();"
	+ NEWLINE
	+ "\t\t\t\t} catch (IOException e) {"
	+ NEWLINE + "\t\t\t\t}" + NEWLINE + "\t\t\t}" + NEWLINE + "\t\t}";
	public final static String CONSTRUCT = "public #() {}";

	public final static String SYMBOL_SDOXPATH = "#1";
	public final static String SYMBOL_XPATH = "#2";
	public final static String SYMBOL_TYPE = "#3";
	public final static String SYMBOL_FORMAT = "#4";
	public final static String SYMBOL_EXPRESSION = "#5";
	public final static String SYMBOL_NODENAME = "#6";
	public final static String SYMBOL_ISARRAY = "#7";
	public final static String SYMBOL_XPATHINARRAY = "#8";
	public final static String SYMBOL_ARRAYXPATH = "$$";
	public final static String SYMBOL_BEVIRTUAL = "#9";

	// nodename,sdoxpath,format,type,expression,isvirtual
	public final static String METHOD_READ_LEAF = "private void read#6(InputStream in, IServiceDataObject sdo)"
	+ NEWLINE
	+ "\t\t\t\tthrows IOException, ParseException {"
	+ NEWLINE
	+ "\t\t\tboolean isVirtual = #9;"
	+ NEWLINE
	+ "\t\t\tString sdoxpath = \"#1\";"
	+ NEWLINE
	+ "\t\t\tString xpath = \"#2\";"
	+ NEWLINE
	+ "\t\t\tString type = \"#3\";"
	+ NEWLINE
	+ "\t\t\tString format = \"#4\";"
	+ NEWLINE
	+ "\t\t\tString expression = \"#5\";"
	+ NEWLINE
	+ "\t\t\tObject value = null;"
	+ NEWLINE
	+ "\t\t\tif (isVirtual) {"
	+ NEWLINE
	+ "\t\t\t\tif (isMet(expression)) {"
	+ NEWLINE
	+ "\t\t\t\t\tvalue = operate(type, expression);"
	+ NEWLINE
	+ "\t\t\t\t} else {"
	+ NEWLINE
	+ "\t\t\t\t\tpush(type, sdoxpath, expression);"
	+ NEWLINE
	+ "\t\t\t\t}"
	+ NEWLINE
	+ "\t\t\t} else {"
	+ NEWLINE
	+ "\t\t\t\tString contentText = readContentText(in);"
	+ NEWLINE
	+ "\t\t\t\tvalue = processData(contentText, type, format);"
	+ NEWLINE
	+ "\t\t\t\tsetValue(xpath, value);"
	+ NEWLINE
	+ "\t\t\t\tif (expression != null && expression.trim().length() > 0)"
	+ NEWLINE
	+ "\t\t\t\t\tvalue = operate(type, expression);\t\t}"
	+ NEWLINE
	+ "\t\t\t\tif (value != null){"
	+ NEWLINE
	+ "\t\t\t\t\t\tString realpath = sdoxpath == null ? xpath : sdoxpath;\r\n\t\t\t\trealpath = getColumnXpath(realpath);\r"
	+ NEWLINE
	+ "\t\t\t\tsdo.set(realpath, value);}"
	+ NEWLINE + "\t" + NEWLINE + "\t}";

	// nodename,sdoxpath,xpath,isRecord
	public final static String SYMBOL_SIZE = "@7";
	public final static String METHOD_READ_NODE = "\tpublic void read#6(InputStream in, IServiceDataObject sdo)"
	+ NEWLINE
	+ "\t\t\t\tthrows IOException, ParseException {"
	+ NEWLINE
	+ "\t\t\tIServiceDataObject oldSdo = sdo;"
	+ NEWLINE
	+ "\t\t\tboolean isRecord = #7;"
	+ NEWLINE
	+ "\t\t\tString sdoxpath = \"#1\";"
	+ NEWLINE
	+ "\tString xpath = \"#2\";"
	+ NEWLINE
	+ "\t\t\tif (isRecord) {"
	+ NEWLINE
	+ "\tString arraypath = \"$$\";"
	+ NEWLINE
	+ "\t\t\t\tupdateIndex(arraypath );"
	+ NEWLINE
	+ "\t\t\t}"
	+ NEWLINE
	+ "\t\t\tfor (int i = 0; i < @7; i++) {"
	+ NEWLINE
	+ "\t\t\t\tpreRead(in, sdo);"
	+ NEWLINE
	+ "\t\t\t}"
	+ NEWLINE
	+ "\t\t}";
	public final static String METHOD_READ_ROOT = "private void read#6(InputStream in, IServiceDataObject sdo)"
	+ NEWLINE
	+ "\t\t\t\tthrows IOException, ParseException {"
	+ NEWLINE
	+ "\t\t\tskipToChar(in, '>');"
	+ NEWLINE
	+ "\t\t\tfor (int i = 0; i < @7; i++) {"
	+ NEWLINE
	+ "\t\t\t\tpreRead(in, sdo);"
	+ NEWLINE
	+ "\t\t\t}"
	+ NEWLINE
	+ "\t\t}";
	/**
	 * The tag loop repeats past the "?xml" declaration and past closing tags while input remains.
	 * An empty, closing or self-closing tag ends the call with nothing pushed. An xpath with no
	 * entry in imethods is logged and popped again, so the stack keeps matching the document
	 * depth. The switch is left open for the CASE_DECLARE entries.
	 */
	public final static String HEAD_PREREAD = "private void preRead(InputStream in, IServiceDataObject sdo)"
	+ NEWLINE
	+ "\t\t\t\tthrows IOException, ParseException {"
	+ NEWLINE
	+ "\t\t\tString tag = \"\";"
	+ NEWLINE
	+ "\tboolean flag = false;"
	+ NEWLINE
	+ "\tdo {"
	+ NEWLINE
	+ "\ttag = readElementTag(in);"
	+ NEWLINE
	+ "\tif(tag.startsWith(\"?xml\"))"
	+ NEWLINE
	+ "\t{flag = true;}"
	+ NEWLINE
	+ "\telse{flag = in.available() > 0 && tag.startsWith(\"/\");}"
	+ NEWLINE
	+ "\t} while (flag);"
	+ NEWLINE
	+ "\tif (tag.trim().length() == 0 || tag.startsWith(\"/\") || tag.endsWith(\"/\"))"
	+ NEWLINE
	+ "\treturn;"
	+ NEWLINE
	+ "\tstack.push(tag);"
	+ NEWLINE
	+ "\ttag = stack.getXpath();"
	+ NEWLINE
	+ "\tInteger integer = imethods.get(tag);"
	+ NEWLINE
	+ "\tif (integer == null) {\r\n\t\t\tlog.error(\"There is no metanode define to \" + tag + \" in channel interface.\");\r"
	+ NEWLINE + "\t\tstack.pop();\r" + NEWLINE + "\t\treturn ;}" + NEWLINE
	+ "\t\t\tint method = integer;" + NEWLINE + "\t\t\tswitch (method) {";
	/**
	 * After the chosen read method returns, this closes the switch, consumes input through the
	 * next '>', and pops the tag, so the stack xpath points at the parent again.
	 */
	public final static String EOF_PREREAD = NEWLINE +"\t}skipToChar(in, '>');" +NEWLINE+ "\tstack.pop();}";
	// method num
	public final static String SYMBOL_GOTO = "&";
	public final static String SYMBOL_OTHER = "@100";
	public final static String CASE_DECLARE = "case $:" + NEWLINE + "\t read#(in,sdo);"
	+ NEWLINE + "\t@100" + NEWLINE + "\t&;";

	/**
	 * available() on the buffered byte-array stream counts the unread bytes, so preRead repeats
	 * until the whole message is consumed.
	 */
	public final static String READ_TOEND = "\tprivate void readToEnd(InputStream in, IServiceDataObject sdo)"
	+ NEWLINE
	+ "\t\t\t\tthrows IOException, ParseException {"
	+ NEWLINE
	+ "\t\t\twhile (in.available() > 0) {"
	+ NEWLINE
	+ "\t\t\t\tpreRead(in, sdo);"
	+ NEWLINE
	+ "\t\t\t}"
	+ NEWLINE + "\t\t}";
	/**
	 * Opens a dispatching parse method with two try blocks and a buffered stream over msg. The
	 * code placed after it must assign parser before METHOD_END is appended.
	 */
	public final static String METHOD_DECLARE = "public IServiceDataObject parse(byte[] msg, IBaseContext contxt)"
	        + NEWLINE
	        + "\t\t\t\tthrows ParserException {"
	        + NEWLINE
	        + "\ttry{"
	        + NEWLINE
			+ "\tIParser parser = null;"
			+ NEWLINE
			+ "\t\t\tBufferedInputStream in = null;\r"
			+ NEWLINE
			+ "\t\ttry {\r"
			+ NEWLINE
			+ "\t\t\tin = new BufferedInputStream(new ByteArrayInputStream(msg));";

	/**
	 * The XMLPreReader reads the whole message first, before the selection code appended after
	 * this template decides which parser to assign.
	 */
	public final static String ENTRY_METHOD_DECLARE = "public IServiceDataObject parse(byte[] msg, IBaseContext contxt) throws ParserException {\r"
		    + NEWLINE
			+ "\t\tIParser parser = null;\r"
			+ NEWLINE
			+ "\t\tIPreReader reader = new XMLPreReader();\r"
			+ NEWLINE
			+ "\t\ttry {\r"
			+ NEWLINE
			+ "\t\t\treader.preRead(msg);\r"
			+ NEWLINE;
	/**
	 * The ParserException thrown when no parser was assigned is caught by catch (Exception) in the
	 * same try, so the caller gets null rather than an exception.
	 */
	public final static String ENTRY_METHOD_DECLARE_END = "\t\t\tif (parser == null) {\r"
			+ NEWLINE
			+ "\t\t\t\tthrow new ParserException(\r"
			+ NEWLINE
			+ "\t\t\t\t\t\t\"can not find suitable parser for switchStruct for message \"\r"
			+ NEWLINE
			+ "\t\t\t\t\t\t\t\t+ new String(msg, \"utf-8\"));\r"
			+ NEWLINE
			+ "\t\t\t}\r"
			+ NEWLINE
			+ "\t\t\treturn parser.parse(msg, contxt);\r"
			+ NEWLINE
			+ "\t\t} catch (Exception e) {\r"
			+ NEWLINE
			+ "\t\t\te.printStackTrace();\r"
			+ NEWLINE
			+ "\t\t}\r"
			+ NEWLINE
			+ "\t\treturn null;\r"
			+ NEWLINE
			+ "\t}";

	/**
	 * As with the entry variant, the ParserException for a missing parser, and any encoding error,
	 * is caught by catch (Throwable), and null is returned.
	 */
	public final static String METHOD_END = "if (parser == null) {\r"
	+ NEWLINE
	+ "\t\t\tthrow new ParserException(\"can not find suitable parser for switchStruct with message \"\r"
	+ NEWLINE
	+ "\t\t\t\t\t+ new String(msg,\"utf-8\"));\r"
	+ NEWLINE
	+ "\t\t}\r"
	+ NEWLINE
	+ "\t\treturn parser.parse(msg, contxt);" + NEWLINE + "\t} catch(Throwable e) {\r" + NEWLINE +
	"\t\t\te.printStackTrace();\r" + NEWLINE + "}return null;\r"
	+ NEWLINE;

	/**
	 * '#1' is the expression compared and '#2' the literal it must equal, ignoring case.
	 */
	public final static String IF_EQUALSIGNORECASE = "if(#1.equalsIgnoreCase(\"#2\"))\r"
	+ NEWLINE;

}
