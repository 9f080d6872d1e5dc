/*
 * Writes, to a supplied Writer, the members of a generated XML parser class for one service,
 * driven by an xml metadata tree whose root becomes the entry point. generateClass emits fields
 * and a static block, then a parsexml method that reads the root and then calls readToEnd,
 * readVirtual and finishOperation, and then the read methods and helpers. getReadNodeMethod builds
 * each read method by placeholder replacement in string templates. The writer is flushed but left
 * open.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.XMLParserGenerator;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.template.XMLParserCodeTemplate;

import java.io.IOException;
import java.io.Writer;

/**
 * 将Element对象转换为某个service对应的xml Parser
 */

public class XMLParserGeneratorHelper extends XMLParserGenerator implements
		XMLParserCodeTemplate {

	private MyLog logger = MyLogHelper.getFactory().getLog(XMLParserGeneratorHelper.class);
	
	static final String  METHOD_READ_ROOT_1= "private void read#6(InputStream in, IServiceDataObject sdo)\n"
			+			            "\t\t\t\tthrows IOException, ParseException {\n"
			+ 			 "\t\t\tfor (int i = 0; i < @7; i++) {\n"
			+ 			"\t\t\t\tpreRead(in, sdo);\n"
			+ 			"\t\t\t}\n" 
			+ 		"\t\t}";
	/**
	 * The # is replaced by the store-mode encoding, e.g. GBK gives new
	 * String(msg,"GBK").getBytes("utf-8"), so later reads see UTF-8 bytes.
	 */
	static final String TRANSFER_CODE="msg = new String(msg,\"#\").getBytes(\"utf-8\");";
	/**
	 * Its only # comes from TRANSFER_CODE, so replacing # with the encoding changes nothing else
	 * in the template.
	 */
	static final String METHOD_PARSE_1_WITH_TRANSFERENCODE =
		"public IServiceDataObject parsexml(byte[] msg, IBaseContext contxt,IServiceDataObject sdo)\n"
		+"\t\t\t\tthrows ParseException, ParserException {\n"
		+"\t"+TRANSFER_CODE+"\n"
		+    				"\t\t\tInputStream in = new ByteArrayInputStream(msg);\n" 
		+
			"\t\t\ttry {\n" 
					+ "\t\t\t\tBufferedInputStream buf = new BufferedInputStream(in);\n" 
					+ "\t\t\t\ttry {\n" 
					+ "\t\t\t\t\t@(buf, sdo);\n" 
					+ "\t             readToEnd(buf,sdo);\n"
					+ "\t             readVirtual(buf,sdo);\n" 
					+ "\t\t\t\t\tfinishOperation(sdo, contxt);\n"
					+ "\t\t\t\t} catch (IOException e) {\n"
					+ "\t\t\t\t\tthrow new ParserException(e);\n" + "\t\t\t\t}\n"
					+ "\t\t\t\treturn sdo;\n" 
					+ "\t\t\t} catch (Throwable e) {\n"
					+ "\t\t\t\te.printStackTrace();\n"
					+ "\t\t\t\tthrow new ParserException(e);\n" 
					+ "\t\t\t} finally {\n"
					+ "\t\t\t\ttry {\n" 
					+ "\t\t\t\t\tin.close();\n" 
					+ "\t\t\t\t} catch (IOException e) {\n"
					+ "\t\t\t\t}\n" 
					+ "\t\t\t}\n" 
			+ "\t\t}";
	    
	
	/**
	 * The @ becomes the root read method name, e.g. readservice for a root Service. The generated
	 * method wraps every failure in ParserException and closes the input stream in finally.
	 */
	static final String METHOD_PARSE_1 =
	"public IServiceDataObject parsexml(byte[] msg, IBaseContext contxt,IServiceDataObject sdo)\n"
	+"\t\t\t\tthrows ParseException, ParserException {\n"
	+    				"\t\t\tInputStream in = new ByteArrayInputStream(msg);\n" 
	+
		"\t\t\ttry {\n" 
				+ "\t\t\t\tBufferedInputStream buf = new BufferedInputStream(in);\n" 
				+ "\t\t\t\ttry {\n" 
				+ "\t\t\t\t\t@(buf, sdo);\n" 
				+ "\t             readToEnd(buf,sdo);\n"
				+ "\t             readVirtual(buf,sdo);\n" 
				+ "\t\t\t\t\tfinishOperation(sdo, contxt);\n"
				+ "\t\t\t\t} catch (IOException e) {\n"
				+ "\t\t\t\t\tthrow new ParserException(e);\n" + "\t\t\t\t}\n"
				+ "\t\t\t\treturn sdo;\n" 
				+ "\t\t\t} catch (Throwable e) {\n"
				+ "\t\t\t\te.printStackTrace();\n"
				+ "\t\t\t\tthrow new ParserException(e);\n" 
				+ "\t\t\t} finally {\n"
				+ "\t\t\t\ttry {\n" 
				+ "\t\t\t\t\tin.close();\n" 
				+ "\t\t\t\t} catch (IOException e) {\n"
				+ "\t\t\t\t}\n" 
				+ "\t\t\t}\n" 
		+ "\t\t}";
	
	/**
	 * Nothing is written here; generator later uses the xml tree as the root.
	 */
	public XMLParserGeneratorHelper(IMetaNode sdostruct, IMetaNode xmlstruct,
			Writer writer) throws IOException {
		metaStruct = xmlstruct;
		sdoRoot = sdostruct;
		this.writer = writer;
	}

	public boolean generator() throws GenerationException {
		return generateClass(javaFileName, metaStruct);
	}

	/**
	 * Any exception, including an IOException from the writer, is logged and rethrown as
	 * GenerationException, leaving whatever was already written in the writer.
	 */
	protected boolean generateClass(String javaFileName, IMetaNode xmlStruct)
			throws GenerationException {
		String rootName = "";
		try {
		
			// Tags and read method names are lower-cased, so the root name is too.
			rootName = xmlStruct.getMetaNodeName().toLowerCase();
			// The ElementStack argument takes the root node name in place of "#".
			String StatckCode = "private static Map<String,Integer> imethods = new HashMap<String,Integer>();\n\tprivate ElementStack stack = new ElementStack(\"#\");".replace("#", rootName);
			writer.append( StatckCode);
			writer.append((char) 10);
			// 添加静态数据块
			writer.append(getStaticBlock(xmlStruct));
	
			// Null, blank, utf-8 or utf8 in any case keeps the bytes as they are; any other value
			// inserts the re-encoding step.
			String encoding=xmlStruct.getAttributes().getProperty("store-mode");
			
			if(encoding!=null && encoding.trim().length()>0 && !encoding.equalsIgnoreCase("utf-8")
					  	 && !encoding.equalsIgnoreCase("utf8")){
				writer.write(METHOD_PARSE_1_WITH_TRANSFERENCODE.replace("@", new StringBuffer("read").append(rootName))
						.replace("#", encoding));
			}else{
				writer.write(METHOD_PARSE_1.replace("@", new StringBuffer("read").append(rootName)));
			}
			
			
			
			
			writer.append((char) 10);
			writer.append((char) 10);
			createReadMethod(writer, xmlStruct, xmlStruct);
			
			writer.append(getPreReadMethod(xmlStruct));
			// The generated readToEnd keeps calling preRead while available() is above zero,
			// consuming bytes left after the root's fixed number of preRead calls.
			writer.append("\tprivate void readToEnd(InputStream in, IServiceDataObject sdo)\n"
					+ "\t\t\t\tthrows IOException, ParseException {\n"
					+ "\t\t\twhile (in.available() > 0) {\n"
					+ "\t\t\t\tpreRead(in, sdo);\n"
					+ "\t\t\t}\n"
					+ "\t\t}");
			writer.append((char) 10);
			writer.append(getReadVirutalMethod(xmlStruct));
			writer.flush();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			String msg = "CD2SDOParserGenerator execute method generator failed!";
			logger.error(msg);
			throw new GenerationException(e, msg);
		}
	}

	/**
	 * The root is recognised only by reference equality with xmlStruct and gets the private root
	 * template; other nodes get a public method that may advance an array index and then calls
	 * preRead once per child.
	 */
	protected String getReadNodeMethod(IMetaNode node, IMetaNode xmlStruct) {
		String methodDeclare = "";
		if (node == xmlStruct) {// 根节点
			String temp = METHOD_READ_ROOT_1.replace("@7",
					String.valueOf(node.getChildren().size()));
			methodDeclare = temp.replace("#6", node.getMetaNodeName()
					.toLowerCase());
		} else {// 非根节点
			String type = getDefineAttr(node, "type");
			String xpath = MetaStructHelper.getXpath(node, xmlStruct);// xml的xpath
			// A node counts as an array only when type is array and is_struct is false, both in
			// any case; a missing is_struct makes it a non-array.
			boolean isArrayNode = type.equalsIgnoreCase("array");
			if (isArrayNode) {
				String structArrayAttr = node.getAttributes().getProperty("is_struct");
				boolean hasNoStruct = structArrayAttr!=null && structArrayAttr.equalsIgnoreCase("false");
				isArrayNode = isArrayNode&&hasNoStruct;
			}
			// 是否为记录
			String is_record_attr = node.getAttributes().getProperty(
					"is_record");
			boolean isRecordNode = false;
			// For a record the xml path drops its last step, e.g. /root/list/item becomes
			// /root/list.
			if (is_record_attr != null
					&& is_record_attr.equalsIgnoreCase("true")) {
				xpath = xpath.substring(0, xpath.lastIndexOf("/"));
				isRecordNode = true;
			}
			String sdoxpath = "";
			IMetaData metaData =node.getMetaData();
			if (metaData != null) {
				sdoxpath = mepToSDOXpath(metaData.getMetaDataID());
			}

			// @7 is filled first and $$ last, only for records; for other nodes $$ stays inside an
			// if (false) block that never runs. sdoxpath stays empty when the node has no
			// metadata.
			String temp = ("\tpublic void read#6(InputStream in, IServiceDataObject sdo)\n"
					+ "\t\t\t\tthrows IOException, ParseException {\n"
					+ "\t\t\tIServiceDataObject oldSdo = sdo;\n"
					+ "\t\t\tboolean isRecord = #7;\n"
					+ "\t\t\tString sdoxpath = \"#1\";\n"
					+ "\tString xpath = \"#2\";\n"
					+ "\t\t\tif (isRecord) {\n"
					+ "\tString arraypath = \"$$\";\n"
					+ "\t\t\t\tupdateIndex(arraypath );\n"
					+ "\t\t\t}\n"
					+ "\t\t\tfor (int i = 0; i < @7; i++) {\n"
					+ "\t\t\t\tpreRead(in, sdo);\n"
					+ "\t\t\t}\n"
					+ "\t\t}").replace("@7",
					String.valueOf(node.getChildren().size()) );

			String methodName = getMethodName(node, xmlStruct);

			methodDeclare = temp.replace("#6", methodName.toLowerCase());
			methodDeclare = methodDeclare
					.replace("#7", String.valueOf(isRecordNode));
			methodDeclare = methodDeclare.replace("#1", sdoxpath);
			methodDeclare = methodDeclare.replace("#2", xpath);
			String arrayXpath = "";
			// Array path for updateIndex: a mapped non-array record takes the parent of its sdo
			// path minus a trailing [#], e.g. /a/list[#]/item gives /a/list; an unmapped one takes
			// the trimmed xml path, or that node's mapped sdo path when findNode finds one; an
			// array record takes its sdo path unchanged.
			if (isRecordNode) {
				if (!isArrayNode) {// 如果不是数组子节点
					if(metaData!=null){
						arrayXpath = sdoxpath.substring(0, sdoxpath
								.lastIndexOf("/"));
					}else{
						arrayXpath = xpath;
					}
					// A mapped sdo parent path is the array path itself; only an xml path is looked up.
					IMetaNode arrayNode = metaData != null ? null : MetaStructHelper.findNode(arrayXpath,
							xmlStruct);
					IMetaData metaData2 = arrayNode == null ? null : arrayNode.getMetaData();
					if (metaData2 != null) {
						String mappedArrayXpath = mepToSDOXpath(metaData2.getMetaDataID());
						if (mappedArrayXpath != null)
							arrayXpath = mappedArrayXpath;
					}
					if (arrayXpath.endsWith("[#]")) {
						arrayXpath = arrayXpath
								.substring(0, arrayXpath.length() - 3);
					}
				} else {
					arrayXpath = sdoxpath;
				}
				methodDeclare = methodDeclare.replace("$$", arrayXpath);
			}
		}
		return methodDeclare;
	}
}
