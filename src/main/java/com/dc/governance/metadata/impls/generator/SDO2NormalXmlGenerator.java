/*
 * Generates the Java source of a packer that writes an SDO (service data object) as XML, walking
 * the MEP node tree and emitting code text into the shared buffered writer. _travalNormalNode
 * dispatches each node. Nodes with metadata become one element whose value is read from the sdo by
 * xpath or computed by an expression. Array nodes go to dealArray, whose loop body is cut out into
 * a separate method. Self-join children go to dealJoinSelfChild, which builds its own method
 * through the designer. The counters count, flagIndex, arrayVariableIndex and offspringxpathsIndex
 * keep generated variable names unique across the whole walk, and init must run before any
 * self-join node is reached.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.HugeMethodTool;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.impls.util.selfjoin.PackerDesignerTimeHelper;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 *         将IServiceDataObject的root根据MetaData转换成XML
 * 
 * 
 */
public class SDO2NormalXmlGenerator extends SDO2CDGenerator implements IPackerGenerator {
	

	/**
	 * Created in init with this generator and used only for self-join children, so it stays null
	 * until init has run.
	 */
	private PackerDesignerTimeHelper designer;
	
	/**
	 * 生成该类必要的import信息
	 */
	protected void generateCommonImportDeclare() throws IOException {
		// The parent's imports are written first, then the extra import line is appended to the
		// generated class header.
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.impls.util.selfjoin.PackerRuntimeHelper;");
	}
	
	
	public void init(IMetaNode sdoStruct, IMetaNode cdStruct, String javaFileName) throws IOException {
		super.init(sdoStruct, cdStruct, javaFileName);
		// The designer is built only after the parent has been initialised, so it receives a
		// generator whose structures are already set.
		designer = new PackerDesignerTimeHelper(this);
	}

	/**
	 *  标准打包类中递归函数
	 * 
	 * @param node 标准MEP中的node
	 * @param xpath 对应的SDO中的xpath
	 */
	protected void _travalNormalNode(IMetaNode node, String xpath) throws IOException, PatternOperationException {
		
		// Created lazily on the first node visit and bound to the current writer, so later nodes
		// reuse the same template.
		if(codeT == null){
			codeT = new CodeTemplate(writer,true);
		}
		
		String nodeName = node.getMetaNodeName();
		Properties attributes = node.getAttributes();
		
		// A missing required attribute counts as required.
		String beRequired = attributes.getProperty("required", "true");
		
		// For an optional node, the generated code enters the block only when filter returns false
		// for the node's descendant SDO paths. With no descendant paths it opens an always-true
		// block instead, so every later path can close the brace the same way.
		if (notRequired(node, beRequired)) {
			LinkedList<String> offspringXpaths = new LinkedList<String>();
			_checkMiddleNode(node,offspringXpaths,xpath);
			if(offspringXpaths.size() > 0){
				// The suffix grows on every use, so names such as offspringxpaths0 and
				// offspringxpaths1 never collide within one generated class.
				String arrayName = "offspringxpaths" + (offspringxpathsIndex++);
				codeT.newStringArray(arrayName,offspringXpaths);
				((MySelfWriter)writer).writeBuffer("\n if(!filter(" + arrayName + "," + "sdo" +")){");
			} else {
				((MySelfWriter)writer).writeBuffer("\n if(true){");
			}
		} 
		String type = attributes.getProperty("type");
		String expression = attributes.getProperty("expression");
		String issdoHeader = (String) attributes.get("isSdoHeader");
		// The header flag is read case-insensitively, and a missing value means the node is not a
		// header.
		boolean isSDOHeader = (issdoHeader != null && issdoHeader.equalsIgnoreCase("true"));

		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		// A node with no metadata leaves metaDataName null and is treated as a structural node in
		// the else branch below.
		if(metaData != null){
			metaDataName = metaData.getMetaDataID();
		}
		
		List<IMetaNode> children = node.getChildren();

		/*如果去到mep数据源*/
		if(metaDataName != null && metaDataName.length() > 0){
			
			//判断属性上数组标志，避免个别文件节点描述在mep上时型丢失 begin---------------
			if(type == null || type.trim().length() == 0){
				// A blank type on the node falls back to the type declared on its metadata, so
				// array nodes are still recognised when only the metadata marks them.
				type = metaData.getAttribute("type");
			}
			
			if((type != null && type.equalsIgnoreCase("array")) || 
					type !=null && type.equalsIgnoreCase("selfjoinarray")){
				dealArray(node, xpath, attributes, metaDataName, children);
				// dealArray returns here without closing the optional block, so the brace is
				// written before the early return.
				if(notRequired(node, beRequired)){
					((MySelfWriter)writer).writeBuffer("\n }");
				}
				return ;
			}
			//end -----------------------------------------

			if (!isSDOHeader) // 如果有此节点，则直接取到xpath路径
			{
				if (xpath != null && xpath.trim().length() > 0) {

					// Keeps the caller's path with its loop indices and appends only the last
					// segment of the resolved path. For example, the path a/list[i1] with the
					// resolved path a/list/name gives a/list[i1]/name.
					String pathWithIndex = xpath;
					xpath = getSuitPath(metaDataName, xpath, node, xmlRoot,sdoRoot);
					String tempXpath = (xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/")));
					xpath = pathWithIndex+ tempXpath;
				} else {
					// At top level, with no parent path, the SDO path comes from the metadata id
					// alone.
					xpath = mepToSDOXpath(metaDataName);
				}
			} else {
				// A header node takes its path from its position in the XML structure rather than
				// from the metadata.
				String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
				xpath = sdoheaderPath;
			}
			if (xpath != null) {
				xpath = compositeRuntimeXpath(xpath);
			} else {
				// An optional node with no resolvable path is dropped entirely, after closing its
				// block; a required one is read with an empty path.
				if (notRequired(node, beRequired)) {
					((MySelfWriter)writer).writeBuffer("\n }");
					return;
				}
				xpath = "";
			}
			// The counter advances once per emitted leaf, giving each one its own value,
			// nodeAttributes_ and metaAttributes_ variables in the generated method.
			count++;
 
			// Attribute quotes are written as escaped quotes because the tag ends up inside a Java
			// string literal in the generated code.
			String beginTag ="<" + nodeName + getAttributesCDFormat(node, metaDataName) + ">";
			String endTag = "</" + nodeName + ">";
			getContentValue(xpath, expression, type);

			// This check reads the raw attribute, separately from notRequired. Only when required
			// is "false" is the element written, and then only for a value that is non-null and
			// non-blank after trimming.
			if (beRequired.equalsIgnoreCase("false")) {
				((MySelfWriter)writer).writeBuffer("\n if(value" + count
						+ " != null && String.valueOf(value" + count
						+ ").trim().length() > 0){");
			}
			
			String isCDataNode = node.getAttributes().getProperty("isCDATA");
			// The CDATA opener is attached to the start tag and the closer to the end tag, so the
			// formatted value sits between them unescaped.
			if(isCDataNode != null && isCDataNode.equalsIgnoreCase("true")){
				beginTag += "<![CDATA[";
				endTag  = "]]>" + endTag;
			}
			
			((MySelfWriter)writer).writeBuffer("\n out.write(\""+ beginTag+ "\".getBytes(encoding));");
			
			// Node attributes and metadata attributes are copied into generated Properties
			// variables and passed to format at runtime. Here getMetaData() is non-null, because
			// metaDataName was obtained from it.
			Properties pro = filterAttrs(attributes);
			codeT.copyProperties("nodeAttributes_" + count, pro);
			
			codeT.copyProperties("metaAttributes_" + count, filterAttrs(node.getMetaData().getAttributes()));
			
			// Values are trimmed unless the node sets trim to something other than "true".
			String trim = attributes.getProperty("trim","true");
			if(trim.equalsIgnoreCase("true")){
				((MySelfWriter)writer).writeBuffer("\n out.write(format(value" + count + ","
						+ "nodeAttributes_" + count + "," + "metaAttributes_" + count + ").trim().getBytes(encoding));");
			}else{
				((MySelfWriter)writer).writeBuffer("\n out.write(format(value" + count + ","
						+ "nodeAttributes_" + count + "," + "metaAttributes_" + count + ").getBytes(encoding));");
			}
			
			((MySelfWriter)writer).writeBuffer("\n out.write(\""+ endTag + "\".getBytes(encoding));");

			// Braces close in reverse order: the value check first, then the optional-node block.
			if (beRequired.equalsIgnoreCase("false")) {
				((MySelfWriter)writer).writeBuffer("\n}");
			}
			
			if (notRequired(node, beRequired)) {
				((MySelfWriter)writer).writeBuffer("\n }");
			}
		} else {
			
			// A node without metadata can still be an array or a self-join child, and each of
			// these closes its optional block before returning.
			if ((type != null && type.equalsIgnoreCase("array")) || 
					type !=null && type.equalsIgnoreCase("selfjoinarray")) {
				dealArray(node, xpath, attributes, metaDataName, children);
				if(notRequired(node, beRequired)){
					((MySelfWriter)writer).writeBuffer("\n }");
				}
				return;
			} else if(type != null && type.equalsIgnoreCase("selfjoinchild")){
				dealJoinSelfChild(node,xpath);
				if(notRequired(node, beRequired)){
					((MySelfWriter)writer).writeBuffer("\n }");
				}
				return ;
			}
			
			String isCDataNode = node.getAttributes().getProperty("isCDATA");
			
			// Only when filtNodeName accepts the name is a wrapper tag written, with its close tag
			// written after the children.
			if(filtNodeName(nodeName)){
				String middleNode = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
				if(isCDataNode != null && isCDataNode.equalsIgnoreCase("true")){
					middleNode += "<![CDATA[";
				}
				
				((MySelfWriter)writer).writeBuffer("\n out.write(\"" + middleNode + "\".getBytes(encoding));");
			}

			if (isSDOHeader) {
				// The structural header path has the filterIndex form of the incoming path
				// replaced by the incoming path, so any loop indices are carried into it.
				String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
				xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);

				if (xpath != null) {
					xpath = compositeRuntimeXpath(xpath);
				}
				count++;
				getContentValue(xpath, expression, type);
				// This variable name has no underscore, unlike the leaf variables, and format2
				// receives null metadata attributes.
				codeT.copyProperties("nodeAttributes" + count,filterAttrs(attributes));
				
				((MySelfWriter)writer).writeBuffer("\n out.write(format2(value" + count + ", nodeAttributes"
						+ count + ",null" + ").getBytes(encoding));");
			}

			// Children inherit this node's path, which carries any array indices down to the
			// leaves.
			for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode, xpath);
			}
			
			if(filtNodeName(nodeName)){
				String middleNodeEnd = "</" + nodeName + ">";
				if(isCDataNode != null && isCDataNode.equalsIgnoreCase("true")){
					middleNodeEnd = "]]>" + middleNodeEnd ;
				}
				((MySelfWriter)writer).writeBuffer("\n out.write(\"" + middleNodeEnd + "\".getBytes(encoding));");
			}
			
			// Both branches call refact under the same conditions, but only when the node is
			// outside any array and its parent is required. The optional branch first closes its
			// block.
			if (notRequired(node, beRequired)) {
				((MySelfWriter)writer).writeBuffer("\n }");
				
				if (!MetaStructHelper.descendantOfArray(node, xmlRoot)) {
					if (parentIsRequired(node)) {
						refact();
					}
				}
				
			} else {

				if (!MetaStructHelper.descendantOfArray(node, xmlRoot)) {
					if (parentIsRequired(node)) {
						refact();
					}
				}				
			}
		}
	}

	/**
	 * 处理自关联子节点代码，会在相应位置产生自关联子节点打包函数，备list容器后续处理打包
	 */
	protected void dealJoinSelfChild(IMetaNode selfJoinchild, String xpath) throws IOException {
		// The first child of the SDO root is taken out with remove(0) and used as the self-join
		// source root.
		IMetaNode sdoroot = super.getSDORoot().getChildren().remove(0);
		String currentXpath = getSelfJoinNodeXpath(selfJoinchild, sdoroot,xpath);
		
		// The array levels in the path become int parameters of the generated method and arguments
		// of its call. For example, if getArrayLevels yields i1 and i2, the method declares ",int
		// i1,int i2" and the call passes ",i1,i2".
		String[] _arrayVariableIndex = HugeMethodTool.getArrayLevels(currentXpath);
		
		StringBuffer indexDeclare = new StringBuffer();
		for (String str : _arrayVariableIndex) {
			indexDeclare.append(",").append("int ").append(str);
		}
		
		// This local writer shadows the field, so the self-join method text is collected apart
		// from the main body, kept in refactMethods, and only the call is written to this.writer.
		StringWriter writer = new StringWriter();
		designer.generatePackSelfJoinMethod(currentXpath,writer,selfJoinchild,xmlRoot,sdoroot,"out",indexDeclare);
		writer.flush();
		writer.close();
		refactMethods.add(writer.getBuffer());
		String method = designer.getSelfJoinChildMethod();
		
		StringBuffer indexs = new StringBuffer();
		for (String str : _arrayVariableIndex) {
			indexs.append(",").append(str);
		}
		((MySelfWriter)this.writer).writeBuffer("\n " + method + "(out,"+"sdo" +indexs+");");
	}

	/**
	 * 得到此节点对应于sdo中的正确路径，主要解决是否包含有array的问题
	 */
	private String getSelfJoinNodeXpath(IMetaNode selfJoinchild, IMetaNode sdoroot, String xpath) {
		// As in _travalNormalNode, the indexed caller path is kept and only the last segment of
		// the designer's path is appended. A blank caller path is returned as given.
		if(xpath != null && xpath.trim().length() > 0){
			String pathWithIndex = xpath;
			xpath = designer.getDesJoinSelfNodePath(xmlRoot, sdoroot,selfJoinchild);
			String tempXpath = (xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/")));
			xpath = pathWithIndex+ tempXpath;
		}
		
		if (xpath != null) {
			xpath = compositeRuntimeXpath(xpath);
		}
		
		return xpath;
	}

	/**
	 * 处理数组节点代码，Mep中节点如果是数组，均做此处理
	 */
	protected void dealArray(IMetaNode node, String xpath, 
			Properties attributes, String metaDataName,
			List<IMetaNode> children) throws IOException, PatternOperationException {
		
		// The unique markers @@n and $$n bracket this array's code in the buffer so that
		// _refactArray can find it and move it into its own method.
		int i = flagIndex++;
		String beginFlag = "@@" + i;
		String endFlag = "$$" +i;
		((MySelfWriter)writer).writeBuffer(beginFlag);
		
		String nodeName = node.getMetaNodeName();
		String isstructArray = node.getAttributes().getProperty("is_struct");
		String filtTag = node.getAttributes().getProperty("filtTag","false");

		// An array counts as simple only when is_struct is "false". A simple array repeats the tag
		// around each item, while a struct array writes one tag around the whole loop unless
		// filtTag is "true".
		boolean simpleArray = isstructArray != null && isstructArray.trim().equalsIgnoreCase("false");
		
		String beginTag = null;
		if(metaDataName != null){
			beginTag = "<" + nodeName + getAttributesCDFormat(node, metaDataName) + ">";
		}else{
			beginTag = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
		}

		String endTag = "</" + nodeName + ">";
		
		if(xpath != null && xpath.trim().length() > 0){
			String pathWithIndex = xpath;
			if(metaDataName == null){
				xpath = MetaStructHelper.getXpath(node, xmlRoot);
			} else
				xpath = mepToSDOXpath(metaDataName);

			// The caller's index-free prefix inside the resolved path is swapped for the indexed
			// one. For example, a caller path a/b[i1] and a resolved path a/b/c give a/b[i1]/c,
			// when removeIndex turns a/b[i1] into a/b.
			String old = removeIndex(pathWithIndex);
			
			xpath = xpath.replace(old, pathWithIndex);
		} else {
			if(metaDataName == null){
				xpath = MetaStructHelper.getXpath(node, xmlRoot);
			} else {
				xpath = mepToSDOXpath(metaDataName);
			}
		}
		xpath = compositeRuntimeXpath(xpath);
		
		
		// The counter increases before use, so nested arrays get distinct size and loop variables,
		// and children address items as path[iN].
		arrayVariableIndex++;
		int _arrayVariableIndex = arrayVariableIndex;
		((MySelfWriter)writer).writeBuffer("\n int size" + _arrayVariableIndex + " = 0;");
		((MySelfWriter)writer).writeBuffer("\n if(" + "sdo" + ".getList(\"" + xpath + "\") != null)");
		((MySelfWriter)writer).writeBuffer("\n  size" + _arrayVariableIndex + " = "+ "sdo" + ".getList(\"" + xpath + "\").size();;");
		
		if(!simpleArray && !filtTag.equalsIgnoreCase("true")){
			((MySelfWriter)writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
		}
		
		((MySelfWriter)writer).writeBuffer("\n for (int i" + _arrayVariableIndex + " = 0; i"
				+ _arrayVariableIndex + " < size" + _arrayVariableIndex + "; i"
				+ _arrayVariableIndex + "++) {");
		
		if(simpleArray){
			((MySelfWriter)writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
		}
		
		for (IMetaNode iMetaNode : children) {
			_traversal(iMetaNode, xpath + "[i" + _arrayVariableIndex + "]");
		}
		
		if(simpleArray){
			((MySelfWriter)writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
		}
		
		((MySelfWriter)writer).writeBuffer("\n}");
		if(!simpleArray && !filtTag.equalsIgnoreCase("true")){
			((MySelfWriter)writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
		}
		((MySelfWriter)writer).writeBuffer(endFlag);
		//将数组代码体从主体中抽取出来重构成一个单独的方法
		
		String arrayXpath = MetaStructHelper.getXpath(node, xmlRoot);
		
		// The structural path names the extracted method, the buffer is rewritten between the
		// markers, and the new method is added to refactMethods.
		HugeMethodTool._refactArray(
				arrayXpath, 
				((MySelfWriter)writer).getBuffer(),
				beginFlag,
				endFlag,
				this.refactMethods,xpath);
		
	}
	
	protected void getContentValue(String xpath, String expression, String type) throws IOException{
		// A non-blank expression takes precedence over the path. Any "[*" in it is pointed at the
		// current loop index, and the value is computed by operate with the node type.
		if (expression != null && expression.trim().length() > 0) {
			expression = arrayExpressionFillIndex(expression, xpath);
			((MySelfWriter)writer).writeBuffer("\n Object value" + count + " = operate(" + "sdo"+ ",\"" + type
					+ "\",\"" + expression + "\");");
		} else if (xpath != null) {
			((MySelfWriter)writer).writeBuffer("\n Object value" + count +"= " + "sdo" + ".get(\"" + xpath + "\");");
		}
	}
	
	protected  String getAttributesCDFormat(IMetaNode node, String metadataid) {
		// A prefix attribute, when present, replaces the whole attribute list. Otherwise every
		// attribute not listed by isStructAttr is written, in the Properties iteration order.
		String prefix = getPrefix(node);
		if(prefix != null){
			return prefix;
		}
		StringBuffer buffer = new StringBuffer();
		Properties attrs = node.getAttributes();

		Set<Map.Entry<Object, Object>> entrySet = attrs.entrySet();
		for (Map.Entry<Object, Object> entry: entrySet) {
			String attrName = (String) entry.getKey();
			if(!isStructAttr(attrName)){
				String attrValue = (String) entry.getValue();
				buffer.append(" ").append(attrName).append("=").append("\\\"")
				.append(attrValue).append("\\\"");
			}
		}
		return buffer.toString();
	}
	
	protected  String getMiddleNodeAttrs(IMetaNode middle) {
		// Works like getAttributesCDFormat but filters with isInValid. That list also drops from,
		// to, package_type and similar keys, while keeping trim, format and encoding.
		String prefix = getPrefix(middle);
		if(prefix != null){
			return prefix;
		}
		StringBuffer buffer = new StringBuffer();
		Properties attrs = middle.getAttributes();

		Set<Map.Entry<Object, Object>> entrySet = attrs.entrySet();

		for (Map.Entry<Object, Object> entry : entrySet) {
			String attrName = (String) entry.getKey();
			if(!isInValid(attrName)){
				String attrValue = (String) entry.getValue();
				buffer.append(" ").append(attrName).append("=").append("\\\"")
				.append(attrValue).append("\\\"");
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Replaces each "*" with the innermost index in the path, so the path must contain a bracketed
	 * index. For example, a[*]/x,b[*]/y with the path list[i2]/name gives a[i2]/x,b[i2]/y.
	 */
	private static String arrayExpressionFillIndex(String expression, String xpathInInter){
		
		if(expression != null && expression.length() > 0 && expression.indexOf("[*") != -1){
			
			int right = xpathInInter.lastIndexOf("]");
			int left = xpathInInter.lastIndexOf("[");
			
			String index = xpathInInter.substring(left + 1, right);
			
			if(expression.indexOf(",") != -1){
				StringBuilder builder = new StringBuilder();
				String[] exps = expression.split(",");
				
				for (String exp : exps) {
					builder.append(exp.replace("*", index)).append(",");
				}
				expression = builder.substring(0,builder.length() -1);
				return expression;
				
			}else{

				expression = expression.replace("*", index);
			}
		}
		
		return expression;
	}
	
	/**
	 * Names are matched case-insensitively, and any name on this list is left out of wrapper tags.
	 */
	private  boolean isInValid(String attrName) {
		boolean isInvalid = false;
		
		isInvalid = attrName.equalsIgnoreCase("package_type")
		|| attrName.equalsIgnoreCase("from")
		|| attrName.equalsIgnoreCase("to")
		|| attrName.equalsIgnoreCase("fromtype")
		|| attrName.equalsIgnoreCase("totype")
		|| attrName.equalsIgnoreCase("name")
		|| attrName.equalsIgnoreCase("is_record")
		|| attrName.equalsIgnoreCase("is_struct")
		|| attrName.equalsIgnoreCase("store-mode")
		|| attrName.equalsIgnoreCase("isSdoHeader")
		|| attrName.equalsIgnoreCase("expression")
		|| attrName.equalsIgnoreCase("versiondeclare")
		|| attrName.equalsIgnoreCase("required")
		|| attrName.equalsIgnoreCase("befill")
		|| attrName.equalsIgnoreCase("isCDATA")
		|| attrName.equalsIgnoreCase("type")
		|| attrName.equalsIgnoreCase("length")
		|| attrName.equalsIgnoreCase("endTagWithName")
		|| attrName.equalsIgnoreCase("metadataid");
		
		return isInvalid;
	}

	
	
	/**
	 * Returns the raw prefix attribute, or null when it is absent.
	 */
	private String getPrefix(IMetaNode middle) {
		String prefix = (String) middle.getAttributes().get("prefix");
		if(prefix != null){
			return prefix;
		}
		
		return null;
	}
	
	
	
	/**
	 * Names are matched case-insensitively, and any name on this list is left out of leaf and
	 * array tags.
	 */
	private boolean isStructAttr(String attrName) {
		if(attrName.equalsIgnoreCase("metadataid")
				|| attrName.equalsIgnoreCase("type")
				|| attrName.equalsIgnoreCase("length")
				|| attrName.equalsIgnoreCase("encoding")
				|| attrName.equalsIgnoreCase("name")
				|| attrName.equalsIgnoreCase("is_record")
				|| attrName.equalsIgnoreCase("is_struct")
				|| attrName.equalsIgnoreCase("store-mode")
				|| attrName.equalsIgnoreCase("isSdoHeader")
				|| attrName.equalsIgnoreCase("expression")
				|| attrName.equalsIgnoreCase("required")
				|| attrName.equalsIgnoreCase("isCDATA")
				|| attrName.equalsIgnoreCase("befill")
				|| attrName.equalsIgnoreCase("trim")
				|| attrName.equalsIgnoreCase("format")){

			return true;
		}
		
		return false;
	}
	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2NormalXmlGenerator.class);

}
