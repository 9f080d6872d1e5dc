/*
 * Emits Java source text for a parser class that extends SWIFTParser, then compiles it. init must
 * run first to take the source meta tree, the file name and the encoding. generator then writes
 * the class header, a parse method whose body comes from walking the tree's head, body and trail
 * sections, and lastly a constructor. While fields are walked, copyPropertiesToBuffer gathers
 * static field declarations and constructor code into two buffers, so the constructor can only be
 * written after the parse body. The inherited count and the fieldIndex and mapindex counters give
 * each emitted variable a unique numeric suffix.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SWIFT2SDOParserGenerator extends BaseParserGenerator implements
		IParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			SWIFT2SDOParserGenerator.class);
	/**
	 * Root of the source message tree set by init; generatorParseMethodBody walks its children.
	 */
	protected IMetaNode swiftMetaStruct;
	/**
	 * Stays UTF-8 unless init finds a store-mode attribute on the source root; the value is
	 * written into the generated class as its encoding assignment.
	 */
	protected String encoding = "UTF-8";
	protected CodeTemplate code = null;
	/**
	 * Numbers the emitted mapvalue, fieldbytes and index variables, one per child of a brace
	 * block; it is never reset, so later runs keep counting upward and names stay unique.
	 */
	private int fieldIndex = 0;
	/**
	 * Numbers the emitted map variables, one per brace block parsed by parseBody.
	 */
	private int mapindex = 0;

	@Override
	public boolean generator() throws GenerationException {
		try {

			// The order of writes below is the layout of the generated file: imports, class line,
			// method declaration, method body, closing brace, static fields plus constructor,
			// class closing brace.
			generateCommonImportDeclare();
			// 生成类声明
			writer.write("\n public class " + javaFileName + " extends SWIFTParser implements IParser{");
			
			
			generateInterfaceMethodDeclare();
			
			// Written between the method declaration and its body, with the value embedded as a
			// string literal.
			writer.write("\n encoding = \""+encoding+"\";");
			
			// 生成方法主体
			generatorParseMethodBody();

			// Closes the generated parse method; the constructor that follows sits at class level.
			writer.write("\n}");

			// Must follow generatorParseMethodBody, because the field walk is what fills
			// staticBlockDeclare and propCodeBuffer.
			generateConstructor();

			writer.write("\n }");
			writer.flush();

		} catch (Exception e) {
			e.printStackTrace();
			String string = SWIFT2SDOParserGenerator.class.getSimpleName()
					+ " execute method generator failed!";
			log.error(string);
			// The exception is rethrown, so the compile step below runs only when every write
			// succeeded.
			throw new GenerationException(e, string);

		} finally {
			try {
				// Errors while closing are ignored so they cannot hide the exception from the try
				// block.
				writer.close();
			} catch (IOException e) {
			}
		}
		try {
			// Runs after the writer has been closed in the finally block; any compile failure is
			// wrapped in a GenerationException.
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e, string);
		}
		return true;
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {

	}

	private void generateConstructor() throws IOException {

		// Emits the static attrsN and dataTypeN declarations gathered during the field walk.
		writer.write("\n" + staticBlockDeclare.toString());

		// 生成构造器方法
		writer.write("\n public " + javaFileName + "() {");
		// The constructor fills each static pair only while it is still null, so only the first
		// instance built does the work.
		writer.write(propCodeBuffer.toString());
		writer.write("\n  }");

	}

	private void generatorParseMethodBody() throws IOException,
			GenerationException {

		// The generated method reads byteMsg through this shared cursor, which starts at 0 and is
		// advanced by each readTag, readBytes and readBraceContent call.
		writer.write("\n AtomicInteger currentIndex= new AtomicInteger(0);");

		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");

		writer.write("\n try{");
		
		// An empty xpath here means every field takes its SDO path from its metadataid through
		// mepToSDOXpath.
		parseMetaDataNode(swiftMetaStruct, "sdo", "");
		writer.write("\n finishOperation(sdo,context);");

		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("throw new ParserException(e);");
		writer.write("\n}finally{");
		// The finally block clears byteMsg and calls clear() whether the parse succeeds or throws.
		writer.write("\n byteMsg = null;");
		writer.write("\nbyteMsg =null;");
		writer.write("\n clear();");
		writer.write("\n }");
		writer.write("\n return sdo;");
	}

	private void parseMetaDataNode(IMetaNode node, String sdoName, String xpath)
			throws IOException {
		// With the empty xpath passed in from the method body, this stays empty and no node name
		// is appended.
		if (xpath != null && xpath.trim().length() > 0) {
			xpath += "/" + node.getMetaNodeName();
		}

		List<IMetaNode> children = node.getChildren();
		// Each recognised section is wrapped in an if on readTag, so the generated code parses a
		// section only when its tag is found at the cursor; children with any other name produce
		// no code.
		for (IMetaNode iMetaNode : children) {
			String nodeName = iMetaNode.getMetaNodeName();

			if (nodeName.equalsIgnoreCase("basicHead")) {
				writer.write("\n if(readTag(byteMsg, BASIC_HEAD, currentIndex)){");
				parseBasicHead(iMetaNode, sdoName, xpath);
				writer.write("\n }");

			} else if (nodeName.equalsIgnoreCase("appHead")) {
				writer.write("\n if(readTag(byteMsg, APP_HEAD, currentIndex)){");
				parserAppHead(iMetaNode, sdoName, xpath);
				writer.write("\n }");

			} else if (nodeName.equalsIgnoreCase("userHead")) {
				writer.write("\n if(readTag(byteMsg, USER_HEAD, currentIndex)){");
				parserUserHead(iMetaNode, sdoName, xpath);
				writer.write("\n }");

			} else if (nodeName.equalsIgnoreCase("body")) {
				writer.write("\n if(readTag(byteMsg, BODY, currentIndex)){");
				parserBody(iMetaNode, sdoName, xpath);
				writer.write("\n }"); 

			} else if (nodeName.equalsIgnoreCase("trail")) {

				writer.write("\n if(readTag(byteMsg, TRAIL, currentIndex)){");
				parserTaril(iMetaNode, sdoName, xpath);
				writer.write("\n }");

			} else if (nodeName.equalsIgnoreCase("s")) {

				writer.write("\n if(readTag(byteMsg, \"{S:\".getBytes(), currentIndex)){");
				// parserEnd writes nothing, so the emitted if block for the S tag is empty.
				parserEnd(iMetaNode, sdoName, xpath);
				writer.write("\n }");
			}
		}
	}

	private void parseBasicHead(IMetaNode fieldNode, String sdoName, String xpath)
			throws IOException {
		if (xpath != null && xpath.trim().length() > 0) {
			xpath += "/" + fieldNode.getMetaNodeName();
		}
		List<IMetaNode> children = fieldNode.getChildren();
		for (IMetaNode iMetaNode : children) {
			// Head sections hold fixed-length fields read one after another from byteMsg.
			parseFixField(iMetaNode, sdoName, xpath);
		}

	}

	private void parserAppHead(IMetaNode fieldNode, String sdoName, String xpath)
			throws IOException {
		if (xpath != null && xpath.trim().length() > 0) {
			xpath += "/" + fieldNode.getMetaNodeName();
		}

		List<IMetaNode> children = fieldNode.getChildren();
		for (IMetaNode iMetaNode : children) {
			parseFixField(iMetaNode, sdoName, xpath);
		}

	}

	private void parseFixField(IMetaNode fieldNode, String sdoName, String xpath)
			throws IOException {
		// One count value names every emitted variable for this field; with count at 4 before the
		// call, the code uses xpath5, totalbytes5, storeMode5, value5, and copyPropertiesToBuffer
		// declares attrs5 and dataType5, which the toValue call needs.
		count++;
		Properties attributes = fieldNode.getAttributes();

		String metaDataid = attributes.getProperty("metadataid");
		IMetaData metaData = fieldNode.getMetaData();
		String type = attributes.getProperty("type");
		type = type == null || type.trim().length() == 0 ? metaData
				.getAttribute("type") : type;

		if (xpath != null && xpath.trim().length() == 0) {
			// Only an empty xpath is replaced; the field's own path comes from its metadataid.
			xpath = mepToSDOXpath(metaDataid);
		}

		String lengthSeq = attributes.getProperty("length");

		// A null xpath is written as the literal "null", which the emitted check below tests for
		// so that sdo.set is skipped.
		writer.write("\n String xpath" + count + " = \"" + xpath + "\";");

		writer.write("\n byte[] totalbytes" + count + "= null;");

		// The length attribute is pasted in as source text, so the expression it holds is
		// evaluated in the generated code.
		writer.write("\n totalbytes" + count + " = readBytes(" + lengthSeq
				+ "," + "byteMsg" + "," + "currentIndex" + ");");

		String modeName = attributes.getProperty("store-mode");
		String medatatype = metaData.getAttribute("type");
		writer.write("IDataStoreMode storeMode" + count + "=null;");
		writer.write("\n storeMode"+ count + "= DataStoreModeConfigImpl.getInstance().geMetadataMode(\"" + modeName+ "\");");

		// Node attributes override metadata attributes on shared keys before being turned into
		// constructor code.
		copyPropertiesToBuffer(merge(attributes, metaData.getAttributes()),medatatype);

		writer.write("\n Object value" + count + " = null;");
		writer.write("value" + count + "=storeMode" + count
				+ ".toValue(totalbytes" + count + ",dataType" + count + ");");

		writer.write("\n if(value" + count + " != null){");
		writer.write("\n setValue(xpath" + count + ",value" + count + ");");
		writer.write("\n if(xpath" + count + "!= null && !xpath" + count
				+ ".equals(\"null\")){");

		writer.write("\n " + sdoName + ".set(xpath" + count + ",value" + count
				+ ");");
		writer.write("\n }");
		writer.write("\n }");

	}

	/**
	 * Same output as parseFixField, except that the bytes come from the named array and cursor
	 * variables instead of byteMsg and currentIndex; used for struct fields split out of a brace
	 * map value.
	 */
	private void parseFixField2(IMetaNode fieldNode, String sdoName,
			String xpath, String bytesName, String index) throws IOException {
		count++;
		Properties attributes = fieldNode.getAttributes();

		String metaDataid = attributes.getProperty("metadataid");
		IMetaData metaData = fieldNode.getMetaData();
		String type = attributes.getProperty("type");
		type = type == null || type.trim().length() == 0 ? metaData
				.getAttribute("type") : type;

		if (xpath != null && xpath.trim().length() == 0) {
			xpath = mepToSDOXpath(metaDataid);
		}

		String lengthSeq = attributes.getProperty("length");

		writer.write("\n String xpath" + count + " = \"" + xpath + "\";");

		writer.write("\n byte[] totalbytes" + count + "= null;");

		writer.write("\n totalbytes" + count + " = readBytes("
				+ lengthSeq + "," + bytesName + "," + index + ");");

		String modeName = attributes.getProperty("store-mode");
		String medatatype = metaData.getAttribute("type");
		writer.write("IDataStoreMode storeMode" + count + "=null;");
		writer.write("\n storeMode"
				+ count
				+ "= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""
				+ modeName + "\");");

		copyPropertiesToBuffer(merge(attributes, metaData.getAttributes()),
				medatatype);

		writer.write("\n Object value" + count + " = null;");
		writer.write("value" + count + "=storeMode" + count
				+ ".toValue(totalbytes" + count + ",dataType" + count + ");");

		writer.write("\n if(value" + count + " != null){");

		writer.write("\n setValue(xpath" + count + ",value" + count + ");");

		writer.write("\n if(xpath" + count + "!= null && !xpath" + count
				+ ".equals(\"null\")){");

		writer.write("\n " + sdoName + ".set(xpath" + count + ",value" + count
				+ ");");

		writer.write("\n }");
		writer.write("\n }");

	}

	private void parserUserHead(IMetaNode fieldNode, String sdoName,
			String xpath) throws IOException {

		if (xpath != null && xpath.trim().length() > 0) {
			xpath += "/" + fieldNode.getMetaNodeName();
		}
		List<IMetaNode> blocks = fieldNode.getChildren();
		for (IMetaNode block : blocks) {
			// The xpath returned by one block is passed to the next block.
			xpath = parseBody(sdoName, xpath, block);

		}
	}

	/**
	 * Emits code that reads one brace-delimited block from byteMsg into a string map, then looks
	 * up each child by its id attribute and stores the value under that child's SDO path.
	 */
	private String parseBody(String sdoName, String xpath, IMetaNode block)
			throws IOException {
		// Both counters advance so that the totalbytes and map names are new for every block.
		count++;
		mapindex++;
		writer.write("\n byte[] totalbytes" + count
				+ "= readBraceContent(" + "byteMsg" + " ," + "currentIndex" + ");");
		writer.write("\n Map<String, String> map" + mapindex + "= parseBraceContent(totalbytes" + count  + " ,"+"currentIndex" + ");");
		List<IMetaNode> children = block.getChildren();		
		for (IMetaNode iMetaNode : children) {
			fieldIndex++;

			Properties attributes = iMetaNode.getAttributes();
			String metaDataid = attributes.getProperty("metadataid");
			String struct = attributes.getProperty("isStruct", "false");
			String id = attributes.getProperty("id");	
		
						
			writer.write("\n String mapvalue"+fieldIndex+"= map"+mapindex+".get(\""+id+"\");");
			
			// isStruct is compared case-sensitively and defaults to false when absent.
			if("true".equals(struct)){
				List<IMetaNode> nodelist = iMetaNode.getChildren();
				writer.write("\n if(mapvalue" + fieldIndex + " != null){");
				writer.write("\n byte[] fieldbytes"+fieldIndex+" = mapvalue"+fieldIndex+".getBytes();");
				
				// A fresh cursor starting at 0 lets the struct's fixed fields be read from the
				// start of that one map value.
				writer.write("\n  AtomicInteger index"+fieldIndex+" = new AtomicInteger();");
				for (IMetaNode iMetaNode2 : nodelist) {
					parseFixField2(iMetaNode2, sdoName, xpath, "fieldbytes"+fieldIndex,"index"+fieldIndex);
				}
				writer.write("\n }");
				
			}else{
				// A second count step, because the count used for totalbytes above may already be
				// taken.
				count++;
				if (xpath != null && xpath.trim().length() == 0) {
					xpath = mepToSDOXpath(metaDataid);
				}
				
				writer.write("\n String xpath" + count + " = \"" + xpath + "\";");
				writer.write("\n if(mapvalue" + fieldIndex + " != null){");
				writer.write("\n setValue(xpath" + count + ",mapvalue" + fieldIndex + ");");
				writer.write("\n if(xpath" + count + "!= null && !xpath" + count
						+ ".equals(\"null\")){");

				writer.write("\n " + sdoName + ".set(xpath" + count + ",mapvalue"+fieldIndex
						+ ");");
				writer.write("\n }");
				writer.write("\n }");
				// Resetting to empty makes the next field derive its own path from its metadataid
				// instead of reusing this one.
				xpath = "";
			}

			}
			// Returns the empty string when the last child was a plain field; after a struct child
			// the xpath is returned as it stood.
			return xpath;
	}

	private void parserBody(IMetaNode iMetaNode, String sdoName, String xpath)
			throws IOException {
		Properties attributes = iMetaNode.getAttributes();
		if (attributes != null) {
			String isBlock = attributes.getProperty("isBlock");
			// isBlock, compared without case, marks a body holding several brace blocks; otherwise
			// the body is parsed as a single block.
			if ("true".equalsIgnoreCase(isBlock)) {
				parserUserHead(iMetaNode, sdoName, xpath);
				return;
			}

		}
		parseBody(sdoName, xpath, iMetaNode);
	}

	private void parserTaril(IMetaNode iMetaNode, String sdoName, String xpath)
			throws IOException {
		// The trail has the same block layout as the user head.
		parserUserHead(iMetaNode, sdoName, xpath);
	}

	private void parserEnd(IMetaNode iMetaNode, String sdoName, String xpath) {
		// 暂时不解析
	}

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,String javaFileName)
			throws IOException {
		// Must be called before generator, since the parse body walks this tree.
		swiftMetaStruct = sourceStruct;
		sdoRoot = desStruct;
		String property = swiftMetaStruct.getAttributes().getProperty(
				"store-mode");
		// The store-mode attribute of the source root, when present, replaces the default
		// encoding.
		encoding = property == null ? encoding : property;
		
		this.javaFileName =javaFileName;

		try {
			// An IOException from the base init is only printed; the writer is used just after
			// this.
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		code = new CodeTemplate(writer);
		isParse= true;

	}
	
	
	/**
	 * Class-level static field declarations, one Properties and one MetaDataDataType pair per
	 * parsed field, written by generateConstructor.
	 */
	private StringBuilder staticBlockDeclare =new StringBuilder();
	/**
	 * Constructor body code that fills the static pairs declared in staticBlockDeclare.
	 */
	private StringBuilder propCodeBuffer =new StringBuilder();

	protected void copyPropertiesToBuffer(Properties src,String medatatype) {

		
		// Uses the current count, so the names match the dataTypeN that the field's emitted
		// toValue call refers to.
		String propName ="attrs"+count;
		String metaDataTypename="dataType"+count;

		
		
		String templateStr =" private static Properties "+propName+" = null ; \n";
		String templateStr2 =" private static MetaDataDataType "+metaDataTypename+" = null ; \n";
		
		staticBlockDeclare.append(templateStr);
		staticBlockDeclare.append(templateStr2);
		
		propCodeBuffer.append("\n if("+propName+" ==null || "+metaDataTypename+" == null){");
		propCodeBuffer.append("\n "+propName +"= new Properties();");
		Set<Map.Entry<Object, Object>> entrySet = src.entrySet();
		for (Map.Entry entry : entrySet) {

			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			
			// Keys and values are inserted verbatim between quotes in the generated setProperty
			// call.
			String code = "\n "+"@propname.setProperty(\"@key\",\"@value\");".replace("@propname", propName).replace("@key", key).replace("@value", value);
			propCodeBuffer.append(code);
					
		}
		propCodeBuffer.append("\n "+metaDataTypename +" = new MetaDataDataType(\""+medatatype+"\","+propName +");");
		propCodeBuffer.append("\n }");

	}
	
	 /**
	  * Writes every node attribute into the metaAttrs object it is given and returns that same
	  * object; node values win on shared keys, and a null nodeAttrs leaves metaAttrs unchanged.
	  */
	 protected Properties merge(Properties nodeAttrs,Properties metaAttrs){
			if(nodeAttrs != null){
				Set<Map.Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
				for (Map.Entry<Object, Object> entry : entrySet) {
					Object key = entry.getKey();
					Object value = entry.getValue();
					metaAttrs.put(key, value);
				}
				
			}			
			return 	metaAttrs;
		}
}
