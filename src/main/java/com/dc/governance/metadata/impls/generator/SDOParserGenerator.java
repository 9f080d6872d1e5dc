/*
 * Generates the Java source of a parser that reads an XML byte message tag by tag into an SDO,
 * then compiles it. init picks the SDO root by the configured node type. generator writes the
 * class shell and calls _parse, which emits the method body by walking that tree through
 * _traversal and _travelNormalNode. Those two recurse into each other, writing to the shared
 * writer and taking name suffixes from the shared count. init must run first, and generator closes
 * the writer.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SDOParserGenerator extends BaseParserGenerator implements IParserGenerator {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(SDOParserGenerator.class);

	/**
	 * Charset of incoming messages; any value other than utf-8 or utf8 makes the parser transcode
	 * byteMsg to UTF-8 first.
	 */
	protected String encoding = "utf-8";

	public void init(IMetaNode source, IMetaNode des, String javaFileName) throws IOException {
		// Node type 1 takes the "response" subtree and 2 the "request" one; any other value leaves
		// sdoRoot unchanged.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			this.sdoRoot = getInnerRoot(source, "response");
			break;
		case 2:
			this.sdoRoot = getInnerRoot(source, "request");
			break;
		default:
			break;
		}
		this.javaFileName = javaFileName;
		super.init();
	}

	private IMetaNode getInnerRoot(IMetaNode sdoStruct, String nodeName) {
		return this.findNodeWithNodeName(nodeName, sdoStruct);
	}
	
	
	@Override
	protected void generateInterfaceMethodDeclare() throws IOException {
		// Only the header and opening brace are written here; _parse emits the brace that closes
		// the method.
		writer.write("\n \tpublic synchronized IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}

	public boolean generator() throws GenerationException {

		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName+" extends Xml2SDOParser implements IParser{");
			generateInterfaceMethodDeclare();
			_generatorParserMethodBody();
			writer.write("\n }");
			writer.flush();

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			throw new GenerationException(e);
		} finally {
			// The writer is closed on success and failure alike; a generation failure is rethrown
			// above, so compiling is reached only after a complete write.
			try {
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}

		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (JavaCompilerException e) {
			log.error(e);
			throw new GenerationException(e);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			throw new GenerationException(e);
		}

		return true;
	}

	protected void  _generatorParserMethodBody() throws IOException, PatternOperationException{
		
		_parse(sdoRoot);

	}

	protected void _parse(IMetaNode struct) throws IOException,
			PatternOperationException {

		writer.write("\n IServiceDataObject sdo = new SDO();");

		// The check ignores case, so "UTF-8" and "UTF8" also skip transcoding.
		if (!encoding.equalsIgnoreCase("utf-8")
				&& !encoding.equalsIgnoreCase("utf8")) {
			transferEncoding();
		}

		writer.write("\n try{");
		writer.write("\n InputStream in = new ByteArrayInputStream(byteMsg);");

		// This local, read from the structure's attributes, hides the encoding field; when it is
		// blank, the parser detects the encoding from the message via readEncoding.
		String encoding = struct.getAttributes().getProperty("encoding");
		if (encoding == null || encoding.trim().length() <= 0) {
			writer.write("\n readEncoding(in);");
		}
		// Holds the tag read but not yet consumed; null means the next node must read a fresh one.
		writer.write("\n String currentElementTag = null;");
		
		_traversal(struct,"sdo","");

		writer.write("\n }catch(Exception e){");
		writer.write("\n throw new ParserException(e);");
		writer.write("\n }");
		writer.write("\n return sdo;");
		writer.write("\n }");
	}

	/**
	 * An unsupported charset is only printed, and byteMsg stays as received.
	 */
	private void transferEncoding() throws IOException {

			writer.write("\n try {");
			writer.write("\n byteMsg = new String(byteMsg,\""+ encoding
							+ "\").getBytes(\"utf-8\");");
			writer.write("\n } catch (UnsupportedEncodingException e1) {");
			writer.write("\n e1.printStackTrace();");
			writer.write("\n }");

	}

	protected void _traversal(IMetaNode node, String sdoName, String xpath) throws IOException,
			PatternOperationException {
		// With a switch field, the generated code reads the switch value from the context at
		// runtime and runs only the mode branch whose key equals it.
		String switchField = SwitchFieldHelper.getSwitchFieldName(node);
		
		if(switchField != null && switchField.trim().length() != 0){
			// count advances twice, so with count 3 the names are retValueObj3 and
			// retValueInContext4.
			String retValueName = "retValueObj"+count++;
			writer.write("\n Object "+retValueName+" = context.getLocalizedValue(\""+ switchField +"\");");
			writer.write("\n if("+retValueName+" == null){");
			writer.write("\n throw new ParserException(\"there is no switch key with name "+switchField+" in context\");");
			writer.write("\n }");
			String retStringName = "retValueInContext"+count++;
			// A non-String context value fails here at runtime; the generated catch wraps it in
			// ParserException.
			writer.write("\n String "+retStringName+" =(String)"+retValueName+";");
			Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(node);
			Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
			for (Map.Entry<String, IMetaNode> entry : entrySet) {
				String fieldValue = entry.getKey();
				IMetaNode switchNode = entry.getValue();
				
				writer.write("\n if("+retStringName+".equals(\""+ fieldValue+"\")){");
				_travelNormalNode(switchNode,sdoName,xpath);
				writer.write("\n }");
			}
		}else{
			_travelNormalNode(node,sdoName,xpath);
		}
	}
	
	
	protected void _travelNormalNode(IMetaNode node, String sdoName, String xpath) throws IOException,
		PatternOperationException {
		
		String metaNodeName = node.getMetaNodeName();
		// Emits a read of the next tag only when none is pending, skipping closing tags until an
		// opening tag is pending.
		if(filtNodeName(metaNodeName)){
			writer.write("\n if( currentElementTag == null )");
			writer.write("\n currentElementTag = readElementTag(in);");
			writer.write("\n while(currentElementTag != null &&  currentElementTag.startsWith(\"/\")){");
			writer.write("\n currentElementTag = readElementTag(in);");
			writer.write("\n}");
		}
		
		IMetaData metaData = node.getMetaData();
		List<IMetaNode> children = node.getChildren();

		Properties attributes = node.getAttributes();

		
		// For an optional node with another tag name, the first block is empty and the tag stays
		// pending for the next node; the brace at the end of this method closes the else.
		if(!isRequired(node)){
			writer.write("\n if(!currentElementTag.equalsIgnoreCase(\""+metaNodeName+"\")){");			
			writer.write("\n }else{");
		}
		writer.write("\n currentElementTag = null;");


		// A node without metadata is a container: it stores nothing itself and recurses into its
		// children with the same SDO and path.
		if (metaData == null) {
			String beSdoheader = node.getAttributes().getProperty("isSdoHeader");
			if(beSdoheader != null && beSdoheader.equalsIgnoreCase("true")){
				_parsesdoHeader(node,sdoName);
			}
			
			for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode,sdoName,xpath);
			}

		} else {
			String type = attributes.getProperty("type");

			if (type != null && type.equals("array")) {
				String parentSDOName = null;

				parentSDOName = sdoName;

				sdoName = attributes.getProperty("name");

				// A missing size gives zero elements; a non-numeric size throws
				// NumberFormatException.
				String size = attributes.getProperty("size", "0");
				// The parent's path is cut out of the full metadata path, so only the part below
				// the parent remains.
				if (xpath.trim().length() != 0) {
					String temp = xpath;
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
					xpath = xpath.replace(temp, "");
				} else {
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
				}

				
				int repeat = Integer.parseInt(size);
				// Elements are unrolled: name "item" and size 2 give item0 and item1, added under
				// xpath[0] and xpath[1].
				for (int i = 0; i < repeat; i++) {
					writer.write("\n IServiceDataObject " + sdoName + i + "=new SDO();");

					for (IMetaNode iMetaNode : children) {
						_traversal(iMetaNode,sdoName+i,xpath);
					}
					writer.write("\n "+parentSDOName+".add(\""+xpath+"[" + i + "]"+"\","+sdoName+i+");");
				}
				writer.write("\n skipToChar(in,'>');");

			} else {
				count++;
				writer.write("\n String context" + count + " = readContentText(in);");
				
				// With a parent path, everything up to the end of its first occurrence in the full
				// path is dropped.
				if(xpath != null && xpath.trim().length() == 0){
					xpath = mepToSDOXpath(metaData.getMetaDataID());
				}else{
					String temp = xpath;
					xpath = mepToSDOXpath(metaData.getMetaDataID());
					int endIndex = xpath.indexOf(temp);
					xpath = xpath.substring(endIndex + temp.length());
				}
				
				// An empty path falls back to the node's own name as the SDO key.
				xpath = (xpath != null && xpath.trim().length() > 0) ? xpath : metaNodeName;
				// The text becomes a value of the metadata type, as the channel parsers give it.
				writer.write("\n " + sdoName+ ".set(\"" + xpath+ "\"," + typedValue("context" + count, node) + ");");
				//读取结束tag，以便过滤掉该无效tag
				writer.write("\n skipToChar(in,'>');");
			}
		}
		
		if(!isRequired(node))
			writer.write("}");
		}

	
	private boolean isRequired(IMetaNode node) {
		// A node counts as required unless "required" is something other than "true", ignoring
		// case.
		String attr_berequired = node.getAttributes().getProperty("required", "true");
		return attr_berequired.equalsIgnoreCase("true");
	}
	
	protected void patternOperate(IMetaNode node,String model) throws PatternOperationException,
			IOException {
		// Pattern nodes produce no code in this class.
		if(log.isDebugEnabled()) {
			log.debug("sdoparser patternoperat...");
		}

	}
	
	/**
	 * Looks up the metadata path under the request or response node: the chain of metadata ids
	 * below it, as the service packer writes it.
	 */
	protected String mepToSDOXpath(String metaDataName){
		String xpath = "";
		
		IMetaNode requestNode = null;
		String rootName = null;
		// Same mapping as init; any other node type passes a null name to the lookup.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "response";
			break;
		case 2:
			rootName = "request";
			break;
		default:
			break;
		}
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
		xpath = mepToSDOXpath(metaDataName,requestNode);
		return xpath;
	}


}
