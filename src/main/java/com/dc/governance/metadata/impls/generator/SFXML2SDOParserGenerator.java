/*
 * Generates a parser for XML whose values sit in CDATA sections. It walks the XML structure to
 * order the reads and looks up each value's SDO path in a separate SDO structure. The inherited
 * method shell and _parse are kept, but the walk is overridden: switch modes, pattern nodes that
 * split one value or combine several, and scalar values read from CDATA. init must run first,
 * since both roots and the path lookup depend on it. Values whose ids have no SDO path are stored
 * under the node's own name.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.pattern.IPatternCodeGenerator;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SFXML2SDOParserGenerator extends SDOParserGenerator implements IParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(SFXML2SDOParserGenerator.class);
	
	/**
	 * XML structure whose element order the generated parser follows.
	 */
	private IMetaNode xmlRoot;
	/**
	 * Whole SDO definition; it hides the inherited root, which the parent's init narrows to one
	 * subtree, so lookups here start from the full tree.
	 */
	private IMetaNode sdoRoot = null;

	@Override
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.impls.util.CDATAHelper;");
	}
	
	public void init(IMetaNode xmlRoot, IMetaNode sdoRoot, String javaFileName) throws IOException {
		// The SDO tree is passed as both source and destination, so the parent still sets its root
		// and runs the base initialisation.
		super.init(sdoRoot, sdoRoot, javaFileName);
		this.sdoRoot = sdoRoot;
		this.xmlRoot = xmlRoot;
		this.javaFileName = javaFileName;
	}

	@Override
	protected void _generatorParserMethodBody() throws IOException, PatternOperationException {
		// The method body follows the XML tree, not the SDO tree the parent would use.
		_parse(xmlRoot);
	}

	@Override
	protected void _traversal(IMetaNode node, String sdoName, String xpath) throws IOException,
			PatternOperationException {
		String switchField = SwitchFieldHelper.getSwitchFieldName(node);

		// Unlike the parent class, a blank switch name still counts as a switch. The counter is
		// advanced so that each switch emits its own variable names.
		if (switchField != null) {
			count++;
			String retValueName = "retValueObj" + count;
			writer.write("\n Object " + retValueName + " = context.getLocalizedValue(\"" + switchField + "\");");
			writer.write("\n if(" + retValueName + " == null){");
			writer.write("\n throw new ParserException(\"there is no switch key with name " + switchField
					+ " in context\");");
			writer.write("\n }");
			String retStringName = "retValueInContext" + count;
			writer.write("\n String " + retStringName + " =(String)" + retValueName + ";");

			Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(node);
			Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
			// Each mode's children go straight to _travelNormalNode, so a switch or pattern
			// directly inside a mode is read as a plain node.
			for (Map.Entry<String, IMetaNode> entry : entrySet) {
				String fieldValue = entry.getKey();
				IMetaNode switchNode = entry.getValue();

				writer.write("\n if(" + retStringName + ".equals(\"" + fieldValue + "\")){");
				List<IMetaNode> children = switchNode.getChildren();
				for (IMetaNode child : children) {
					_travelNormalNode(child, sdoName, xpath);
				}
				writer.write("\n }");
			}

		} else {
			Properties attributes = node.getAttributes();
			// A non-empty "pattern" attribute sends the node to patternOperate; its value names
			// the mode, "split" or "combination".
			String pattern = attributes.getProperty("pattern", "");
			if (pattern.length() > 0) {
				if (log.isDebugEnabled()) {
					log.debug("begin to parttern operation...");
				}
				patternOperate(node, pattern);
			} else {
				_travelNormalNode(node, sdoName, xpath);
			}
		}
	}

	protected boolean filtNodeName(String nodeName) {
		// "property" nodes skip the emitted tag-reading step and use whatever tag is pending.
		if (nodeName.equalsIgnoreCase("property")) {
			return false;
		} else {
			return true;
		}
	}

	protected String mepToSDOXpath(String metaDataName) {
		String xpath = "";

		IMetaNode requestNode = null;
		String rootName = null;
		// The mapping is the reverse of the parent's: 1 means "request" and 2 "response".
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		default:
			break;
		}
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
		xpath = mepToSDOXpath(metaDataName, requestNode);

		// A blank path becomes null; written into generated code, it appears as the text "null".
		if(xpath == null || xpath.trim().length() == 0){
			log.info("metadata with id  "+metaDataName + " has no reference in sdo define.");
			return null;
		}else{
			// SDO paths are the metadata ids below the request or response root, kept whole.
			return xpath;
		}
		
	}

	protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException {
		// Both class names come from node attributes; if the code generator cannot be instantiated
		// by reflection, the error is only logged, and the algorithm class alone must be present.
		String codeGeneratorClazz = node.getAttributes().getProperty("pattern_code_generator_impl", "");
		String operationClazz = node.getAttributes().getProperty("pattern_algorithmic_impl", "");
		IPatternCodeGenerator codeGenerator = null;
		try {
			codeGenerator = codeGeneratorClazz.length() > 0 ? (IPatternCodeGenerator) Class.forName(
					codeGeneratorClazz).newInstance() : null;
		} catch (Exception e) {
			String message = "instance pattern algorithmic implemention class failed";
			log.error(message);
		}
		if (codeGenerator == null && operationClazz.length() == 0) {
			throw new PatternOperationException("there is no code generator or algorithmic implemention...");
		}

		// One count value suffixes every variable of this pattern, so several patterns in one
		// method don't clash.
		count++;
		writer.write("\n String parent" + count + " = null;");
		writer.write("\n String " + getParentOperationFacotrValueName() + count + "=null; ");
		writer.write("\n List " + getChildrenOperationFactorSetName() + count + "= new ArrayList();");

		if (model.equalsIgnoreCase("split")) {
			// Skips the opening tag, reads the parent text and skips the closing tag.
			writer.write("\n skipToChar(in,'>');");
			writer.write("\n " + getParentOperationFacotrValueName() + count + " = readContentText(in);");
			writer.write("\n skipToChar(in,'>');");
			
			IMetaData metaData = node.getMetaData();
			String metaDataID = metaData.getMetaDataID();
			writer.write("\n parent" + count + " = \"" + metaDataID + "\";");
			
			// The id-to-path table is built at generation time and emitted as put calls, so the
			// parser needs no lookups at runtime; a child without an SDO path is stored with the
			// text "null".
			writer.write("\n Hashtable<String,String> xpaths" + count + " = new Hashtable<String,String>();");
			
			List<IMetaNode> virtual_children = _getSplitChildren(node);
				for (IMetaNode iMetaNode : virtual_children) {
					String metaDataid = iMetaNode.getMetaData().getMetaDataID();
					String xpath = mepToSDOXpath(metaDataid);
					writer.write("\n xpaths" + count + ".put(\"" + metaDataid + "\",\"" + xpath + "\");");
				}
				
				
			// generateOperation passes parenttotalbytes as the parent factor's value.
			writer.write("\n Object parenttotalbytes" + count + " = " + getParentOperationFacotrValueName() + count + ";");
			generateOperation(node, operationClazz, codeGenerator, virtual_children, "byteMsg");

			// Each result entry is set on the top-level sdo at the path its id maps to.
			writer.write("\n Set<Entry<String,Object>> entrySet" + count + " = "
					+ getPatternOperationReturnHashtableName() + count + ".entrySet();");
			writer.write("\n for(Entry<String,Object> entry" + count + ":entrySet" + count + "){");
			writer.write("\n String key" + count + " = entry" + count + ".getKey();");
			writer.write("\n Object value" + count + " = entry" + count + ".getValue();");
			writer.write("\n String xpath" + count + " = xpaths" + count + ".get(key" + count + ");");

			writer.write("\n sdo.set(xpath" + count + ",value" + count + ");");
			writer.write("\n}");
		} else if (model.equalsIgnoreCase("combination")) {

			// One text per child is read, in child order, into the children list; the parent
			// factor variable stays null in this mode.
			int childrenSize = node.getChildren().size();
			for (int i = 0; i < childrenSize; i++) {
				writer.write("\n skipToChar(in,'>');");
				writer.write("\n " + getChildrenOperationFactorSetName() + count + ".add(readContentText(in));");
				writer.write("\n skipToChar(in,'>');");
			}

			IMetaData metaData = node.getMetaData();
			String metaDataID = metaData.getMetaDataID();
			writer.write("\n parent" + count + " = \"" + metaDataID + "\";");

			// write: xpath
			writer.write("\n String xpath" + count + " = \"" + mepToSDOXpath(metaDataID) + "\";");

			// 获取path list
			List<IMetaNode> children = node.getChildren();
			// 生成算法
			writer.write("\n Object parenttotalbytes" + count + " = " + getParentOperationFacotrValueName() + count + ";");
			// The operation combines the children's values; the result kept under the parent's id
			// goes to the parent's SDO path.
			generateOperation(node, operationClazz, codeGenerator, children, "byteMsg");

			writer.write("\n sdo.set(xpath" + count + "," + getPatternOperationReturnHashtableName() + count
					+ ".get(\"" + metaDataID + "\"));");
		} else {
			// Any other pattern value stops generation.
			String message = "unspport pattern !";
			log.error(message);
			throw new PatternOperationException(message);
		}
	}

	@Override
	protected void _travelNormalNode(IMetaNode node, String sdoName, String xpath) throws IOException,
			PatternOperationException {

		String metaNodeName = node.getMetaNodeName();
		if (filtNodeName(metaNodeName)) {
			writer.write("\n if( currentElementTag == null )");
			writer.write("\n currentElementTag = readElementTag(in);");
			writer.write("\n while(currentElementTag != null &&  currentElementTag.startsWith(\"/\")){");
			writer.write("\n currentElementTag = readElementTag(in);");
			writer.write("\n}");
		}

		IMetaData metaData = node.getMetaData();
		List<IMetaNode> children = node.getChildren();

		Properties attributes = node.getAttributes();

		
		if(!isRequired(node)){
			writer.write("\n if(!currentElementTag.equalsIgnoreCase(\""+metaNodeName+"\")){");			
			writer.write("\n }else{");
		}
		writer.write("\n currentElementTag = null;");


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

				// Unlike the parent, a missing size gives one element.
				String size = attributes.getProperty("size", "1");
				if (xpath.trim().length() != 0) {
					String temp = xpath;
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
					if (xpath != null)
						xpath = xpath.replace(temp, "");
				} else {
					xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
				}

				
				int repeat = Integer.parseInt(size);
				for (int i = 0; i < repeat; i++) {
					writer.write("\n IServiceDataObject " + sdoName + i + "=new SDO();");

					for (IMetaNode iMetaNode : children) {
						_traversal(iMetaNode, sdoName + i, xpath);
					}
					writer.write("\n " + parentSDOName + ".add(\"" + xpath 
							+ "[" + i + "]" + "\"," + sdoName + i + ");");
				}
				writer.write("\n skipToChar(in,'>');");

			} else {
				count++;

				// skip the surrounding tags up to the CDATA section
				writer.write("\n readElementTag(in);");
				writer.write("\n skipToChar(in,'>');");					
				writer.write("\n readElementTag(in);");
				// The stream is left at the '!' that opens the CDATA section before the text is
				// read and filtered.
				writer.write("\n skipToChar(in, '!');");
				
				
				writer.write("\n String context" + count + " = readContentText(in);");
				writer.write("\n context"+count+" = CDATAHelper.filter(context"+count+");");
				if (xpath != null && xpath.trim().length() == 0) {
					xpath = mepToSDOXpath(metaData.getMetaDataID());
				} else {
					String temp = xpath;
					xpath = mepToSDOXpath(metaData.getMetaDataID());
					// The parent path is cut only when it occurs in the full path; otherwise the
					// full path, or null, is kept.
					int endIndex = (xpath == null || temp == null) ? -1 : xpath.indexOf(temp);
					if (endIndex >= 0)
						xpath = xpath.substring(endIndex + temp.length());
				}

				// The test runs in generated code on a literal: an id with no SDO path was written
				// as "null", so the parser sets the value under the node's name instead.
				writer.write("\n if(!\"" + xpath + "\".equalsIgnoreCase(\"null\")){");
				writer.write("\n " + sdoName + ".set(\"" + xpath + "\"," + typedValue("context" + count, node) + ");");
				writer.write("}");
				writer.write("\n else{");
				writer.write("\n " + sdoName + ".set(\"" + metaNodeName + "\"," + typedValue("context" + count, node) + ");");
				writer.write("\n }");
				// 读取结束tag，以便过滤掉该无效tag
				writer.write("\n skipToChar(in,'>');");
			}
		}
		
		// Closes the else block opened for optional nodes.
		if(!isRequired(node))
			writer.write("}");
	}
	
	private boolean isRequired(IMetaNode node) {
		String attr_berequired = node.getAttributes().getProperty("required", "true");
		return attr_berequired.equalsIgnoreCase("true");
	}
}
