/*
 * Writes and compiles the Java source of a parser class that fills an SDO from the data the
 * context holds under ORIGINALDATA. That data can be a JDBC ResultSet, a List of row maps, or a
 * String. generator writes the imports and the class header, then the method body from _parse,
 * then compiles the file. _parse walks the source structure twice, once inside each row loop,
 * through _traversal and _travelNormalNode. Each leaf node ends in writeGetValueFromRs, which
 * emits code that reads one column. All steps append to the shared writer in call order, and the
 * inherited count keeps the generated variable names apart.
 */
package com.dc.governance.metadata.impls.generator;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SQL2SDOParserGenerator extends SDOParserGenerator implements
		IParserGenerator {

	/**
	 * Index passed for the root of each traversal; it is not a child position.
	 */
	private static final int TYPE_NODE_INDEX = -1;

	private IMetaNode xmlRoot = null;

	private IMetaNode sdoRoot = null;

	private static final String RESPONSE = "response";
	
	public void init(IMetaNode source, IMetaNode sdoRoot, String javaFileName)
			throws IOException {
		// The parent gets sdoRoot as both structures; the source structure is kept apart in
		// xmlRoot, which _generatorParserMethodBody walks.
		super.init(sdoRoot, sdoRoot, javaFileName);
		setSdoRoot(sdoRoot);
		setXmlRoot(source);
		this.javaFileName = javaFileName;
	}

	/**
	 * The writer is closed in every case before compiling, so JavaCompiler sees a complete file.
	 * Any failure is rethrown as GenerationException, so the method only ever returns true.
	 */
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write("\n import com.dc.esb.container.sclite.ContextConstants;");
			writer.write("\n import com.dc.esb.container.data.DataFactory;");
			writer.write("\n import java.sql.ResultSet;");
			writer.write("\n import java.sql.*;");
			writer.write("\n\n\n\n public class " + javaFileName
					+ " extends Xml2SDOParser implements IParser{");
			generateInterfaceMethodDeclare();
			_generatorParserMethodBody();
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
			throw new GenerationException(e);
		} finally {
			try {
				writer.close();
			} catch (java.io.IOException e2) {
				throw new GenerationException(e2);
			}
		}
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);

		} catch (JavaCompilerException e1) {
			System.out.println(e1);
			throw new GenerationException(e1);
		} catch (Exception e1) {
			e1.printStackTrace();
			System.out.println(e1);
			throw new GenerationException(e1);
		}
		return true;
	}

	protected void _generatorParserMethodBody() throws IOException,
			PatternOperationException {
		_parse(getXmlRoot());
		_writeGetMethod();
	}

	/**
	 * The generated method branches on the runtime type of ORIGINALDATA. ResultSet rows come
	 * through rs.next(), and List items are each cast to a row map. A String is stored at
	 * /sdoroot/retcode, and any other type returns an empty sdo. Each branch declares its own
	 * isList, index and map, and rs, because the code written by _traversal reads those names.
	 */
	protected void _parse(IMetaNode struct) throws IOException,
			PatternOperationException {
		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		writer.write("\n try{");
		writer.write("\n encoding = \"UTF-8\";");
		writer.write("\n Object retObj = context.getLocalizedValue(ContextConstants.ORIGINALDATA);");
		writer.write("\n Object stmt = context.getLocalizedValue(\"JDBC.STATEMENT\");");
		writer.write("\n if (retObj instanceof ResultSet) {");
		writer.write("\n boolean isList = false;");
		writer.write("\n ResultSet rs = (ResultSet) retObj;");
		writer.write("\n if (rs == null) {");
		writer.write("\n new NullPointerException(\"ResultSet is NULl\").printStackTrace();");
		writer.write("\n return sdo;");
		writer.write("\n }");
		// In the generated ResultSet loop, errors are caught and dropped, and rs is closed in the
		// finally block.
		writer.write("\n try{\n int index=0;");
		writer.write("\n Map<String, Object> map = new HashMap<String, Object>();");	
		writer.write("\n while (rs.next()) {\n{");	
		_traversal(TYPE_NODE_INDEX, struct, "sdo", "");
		writer.write("\n }\n}");
		writer.write("\n }catch(Exception e1){");
		writer.write("\n }finally{");
		writer.write("{try{rs.close();}catch(Exception esos){}}");
		writer.write("\n }");
		writer.write("\n }else  if (retObj instanceof List){");
		writer.write("\n List rs = (List) context.getLocalizedValue(ContextConstants.ORIGINALDATA);");
		writer.write("\n boolean isList = true;");
		writer.write("\n if (rs == null) {");
		writer.write("\n new NullPointerException(\"ResultSetList is NULl\").printStackTrace();");
		writer.write("\n return sdo;");
		writer.write("\n }");
		writer.write("\n  int index=0;");
		writer.write("\n Map<String, Object> map = new HashMap<String, Object>();");	
		writer.write("\n for (Object item:rs) {\n{");	
		// The generated code takes each row map from the loop item, so every row is read once.
		writer.write("\n map=(Map<String, Object>) item;");		
		_traversal(TYPE_NODE_INDEX, struct, "sdo", "");
		writer.write("\n }\n}");
		writer.write("\n }else  if (retObj instanceof String){");
		writer.write("\n sdo.set(\"/sdoroot/retcode\",retObj);");
		writer.write("\n }");
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n throw new ParserException(e);");
		writer.write("\n }");
		writer.write("\n return sdo;");
		writer.write("\n }");
	}

	private void _writeGetMethod() {
		
	}

	/**
	 * A switch node emits code that reads the switch key from the context, throwing
	 * ParserException if it is absent. It then emits one if-block per mode, comparing the key's
	 * string with the mode value, and writes the matching mode's children as normal nodes. The
	 * variable names are suffixed with the current count. Otherwise a non-empty "pattern"
	 * attribute goes to patternOperate, and any other node is handled as a normal node.
	 */
	protected void _traversal(int index, IMetaNode node, String sdoName,
			String xpath) throws IOException, PatternOperationException {
		String switchField = SwitchFieldHelper.getSwitchFieldName(node);
		if (switchField != null) {
			String retValueName = "retValueObj" + count ;
			this.writer.write("\n Object " + retValueName
					+ " = context.getLocalizedValue(\"" + switchField + "\");");
			this.writer.write("\n if(" + retValueName + " == null){");
			this.writer.write("\n throw new ParserException(\"there is no switch key with name " + switchField + " in context\");");
			this.writer.write("\n }");
			String retStringName = "retValueInContext" + count;
			
			this.writer.write("\n String " + retStringName + " =(String)" + retValueName + ";");
			
			Map modes = SwitchFieldHelper.getModes(node);
			Iterator it = modes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, IMetaNode> entry = (Map.Entry) it
						.next();
				String fieldValue = entry.getKey();
				IMetaNode switchNode = entry.getValue();
				this.writer.write("\n if(" + retStringName + ".equals(\""
						+ fieldValue + "\")){");
				List<IMetaNode> children = switchNode.getChildren();
				for (IMetaNode child : children) {
					_travelNormalNode(index, child, sdoName, xpath);
				}
				this.writer.write("\n }");
			}
		} else {
			Properties attributes = node.getAttributes();

			String pattern = attributes.getProperty("pattern", "");
			if (pattern.length() > 0) {
				patternOperate(node, pattern);
			} else {
				_travelNormalNode(index, node, sdoName, xpath);
			}
		}
	}

	protected void _travelNormalNode(int index, IMetaNode node,
			String sdoName, String xpath) throws IOException,
			PatternOperationException {
		String metaNodeName = node.getMetaNodeName();
		filtNodeName(metaNodeName);
		IMetaData metaData = node.getMetaData();
		Properties attributes = node.getAttributes();
		// An optional node gets its own block, closed at the end.
		if (!isRequired(node)) {
			this.writer.write("\n{");
		}
		List<IMetaNode> children = node.getChildren();
		// A node without metadata is a container: it emits no read of its own, and each child is
		// traversed with its position as index.
		if (metaData == null) {
			String beSdoheader = node.getAttributes().getProperty("isSdoHeader");
			if(beSdoheader != null && beSdoheader.equalsIgnoreCase("true")){
				_parsesdoHeader(node,sdoName);
			}
			int i = 0;
			for (IMetaNode iMetaNode : children) {
				
				_traversal(i++, iMetaNode, sdoName, xpath);
			}
		} else {
			String type = attributes.getProperty("type");
			// An array node is wrapped in its own blocks. Its children are written with index 0
			// and the array's xpath, and the emitted index++ after them moves each row to the next
			// array element.
			if (type != null && type.equals("array")) {
				this.writer.write("\n {");
				String parentSDOName = sdoName;
				sdoName = attributes.getProperty("name");
				// At the top level the xpath is empty, so the array keeps its full SDO path, e.g.
				// /a/b; when nested, the parent path text is removed from it.
				if (xpath.trim().length() != 0) {
					String temp = xpath;
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
					if (xpath != null)
						xpath = xpath.replace(temp, "");

				} else {
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
				}
				this.writer.write("\n{");
				for (IMetaNode iMetaNode : children) {
					_travelNormalNode(0, iMetaNode, parentSDOName,xpath);
				}
				this.writer.write("\n index++;");
				this.writer.write("\n}\n }\n");
			} else {
				// Advanced before the read is written, so any later switch variables get a new
				// suffix.
				this.count++;
				writeGetValueFromRs(index, node, xpath, sdoName,
						metaNodeName);
			}
		}
		if (!isRequired(node)) {
			this.writer.write("}");
		}
	}

	/**
	 * Emits code that reads one column by the node name, from the row map for lists or from the
	 * ResultSet otherwise. Under an existing xpath, the generated index is inserted after the
	 * parent part, e.g. parent /a and full /a/b/c give /a["+index+"]/b/c. The column's text (null
	 * stays null) becomes a value of the metadata type.
	 */
	private void writeGetValueFromRs(int index, IMetaNode node,
			String xpath, String sdoName, String metaNodeName)
			throws IOException {
		IMetaData metaData = node.getMetaData();
		if (xpath == null || xpath.trim().length() == 0) {
			xpath = mepToSDOXpath(metaData.getMetaDataID());
		} else {
			String temp = xpath;
			xpath = mepToSDOXpath(metaData.getMetaDataID());
			// If the mapping is missing or the parent path is not inside the leaf path, no index
			// is inserted and the mapped path is used as is.
			int endIndex = xpath == null ? -1 : xpath.indexOf(temp);
			if (endIndex >= 0) {
				xpath = xpath.substring(endIndex + temp.length());
				xpath = temp + "[\"+index+\"]" + xpath;
			}
		}
		this.writer.write("\n{");
		// isList, map and rs must match the locals declared by _parse in each generated branch.
		this.writer.write("\n String text = Objects.toString(isList?(((Map)map).get(\""+metaNodeName + "\")):((ResultSet)rs).getString(\""+ metaNodeName + "\"), null);");
		this.writer.write("\n Object value = " + typedValue("text", node) + ";");
		// A null or "null" xpath, from a missing SDO mapping, makes the path fall back to the
		// column name.
		if (xpath != null && !"null".equalsIgnoreCase(xpath)) {
			this.writer.write("\n " + sdoName + ".set(\"" + xpath
					+ "\",value );");
		}else{
			this.writer.write("\n "+sdoName+".set(\""+metaNodeName+"\",value );");
		}
		this.writer.write("\n }");
	}

	/**
	 * A missing "required" attribute counts as required; any value other than "true" (ignoring
	 * case) makes the node optional.
	 */
	public boolean isRequired(IMetaNode node) {
		String attr_berequired = node.getAttributes().getProperty("required",
				"true");
		return attr_berequired.equalsIgnoreCase("true");
	}

	protected boolean filtNodeName(String nodeName) {
		return true;
	}

	/**
	 * The node type from ESBConfig picks the SDO root: 1 gives "request", 2 gives "response", and
	 * any other type leaves rootName null. The path is then resolved under that node of sdoRoot,
	 * and an empty result is logged and returned as null.
	 */
	protected String mepToSDOXpath(String metaDataName) {
		String xpath = "";
		IMetaNode requestNode = null;
		String rootName = null;
		
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch(nodeType){
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		}
		
		requestNode = findNodeWithNodeName(rootName, getSdoRoot());
		xpath = mepToSDOXpath(metaDataName, requestNode);
		if (xpath == null || xpath.trim().length() == 0) {
			System.out.println("metadata with id  " + metaDataName
					+ " has no reference in sdo define.");
			return null;
		} else {
			// The first character is dropped, a slash is added back when needed, and the path is
			// cut at the first slash. For example, /request/a becomes request/a, then /request/a
			// again, while //a becomes /a.
			String substring = xpath.substring(1);
			if(!substring.startsWith("/") && substring.charAt(1) != '/'){
				substring = "/" + substring;
			}
			xpath = substring.substring(substring.indexOf("/"));
			return xpath;
		}
	}

	/**
	 * Left empty here, so nodes with a pattern attribute emit no code in this class.
	 */
	protected void patternOperate(IMetaNode m, String model)
			throws PatternOperationException, IOException {
	}

	public void setSdoRoot(IMetaNode sdoRoot) {
		this.sdoRoot = sdoRoot;
	}

	public IMetaNode getSdoRoot() {
		return sdoRoot;
	}

	public void setXmlRoot(IMetaNode xmlRoot) {
		this.xmlRoot = xmlRoot;
	}

	public IMetaNode getXmlRoot() {
		return xmlRoot;
	}
	
	public void test() {
		
	}
}
