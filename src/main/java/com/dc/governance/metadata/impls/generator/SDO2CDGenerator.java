/*
 * Builds the Java source of a packer class that turns an IServiceDataObject named sdo into
 * CD-style XML bytes, then compiles it. generator writes the class shell and calls
 * generatorPackMethodBody, which walks the structure from xmlRoot; each node lands in
 * _travalNormalNode, which emits code for a field, a middle node or, through dealArray, a loop
 * over an sdo list. Emitted code is collected in the MySelfWriter buffer; refact and
 * HugeMethodTool move large parts of it into private methods held in refactMethods, which
 * writeRefactMethod appends after pack. The counters below give every emitted variable, method and
 * marker a distinct name.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.parser.MetaDataManagerImpl;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.HugeMethodTool;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 这个工具类的主要目的是拼装出对数据进行CD拼装的java代码。
 */
public class SDO2CDGenerator extends SDO2XMLPackerGenerator implements IPackerGenerator {
	/**
	 * Numbers the sizeN and iN variables of each emitted array loop, so nested loops never clash.
	 */
	protected int arrayVariableIndex;
	/**
	 * Created on first use in _travalNormalNode and bound to the writer.
	 */
	protected CodeTemplate codeT = null;
	/**
	 * Numbers the offspringxpathsN arrays emitted for optional nodes.
	 */
	protected int offspringxpathsIndex;
	protected int flagIndex;

	@Override
	public void init(IMetaNode sdoStruct, IMetaNode cdStruct, String javaFileName) throws IOException {
		super.init(sdoStruct, cdStruct, javaFileName);
	}

	@Override
	protected void generatorPackMethodBody() throws IOException, PatternOperationException {
		// The emitted pack body collects the message in out and returns its bytes.
		writer.write("\n byte[] xmlMsg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");

		// The backslashes yield escaped quotes inside the emitted string literal, e.g. encoding
		// UTF-8 gives "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" in the emitted source.
		String version = "<?xml version=\\\"1.0\\\" encoding=\\\"" + this.encoding + "\\\"?>";
		writer.write("\n out.write(\"" + version + "\".getBytes(encoding));");
		// Code written with writeBuffer during this walk is flushed before the two closing lines,
		// so the return comes after all field output.
		_generatorPackMethod(xmlRoot);
		((MySelfWriter) writer).flushBuffer();
		writer.write("\n xmlMsg = out.toByteArray();");
		writer.write("\n return xmlMsg;");
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			// The whole pack body sits in a try, so any exception at run time reaches the caller
			// as a PackerException.
			writer.write("\n public class " + (this.javaFileName) + " extends SpecialBaseServicePacker implements IPacker{");
			writer.write("\n private String encoding = \"" + this.encoding + "\";");
			writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
			writer.write("\n try{ ");
			generatorPackMethodBody();
			writer.write("\n }catch(Exception e){");
			writer.write("\n throw new PackerException(e);");
			writer.write("\n }");
			writer.write("\n}");
			// Refactored methods go after pack's closing brace and before the class's, so they
			// become sibling methods of pack.
			writeRefactMethod();
			writer.write("\n}");
			writer.flush();
		} catch (IOException e) {
			log.error("SDOPackerGenerator generate failed.", e);
			throw new GenerationException(e);
		} finally {
			try {
				// The writer is closed even when writing failed; a failing close is also reported
				// as a GenerationException.
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		try {
			// Compiling runs only after the source file is complete and closed.
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}

	@Override
	protected void _travalNormalNode(IMetaNode node, String xpath) throws IOException, PatternOperationException {
		// Lazy creation means codeT uses whatever writer is set when the first node is visited.
		if (codeT == null) codeT = new CodeTemplate(writer, true);

		Properties attributes = node.getAttributes();
		// A missing required attribute counts as required.
		String beRequired = attributes.getProperty("required", "true");
		// For an optional node, every sdo xpath below it is gathered into an emitted String array
		// and the node's output is wrapped in if(!filter(...)){; each branch below must write the
		// matching closing brace.
		if (notRequired(node, beRequired)) {
			LinkedList<String> offspringXpaths = new LinkedList<String>();
			_checkMiddleNode(node, offspringXpaths, xpath);
			String arrayName = "offspringxpaths" + (offspringxpathsIndex++);
			codeT.newStringArray(arrayName, offspringXpaths);
			// BEGIN
			((MySelfWriter) writer).writeBuffer("\n if(!filter(" + arrayName + "," + "sdo" + ")){");
		}
		String nodeName = node.getMetaNodeName();
		String type = attributes.getProperty("type");
		String expression = attributes.getProperty("expression");
		// A "[*]" expression inside an array gets the current loop index, taken from the last
		// bracket of xpath.
		if (expression != null && expression.contains("[*]")) {
			expression = arrayExpressionFillIndex(expression, xpath);
		}
		String issdoHeader = (String) attributes.get("isSdoHeader");
		// Only a value equal to "true", ignoring case, marks an sdo header node.
		boolean isSDOHeader = (issdoHeader == null ? false : (issdoHeader.equalsIgnoreCase("true") ? true : false));
		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null) {
			metaDataName = metaData.getMetaDataID();
		}
		List<IMetaNode> children = node.getChildren();
		// A node with metadata is a field or an array; one without is a middle node whose children
		// are walked.
		if (metaDataName != null && metaDataName.length() > 0) {
			// The node's own type wins; the metadata type is used only when it is blank.
			if (type == null || type.trim().length() == 0) type = metaData.getAttribute("type");

			if (type != null && type.equalsIgnoreCase("array")) {
				dealArray(node, xpath, attributes, metaDataName, children);
			} else {
				nodeName = "field";

				if (!isSDOHeader) {
					String pathWithIndex = null;
					// Inside an array the mapped path is joined to the indexed path: xpath
					// "a/list[i1]" and mapped "a/list/name" give "a/list[i1]/name".
					if (xpath != null && xpath.trim().length() > 0) {
						pathWithIndex = xpath;
						xpath = mepToSDOXpath(metaDataName);
						String tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/"));
						xpath = xpath == null ? null : pathWithIndex + tempXpath;
					} else {
						xpath = mepToSDOXpath(metaDataName);
					}
				} else {
					// Header fields read sdo at their own position in the structure.
					String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);
					xpath = sdoheaderPath;
				}

				// When the field has no sdo mapping, an optional field is skipped after closing its
				// if-block. A required field goes on with an empty xpath.
				if (xpath == null) {
					// An optional field without an sdo mapping closes its if-block and writes
					// nothing else.
					if (notRequired(node, beRequired)) {
						((MySelfWriter) writer).writeBuffer("\n }");
						return;
					}
					xpath = "";
				}

				if (xpath != null) {
					// Turns the last index into a run-time join, e.g. "a[i1]/b" becomes
					// a["+i1+"]/b inside the emitted literal.
					xpath = compositeRuntimeXpath(xpath);
				}
				// count is shared by valueN, nodeAttrN and metaAttrN, so the emitted format call
				// finds the right variables.
				count++;
				String beginTag = "<" + nodeName + getAttributesCDFormat(metaDataName) + ">";
				String endTag = "</" + nodeName + ">";
				// Declares valueN; dictMapping then reassigns it before format writes it between
				// the tags.
				getContentValue(xpath, expression, type);
				((MySelfWriter) writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
				dictMapping(attributes);
				String nodeAttr = "nodeAttr" + count;
				String metaAttr = "metaAttr" + count;
				// codeT must emit these properties under exactly these names, as the format line
				// refers to them.
				codeT.copyProperties(nodeAttr, attributes);
				codeT.copyProperties(metaAttr, metaData.getAttributes());
				((MySelfWriter) writer).writeBuffer("\n out.write(format(value" + count + "," + nodeAttr + "," + metaAttr + ").getBytes(encoding));");
				((MySelfWriter) writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
			}
			if (notRequired(node, beRequired)) {
				((MySelfWriter) writer).writeBuffer("\n }");
			}
		} else {
			// A middle array has no metadata name, so dealArray builds its tag from the node's own
			// attributes.
			if (type != null && type.equalsIgnoreCase("array")) {
				dealArray(node, xpath, attributes, metaDataName, children);
				if (notRequired(node, beRequired)) {
					((MySelfWriter) writer).writeBuffer("\n }");
				}
			} else {
				if (isSDOHeader) {
					nodeName = "field";
				}
				// Only when filtNodeName accepts the name is the middle node wrapped in its own
				// tag pair.
				if (filtNodeName(nodeName)) {// 标签属性信息
					String middleNode = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
					((MySelfWriter) writer).writeBuffer("\n out.write(\"" + middleNode + "\".getBytes(encoding));");
				}
				/* 处理没有编目的域，它没有簇 */
				if (isSDOHeader) {// sdo中获取值
					String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);// a/b/c/$
					// Puts the current indexes into the structure path by replacing the index-free
					// form of xpath with xpath itself.
					xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);
					if (xpath != null) {
						xpath = compositeRuntimeXpath(xpath);
					}
					count++;
					getContentValue(xpath, expression, type);
					String propName = "nodeAttributes" + count;
					codeT.copyProperties(propName, attributes);
					dictMapping(attributes);
					((MySelfWriter) writer).writeBuffer("\n out.write(format(value" + count + ", " + propName + ",null" + ").getBytes(encoding));");
				}

				// Children see the header-adjusted xpath, so their indexes follow the same list
				// position.
				for (IMetaNode iMetaNode : children) {
					_traversal(iMetaNode, xpath);
				}

				if (filtNodeName(nodeName)) {// 标签属性信息
					String middleNodeEnd = "</" + nodeName + ">";
					((MySelfWriter) writer).writeBuffer("\n out.write(\"" + middleNodeEnd + "\".getBytes(encoding));");
				}
				// The if-block is closed before refact, so refactoring never cuts through an open
				// block.
				if (notRequired(node, beRequired)) {
					((MySelfWriter) writer).writeBuffer("\n }");
					// END

					if (!MetaStructHelper.descendantOfArray(node, xmlRoot) && this.parentIsRequired(node)) refact();
				} else {
					// Refactoring happens only outside array loops and when no ancestor is
					// optional, since only then are no emitted if or for blocks still open around
					// this point.
					if (!MetaStructHelper.descendantOfArray(node, xmlRoot) && this.parentIsRequired(node)) refact();
				}
			}
		}
	}

	/**
	 * Walks the ancestors up to, but not including, xmlRoot; the node itself is not checked.
	 */
	protected boolean parentIsRequired(IMetaNode node) {
		boolean isRequired = true;
		IMetaNode parentNode = null;
		while ((parentNode = findParentNode(node)) != xmlRoot) {
			String beRequired = parentNode.getAttributes().getProperty("required", "true");
			// One optional ancestor is enough to return false.
			if (beRequired.equalsIgnoreCase("false")) {
				isRequired = false;
				break;
			} else {
				node = parentNode;
			}
		}
		return isRequired;
	}

	protected IMetaNode findParentNode(IMetaNode node) {
		String xpath = MetaStructHelper.getXpath(node, xmlRoot);
		// Drops the last path step: "root/a/b" gives "root/a".
		String parentXpath = xpath.substring(0, xpath.lastIndexOf('/'));
		return MetaStructHelper.findNode(parentXpath, xmlRoot);
	}

	protected boolean notRequired(IMetaNode node, String beRequired) {
		// Only "false", ignoring case, makes a node optional; empty or any other value means
		// required.
		if (beRequired.trim().length() > 0 && beRequired.equalsIgnoreCase("false")) {
			return true;
		}
		return false;
	}

	/**
	 * Collects the sdo paths that the filter call checks for an optional node. Without an index in
	 * xpath, structure or mapped paths are used as they stand; with one, the paths get the current
	 * indexes in run-time form.
	 */
	protected void _checkMiddleNode(IMetaNode node, LinkedList<String> xpaths, String xpath) throws IOException, PatternOperationException {
		if (xpath.indexOf("]") == -1) {
			Properties attributes = node.getAttributes();
			String type = attributes.getProperty("type");
			IMetaData metaData = node.getMetaData();
			String metaDataName = null;
			if (metaData != null) {
				metaDataName = metaData.getMetaDataID();
			}
			List<IMetaNode> children = node.getChildren();
			if (metaDataName != null && metaDataName.length() > 0) {
				if (type == null || type.trim().length() == 0) type = metaData.getAttribute("type");

				String sdoXpath = mepToSDOXpath(metaDataName);

				if (sdoXpath != null) {
					// Fields with no sdo mapping add nothing.
					xpaths.add(sdoXpath);
				}
				// A node with metadata stops the descent, so its children are not visited.
				return;
			}

			String interXpath = MetaStructHelper.getXpath(node, xmlRoot);

			if (type != null && type.equalsIgnoreCase("array")) {
				// An array adds its own structure path instead of its elements' paths.
				xpaths.add(interXpath);
				return;
			}
			/*
			 * 如果没有编目 且节点不是array类型
			 */
			if (children.size() == 0) {
				// Only leaves add their structure path; other middle nodes just recurse.
				xpaths.add(interXpath);
			}

			for (IMetaNode iMetaNode : children) {
				_checkMiddleNode(iMetaNode, xpaths, xpath);
			}
		} else {
			Properties attributes = node.getAttributes();
			String type = attributes.getProperty("type");
			IMetaData metaData = node.getMetaData();
			String metaDataName = null;
			if (metaData != null) {
				metaDataName = metaData.getMetaDataID();
			}
			List<IMetaNode> children = node.getChildren();
			if (metaDataName != null && metaDataName.length() > 0) {
				if (type == null || type.trim().length() == 0) type = metaData.getAttribute("type");

				// metaXpath 和包含数组索引的xpath合并
				String pathWithIndex = null;
				if (xpath != null && xpath.trim().length() > 0) {
					pathWithIndex = xpath;
					// Same indexed join as in _travalNormalNode, e.g. "a/list[i1]" plus "/name"
					// gives "a/list[i1]/name".
					xpath = mepToSDOXpath(metaDataName);
					String tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/"));
					xpath = pathWithIndex + tempXpath;
				} else {
					xpath = mepToSDOXpath(metaDataName);
				}
				xpath = compositeRuntimeXpath(xpath);
				xpaths.add(xpath);

				return;
			}
			/*
			 * 如果没有编目 且节点没有子节点
			 */
			if (children.size() == 0) {
				String sdoheaderPath = MetaStructHelper.getXpath(node, xmlRoot);// a/b/c/$
				// Same index substitution as for header nodes, applied to a leaf without metadata.
				xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);
				if (xpath != null) {
					xpath = compositeRuntimeXpath(xpath);
				}
				if (type != null && type.equalsIgnoreCase("array")) {
					xpaths.add(xpath);
					return;
				}
				xpaths.add(xpath);
			}

			for (IMetaNode iMetaNode : children) {
				_checkMiddleNode(iMetaNode, xpaths, xpath);
			}
		}
	}

	protected String getAttr(String attrName, IMetaNode node) {
		Properties nodeAttr = node.getAttributes();
		Properties metaAttr = node.getMetaData().getAttributes();
		String value = (String) nodeAttr.get(attrName);
		// A blank node attribute falls back to the metadata attribute; the node must have
		// metadata.
		value = value != null && value.trim().length() > 0 ? value : metaAttr.getProperty(attrName);
		return value;
	}

	protected Properties filterAttrs(Properties attributes) {
		Properties pro = new Properties();
		Enumeration<Object> elements = attributes.keys();// 全部属性
		while (elements.hasMoreElements()) {
			String key = (String) elements.nextElement();
			// Keeps only type, length, scale, format and befill, matched ignoring case, with their
			// keys as stored.
			if (key.equalsIgnoreCase("type") || key.equalsIgnoreCase("length") || key.equalsIgnoreCase("scale")
					|| key.equalsIgnoreCase("format") || key.equalsIgnoreCase("befill"))
				pro.setProperty(key, attributes.getProperty(key));
		}
		return pro;
	}

	private void dictMapping(Properties attributes) throws IOException {
		// Missing dictionary names are emitted as empty strings.
		String source_dict = attributes.getProperty("source_dict");
		String dest_dict = attributes.getProperty("dest_dict");
		source_dict = source_dict == null ? "" : source_dict;
		dest_dict = dest_dict == null ? "" : dest_dict;
		((MySelfWriter) writer).writeBuffer("\n value" + count + " = dictmapping(value" + count + ",\"" + source_dict + "\",\"" + dest_dict + "\");");
	}

	private void dealArray(IMetaNode node, String xpath, Properties attributes, String metaDataName, List<IMetaNode> children) throws IOException,
			PatternOperationException {
		// BEGIN.
		int i = flagIndex++;
		// The markers bracket this array's buffered code so HugeMethodTool can find and move it.
		String beginFlag = "@@" + i;
		String endFlag = "$$" + i;
		((MySelfWriter) writer).writeBuffer(beginFlag);

		String nodeName = "array";
		String beginTag = null;
		if (metaDataName != null) {
			beginTag = "<" + nodeName + getAttributesCDFormat(metaDataName) + ">";
		} else {
			beginTag = "<" + nodeName + getMiddleNodeAttrs(node) + ">";
		}

		String endTag = "</" + nodeName + ">";
		String property = attributes.getProperty("size");
		// A blank or missing size becomes "1".
		property = property != null && property.trim().length() != 0 ? property : "1";

		/* 根据sdo来循环 */
		if (xpath != null && xpath.trim().length() > 0) {
			String pathWithIndex = xpath;
			// Without a usable mapping, the array's structure path stands in for the sdo path.
			if (metaDataName == null || mepToSDOXpath(metaDataName) == null) {
				xpath = MetaStructHelper.getXpath(node, xmlRoot);
			} else {
				xpath = mepToSDOXpath(metaDataName);
			}
			String old = removeIndex(pathWithIndex);
			// Puts the outer indexes back: removeIndex("a/list[i1]") is replaced by "a/list[i1]"
			// inside the chosen path.
			xpath = xpath.replace(old, pathWithIndex);
		} else {
			if (metaDataName == null) {
				xpath = MetaStructHelper.getXpath(node, xmlRoot);
			} else {
				xpath = mepToSDOXpath(metaDataName);
			}
		}

		xpath = compositeRuntimeXpath(xpath);

		arrayVariableIndex++;
		// A local copy is kept because the children's recursive dealArray calls raise the field.
		int _arrayVariableIndex = arrayVariableIndex;
		((MySelfWriter) writer).writeBuffer("\n if(" + "sdo" + ".getList(\"" + xpath + "\")!=null){");
		((MySelfWriter) writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
		((MySelfWriter) writer).writeBuffer("\n int size" + _arrayVariableIndex + " = " + "sdo" + ".getList(\"" + xpath + "\").size();;");
		((MySelfWriter) writer).writeBuffer("\n for (int i" + _arrayVariableIndex + " = 0; i" + _arrayVariableIndex + " < size" + _arrayVariableIndex + "; i"
				+ _arrayVariableIndex + "++) {");
		// Converted indexes have no brackets left, so the children's compositeRuntimeXpath
		// converts only this new [iN].
		String xpath2 = xpath + "[i" + _arrayVariableIndex + "]";
		for (IMetaNode iMetaNode : children) {
			_traversal(iMetaNode, xpath2);
		}
		((MySelfWriter) writer).writeBuffer("\n}");
		((MySelfWriter) writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
		((MySelfWriter) writer).writeBuffer("\n}");
		((MySelfWriter) writer).writeBuffer("\n else{");
		((MySelfWriter) writer).writeBuffer("\n out.write(\"" + beginTag + "\".getBytes(encoding));");
		// When sdo holds no list here, an unmapped array still gets one pass over its children
		// with unindexed paths; a mapped array gets empty tags.
		if (mepToSDOXpath(metaDataName) == null) {
			((MySelfWriter) writer).writeBuffer("\n int size" + _arrayVariableIndex + " = 1;");
			((MySelfWriter) writer).writeBuffer("\n for (int i" + _arrayVariableIndex + " = 0; i" + _arrayVariableIndex + " < size" + _arrayVariableIndex + "; i"
					+ _arrayVariableIndex + "++) {");
			for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode, xpath);
			}
			((MySelfWriter) writer).writeBuffer("\n}");
		}
		((MySelfWriter) writer).writeBuffer("\n out.write(\"" + endTag + "\".getBytes(encoding));");
		((MySelfWriter) writer).writeBuffer("\n }");
		((MySelfWriter) writer).writeBuffer(endFlag);
		String arrayXpath = MetaStructHelper.getXpath(node, xmlRoot);
		// Hands the marked section and the refactMethods queue to HugeMethodTool along with both
		// paths.
		HugeMethodTool._refactArray(arrayXpath, ((MySelfWriter) writer).getBuffer(), beginFlag, endFlag, refactMethods, xpath);
	}

	protected void getContentValue(String xpath, String expression, String type) throws IOException {
		// An expression wins over xpath; with neither, no valueN is declared.
		if (expression != null && expression.trim().length() > 0) {
			/*
			 * 如果expression有值，按照指定的expression解析数据
			 */
			((MySelfWriter) writer).writeBuffer("\n Object value" + count + " = operate(" + "sdo" + ",\"" + type + "\",\"" + expression + "\");");
		} else if (xpath != null) {
			/*
			 * 三眼运算符 避免sdo数据为null
			 */
			((MySelfWriter) writer).writeBuffer("\n Object value" + count + "= " + "sdo" + ".get(\"" + xpath + "\") == null ? \"\" : " + "sdo" + ".get(\"" + xpath
					+ "\");");
		}
	}

	private String getMiddleNodeAttrs(IMetaNode middle) {
		StringBuffer buffer = new StringBuffer();
		Properties attrs = middle.getAttributes();
		Set<Map.Entry<Object, Object>> entrySet = attrs.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			String attrName = (String) entry.getKey();
			// Only name, type, length and scale are copied, in the Properties iteration order,
			// with escaped quotes for the emitted literal.
			if (attrName.equals("name") || attrName.equals("type") || attrName.equals("length") || attrName.equals("scale")) {
				String attrValue = (String) entry.getValue();
				buffer.append(" ").append(attrName).append("=").append("\\\"").append(attrValue).append("\\\"");
			}
		}
		return buffer.toString();
	}

	/**
	 * 根据域id描述获取域属性信息
	 */
	private String getAttributesCDFormat(String metadataid) {
		StringBuffer buffer = new StringBuffer();
		try {
			IMetaData metadata = MetaDataManagerImpl.getInstance().getMetaData(metadataid);
			String type = metadata.getAttribute("type");
			// Arrays get no attributes on their tag.
			if (type.equalsIgnoreCase("array")) return "";

			String length = metadata.getAttribute("length");
			String scale = metadata.getAttribute("scale");
			// E.g. type string and length 10 give type=\"string\" length=\"10\" in the emitted
			// literal; scale is added only when not blank.
			buffer.append(" type=").append("\\\"").append(type).append("\\\"").append(" length=").append("\\\"").append(length).append("\\\"");
			if (scale != null && scale.trim().length() > 0)
				buffer.append(" scale=").append("\\\"").append(scale).append("\\\"");
		} catch (Exception e) {
			// On any exception, what was appended so far, possibly nothing, is returned.
			e.printStackTrace();
		}
		return buffer.toString();
	}

	protected String compositeRuntimeXpath(String xpath) {
		String result = xpath;
		if (xpath != null && xpath.indexOf("]") != -1) {
			int lastBegin = xpath.lastIndexOf("[");
			int lastEnd = xpath.lastIndexOf("]");
			String prefix = xpath.substring(0, lastBegin);
			String mid = xpath.substring(lastBegin + 1, lastEnd);
			String profix = xpath.substring(lastEnd + 1);

			// Only the last bracket is converted, so each array level converts its own index once.
			result = prefix + "[\"+" + mid + "+\"]" + profix;
		}

		return result;
	}

	protected boolean needRefact() {
		MySelfWriter bufferWriter = (MySelfWriter) writer;
		// More than 16384 in the buffer triggers refactoring.
		if (bufferWriter.getBufferSize() > 16384L) {
			return true;
		} else {
			return false;
		}
	}

	protected void refact() throws IOException {
		if (this.needRefact()) {
			MySelfWriter bufferWriter = (MySelfWriter) writer;
			StringBuffer buffer = bufferWriter.getBuffer();
			String refactMethodName = this.getRefactMethod();
			// The call goes through write, not writeBuffer, so it stays in the main method while
			// the buffered body becomes a separate method.
			bufferWriter.write("\n" + " " + refactMethodName + "(out,sdo);");
			// The body is appended to a new StringBuffer here, so the clearBuffer that follows
			// does not empty it.
			this.generatorRefactorMethod(refactMethodName, buffer);
			bufferWriter.clearBuffer();
		}
	}

	protected void generatorRefactorMethod(String methodName, StringBuffer methodBody) {
		StringBuffer method = new StringBuffer();
		// The parameters out and sdo and the thrown exceptions match what the moved body uses, so
		// it compiles unchanged.
		method.append(
				"\n private void " + methodName
						+ "(ByteArrayOutputStream out,IServiceDataObject sdo) throws UnsupportedEncodingException, IOException, PackerException {")
				.append(methodBody).append("}");
		this.refactMethods.add(method);
	}

	protected String getRefactMethod() {
		// Pre-increment makes the first name refactMethod1.
		return "refactMethod" + (++this.refactMethodId);
	}

	protected void writeRefactMethod() throws IOException {
		// Drains the queue in insertion order, leaving it empty.
		while (this.refactMethods.size() > 0) {
			this.writer.write(this.refactMethods.remove().toString());
		}
	}

	/**
	 * Filled by refact and by HugeMethodTool, emptied by writeRefactMethod.
	 */
	protected LinkedList<StringBuffer> refactMethods = new LinkedList<StringBuffer>();
	protected int refactMethodId = 0;
	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2CDGenerator.class);

	private String arrayExpressionFillIndex(String expression, String xpathInInter) {
		// The index is the text inside the last bracket pair, e.g. "i1" from "a/list[i1]", so
		// xpath must contain one.
		int right = xpathInInter.lastIndexOf("]");
		int left = xpathInInter.lastIndexOf("[");
		String index = xpathInInter.substring(left + 1, right);
		if (expression.indexOf(",") != -1) {
			StringBuilder builder = new StringBuilder();
			String[] exps = expression.split(",");
			for (String exp : exps) {
				// E.g. "x[*],y[*]" with index i1 gives x["+i1+"],y["+i1+"].
				builder.append(exp.replace("*", "\"+" + index + "+\"")).append(",");
			}
			expression = builder.substring(0, builder.length() - 1);
		} else {
			// A single expression gets the index as a runtime string join, like
			// compositeRuntimeXpath does. A comma-separated list gets the same runtime join put in
			// place of each "*".
			expression = expression.replace("*", "\"+" + index + "+\"");
		}
		return expression;
	}
}
