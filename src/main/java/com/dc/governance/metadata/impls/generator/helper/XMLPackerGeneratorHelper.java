/*
 * Generates pack-method statements that write a data object's values as XML text into the stream
 * named by outName. Output is buffered through MySelfWriter.writeBuffer, so the writer must be a
 * MySelfWriter. Nodes with metadata become leaf elements: a begin tag, the formatted value, then
 * an end tag, while array-typed leaves go to dealArray instead. Other nodes may become wrapper
 * elements and pass their children on to the inherited _traversal. flushRefactMethod later writes
 * the inherited refactored methods.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.governance.metadata.impls.generator.SDO2NormalXmlGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

public class XMLPackerGeneratorHelper extends SDO2NormalXmlGenerator {
	private IMetaNode xmlRoot;
	private CodeTemplate codeT = null;
	private String outName =  "out";
	/**
	 * Read once from the root's attributes; only a case-insensitive "true" makes end tags repeat
	 * the node name, otherwise they are "</>".
	 */
	private boolean _endTagwithName = false;
	public XMLPackerGeneratorHelper(IMetaNode xmlRoot,IMetaNode sdostruct, CodeTemplate codeT,String outName,Writer writer) throws IOException{
		this.xmlRoot = xmlRoot;
		this.codeT = codeT;
		this.outName = outName;
		sdoRoot = sdostruct;
		// Both this class's xmlRoot and the inherited one are set to the same node, so code in
		// either class sees the same root.
		super.xmlRoot = xmlRoot;
		this.writer = writer;
		String endTagWithName = xmlRoot.getAttributes().getProperty("endTagWithName");
		_endTagwithName = (endTagWithName != null && endTagWithName.equalsIgnoreCase("true"));
	}

	
	public void setRootName(String rootName) {
		filtNodeNames.add(rootName);
	}
	@Override
	public void _travalNormalNode(IMetaNode node,String xpath) throws IOException, PatternOperationException {
		String nodeName = node.getMetaNodeName();
		Properties attributes = node.getAttributes();
		String type = attributes.getProperty("type");
		String expression = attributes.getProperty("expression");
		String issdoHeader = (String) attributes.get("isSdoHeader");
		// A missing required attribute defaults to "true".
		String beRequired = attributes.getProperty("required","true");
		boolean isSDOHeader = (issdoHeader != null && issdoHeader.equalsIgnoreCase("true"));
		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null)
			metaDataName = metaData.getMetaDataID();
		// 先序遍历当前节点的子节点（当子节点为空链表时不会递归）
		List<IMetaNode> children = node.getChildren();
		if (metaDataName != null && metaDataName.length() > 0) {

			if (type == null || type.trim().length() == 0) {
				type = metaData.getAttribute("type");
			}
			// Array leaves are written entirely by dealArray, so this method returns without
			// writing any tag.
			if(type != null && type.equalsIgnoreCase("array")){
				this.dealArray(node, xpath, attributes, metaDataName, children);
				return;
			}
			/**
			 * 根据节点的isSDOHeader是否为true来决定当前节点的xpath是使用map文件还是metadata文件获得。
			 * 当为true时，说明这个节点是不使用map文件获得其xpath的，直接从结构中反向获得。
			 */
			if (!isSDOHeader) {
				// Keeps the indexed parent path so the mapped path can take on its indexes; when
				// the mapping gives null, no replacement is made.
				String pathWithIndex = xpath;
				xpath = mepToSDOXpath(metaDataName);
				// 用带下标的父路径替换映射路径中不带下标的部分
				String old = removeIndex(pathWithIndex);
				if (xpath != null)
					xpath = xpath.replace(old, pathWithIndex);
			} else {
				String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
				xpath = sdoheaderPath;
			}
			if(xpath != null){
				xpath = compositeRuntimeXpath(xpath);
			}else {
				// An unmapped node writes nothing when notRequired returns true; otherwise it is
				// written with an empty xpath.
				if(notRequired(node, beRequired))
					return;
				xpath = "";
			}
			count++;
			String beginTag = "<"+ nodeName + getAttributesCDFormat(node, metaDataName) +">";
			// When enabled, the end tag carries the same attribute text as the begin tag.
			String endTag = "</"	+ nodeName + getAttributesCDFormat(node, metaDataName) + ">";
			if(!_endTagwithName)
				endTag = "</>";
			getContentValue(xpath, expression,type);
			((MySelfWriter)writer).writeBuffer("\n " 
					+ outName + ".write(\"" + beginTag + "\".getBytes(encoding));");
			Properties pro = filterAttrs(attributes);
			codeT.copyProperties("nodeAttributes_" + count, pro);
			codeT.copyProperties("metaAttributes_" + count, filterAttrs(node
					.getMetaData().getAttributes()));
			((MySelfWriter)writer).writeBuffer("\n" + outName
					+ ".write(format(value" + count + "," + "nodeAttributes_"
					+ count + "," + "metaAttributes_" + count
					+ ").trim().getBytes(encoding));");
			((MySelfWriter)writer).writeBuffer( "\n" + outName + ".write(\"" + endTag
					+ "\".getBytes(encoding));");
		} else {
			// The same filtNodeName test on the same name guards the closing tag below, so wrapper
			// tags are written in pairs.
			if (filtNodeName(nodeName)) {
				String middleNode =  "<"+ nodeName + getMiddleNodeAttrs(node) +">";
				((MySelfWriter)writer).writeBuffer("\n " 
						+ outName + ".write(\"" + middleNode + "\".getBytes(encoding));");
			}
			if (isSDOHeader) {
				String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
				xpath = sdoheaderPath.replace(
						MappingHelper.filterIndex(xpath), xpath);
				if(xpath != null)
					xpath = compositeRuntimeXpath(xpath);
					
				count++;
				getContentValue(xpath, expression,type);

				// Attributes are filtered the same way as for leaves, but the property name has no
				// underscore and format receives null for metadata attributes.
				codeT.copyProperties("nodeAttributes" + count, filterAttrs(attributes));
				((MySelfWriter)writer).writeBuffer( "\n" + outName
						+ ".write(format(value" + count + ", nodeAttributes"+count+",null"+").trim().getBytes(encoding));");
				
			}
			for (IMetaNode child : children) {
				// Children go through the inherited _traversal rather than a direct call to this
				// method.
				_traversal(child,xpath);
			}
			if (filtNodeName(nodeName)) {
				String middleNodeEnd = "</"+ nodeName +">";
				((MySelfWriter)writer).writeBuffer("\n" + outName + ".write(\""
						+ middleNodeEnd + "\".getBytes(encoding));");
			}
		}

	}
	/**
	 * An IOException is printed and swallowed, so the caller is not told that writing failed.
	 */
	public void flushRefactMethod(){
		try {
			this.writeRefactMethod();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
