/*
 * Emits Java source that writes one XML message from an SDO, walking the metadata node tree
 * recursively through _traversal. Each node kind takes its own branch: leaf nodes with metadata
 * become either a tag built from runtime attribute values or a <Property Name=...> element, array
 * types go to dealArray, selfjoinchild goes to dealJoinSelfChild, and other nodes become wrapper
 * tags around their children. A shared count suffixes the emitted local variables so names stay
 * unique across the one generated method. For an optional node an if(!filter(...)){ block is
 * opened first, and each branch below emits its closing brace.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SDO2ZDXmlGenerator extends SDO2NormalXmlGenerator {

	@Override
	protected void _travalNormalNode(IMetaNode node, String xpath)
			throws IOException, PatternOperationException {
		// The template helper is created on first use and then kept for later nodes, bound to the
		// same writer.
		if (codeT == null)
			codeT = new CodeTemplate(writer, true);
		String nodeName = node.getMetaNodeName();
		Properties attributes = node.getAttributes();

		String beRequired = attributes.getProperty("required", "true");
		// The xpaths collected below go into a generated array that is passed to filter, and this
		// node's output runs only when filter returns false; whichever branch handles the node
		// writes the closing brace.
		if (notRequired(node, beRequired)) {

			LinkedList<String> offspringXpaths = new LinkedList<String>();
			// 找到所有的为必选项的叶子节点
			_checkMiddleNode(node, offspringXpaths, xpath);
			// Each optional node gets its own array variable, offspringxpaths0, offspringxpaths1
			// and so on, because all of them land in one generated method.
			String arrayName = "offspringxpaths" + offspringxpathsIndex++;
			codeT.newStringArray(arrayName, offspringXpaths);
			((MySelfWriter) writer).writeBuffer("\n if(!filter(" + arrayName
					+ "," + "sdo" + ")){");
		}

		String type = attributes.getProperty("type");
		String expression = attributes.getProperty("expression");
		// isSdoHeader is matched ignoring case; absence or any other value means a normal node.
		String issdoHeader = (String) attributes.get("isSdoHeader");
		boolean isSDOHeader = issdoHeader != null
				&& issdoHeader.equalsIgnoreCase("true");

		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null) {
			metaDataName = metaData.getMetaDataID();
		}

		List<IMetaNode> children = node.getChildren();

		// 如果是叶子节点
		if (metaDataName != null && metaDataName.length() > 0) {
			/**
			 * 假定元数据对应多后包含array 在使用中 此项不为空 关联的数据集就是一个array因此当出现此类情况时当作array来处理
			 * 不会出现既是array也是叶子节点的情况 避免出现 即dateset 又属于原子dataitem
			 **/

			if (type == null || type.trim().length() == 0) // 如果模型中没有指定类型
			{
				// 获取这个元素的值的主要类型（原子或数组）
				type = metaData.getAttribute("type");
			}

			// Anything that is not array or selfjoinarray, including a type still null after the
			// metadata lookup, is handled as a single-valued leaf.
			if ((type == null || !type.equalsIgnoreCase("array"))
					&& (type == null || !type.equalsIgnoreCase("selfjoinarray"))) {
				// normal node
				count++;
				// Header leaves take their path straight from the XML structure; other leaves
				// resolve it through the metadata mapping.
				if (!isSDOHeader) {
					// xpath 有换算index
					if (xpath != null && xpath.trim().length() > 0) {
						String pathWithIndex = xpath;
						// The index-free path picks the mapping, then the indexed prefix is put
						// back: with xpath a[1]/b, temp a/b and a chosen mapping a/b/c, the result
						// is a[1]/b/c.
						String temp = removeIndex(xpath);
						xpath = getSuitPath(metaDataName, temp, node,
								this.xmlRoot, this.sdoRoot);
						if (xpath != null)
							xpath = xpath.replace(temp, pathWithIndex);
					} else {
						xpath = mepToSDOXpath(metaDataName);
					}
				} else {
					String sdoheaderPath = MetaStructHelper.getXpath(node,
							this.xmlRoot);
					xpath = sdoheaderPath;
				}

				// 节点带有属性时，按属性值生成开始标签
				if (haveAttributes(node)) {
					String runtimeXpath = null;
					if (xpath != null) {
						runtimeXpath = compositeRuntimeXpath(xpath);
					}

					String endTag = "</" + nodeName + ">";

					// 获取属性 组成属性行
					// 属性只是在叶子才可以配置，所有也只有在此处进行处理
					Properties attrs = node.getAttributes();
					StringBuilder builder = new StringBuilder();

					// Only attributes whose configured value is ? are filled at run time; for
					// each, the generated code reads sdo at runtimeXpath/attribute.<name> and
					// turns null into an empty string. Their order in the tag follows Properties
					// iteration, which is unspecified.
					for (Map.Entry<Object, Object> entry : attrs.entrySet()) {
						String attr = (String) entry.getKey();
						String value = (String) entry.getValue();
						if ("?".equalsIgnoreCase(value)) {
							String temp = runtimeXpath + "/attribute." + attr;

							((MySelfWriter) writer).writeBuffer("\n Object "
									+ attr + "temp" + count + "= " + "sdo"
									+ ".get(\"" + temp + "\");");

							((MySelfWriter) writer).writeBuffer("\n " + attr
									+ "temp" + count + " = (" + attr + "temp"
									+ count + " == null)? \"\" :" + attr
									+ "temp" + count + ";");
							((MySelfWriter) writer).writeBuffer("\n String "
									+ attr + "value" + count
									+ "= String.valueOf(" + attr + "temp"
									+ count + ");");
							// For attribute id with count 3 this appends the fragment " id="+
							// "\""+idvalue3+"\""+ so the emitted tag expression yields id="..."
							// with the runtime value in quotes.
							builder.append(" \" ").append(attr).append("=")
									.append("\"+ \"\\\"\"+").append(
											attr + "value" + count).append(
											"+\"\\\"\"+");
						}
					}

					// If no attribute is "?", an empty string literal stands in so the emitted
					// concatenation stays valid.
					if (builder.length() == 0)
						builder.append("\"\"+");
					// Drops the trailing + so the fragment can be followed by + ">" in the emitted
					// beginTag statement.
					builder.deleteCharAt(builder.length() - 1);// 去掉最后的"+"
					((MySelfWriter) writer).writeBuffer("\n String beginTag"
							+ count + " = \"<" + nodeName + "\"+"
							+ builder.toString() + "+ \">\";");

					((MySelfWriter) writer).writeBuffer("\n out.write(beginTag"
							+ count + ".getBytes(encoding));");

					// 处理子节点
					for (IMetaNode iMetaNode : children) {
						// Children are written between the begin and end tags and receive this
						// node's resolved xpath.
						_traversal(iMetaNode, xpath);
					}

					((MySelfWriter) writer).writeBuffer("\n out.write(\""
							+ endTag + "\".getBytes(encoding));");
					if (notRequired(node, beRequired)) {
						((MySelfWriter) writer).writeBuffer("\n }");
					}
				}

				else {
					if (xpath != null) {
						xpath = compositeRuntimeXpath(xpath);
					} else {
						// 如果此处为空且为不必选则不处理
						if (notRequired(node, beRequired)) {
							// The filter block opened above is closed before returning; this is
							// reached only when the node is optional.
							((MySelfWriter) writer).writeBuffer("\n }");
							return;
						} else {// 为上面的可选属性过滤做准备
							// An empty path lets a required leaf with no SDO mapping still produce
							// its Property element.
							xpath = "";
						}
					}

					/**
					 * normal leaf node
					 * 格式为：<Property Name="节点名" 属性>值</Property>
					 * 注意属性的使用，比如isCDATA=true 标签<![CDATA[ 值 ]]>
					 */
					String beginTag = "<Property Name=\\\"" + nodeName + "\\\""
							+ getAttributesCDFormat(node, metaDataName) + ">";
					String endTag = "</Property>";

					// Called after count++ because the statements emitted next read valueN with
					// the same suffix.
					getContentValue(xpath, expression, type);// 获取节点的值

					// Only an explicit required=false skips the element at run time when the value
					// is null or blank; the attribute defaults to true.
					if (beRequired.equalsIgnoreCase("false"))
						((MySelfWriter) writer)
								.writeBuffer("\n if(value" + count
										+ " != null && String.valueOf(value"
										+ count + ").trim().length() > 0){");
					((MySelfWriter) writer).writeBuffer("\n out.write(\""
							+ beginTag + "\".getBytes(encoding));");

					// Filtered node and metadata attributes are copied into generated
					// nodeAttributes_N and metaAttributes_N and passed with the value to format;
					// getMetaData is non-null here since metaDataName was found.
					Properties pro = filterAttrs(attributes);
					codeT.copyProperties(
							"nodeAttributes_" + count,
							pro);

					codeT
							.copyProperties(
									"metaAttributes_" + count,
									filterAttrs(node.getMetaData()
											.getAttributes()));
					
					// With isCDATA the formatted value is wrapped in a CDATA section instead of
					// being written as plain text.
					if(isCDATA(node)) {
						//生成CDATA
						((MySelfWriter) writer).writeBuffer(new StringBuilder(
								"\n out.write((\"<![CDATA[\"+format(value").append(
								count).append(",").append("nodeAttributes_").append(
								count).append(",").append("metaAttributes_").append(
								count).append(")+\"]]>\").trim().getBytes(encoding));")
								.toString());
					}
					else {
					((MySelfWriter) writer).writeBuffer(new StringBuilder(
							"\n out.write(format(value").append(count).append(
							",").append("nodeAttributes_").append(count)
							.append(",").append("metaAttributes_").append(count)
							.append(").trim().getBytes(encoding));").toString());
					}

					((MySelfWriter) writer).writeBuffer("\n out.write(\""
							+ endTag + "\".getBytes(encoding));");
					// Closes the required=false value check before the optional-node filter block
					// is closed.
					if (beRequired.equalsIgnoreCase("false"))
						((MySelfWriter) writer).writeBuffer("\n}");

					if (notRequired(node, beRequired)) {
						((MySelfWriter) writer).writeBuffer("\n }");
					}
				}
			} else {
				dealArray(node, xpath, attributes, metaDataName, children);

				if (notRequired(node, beRequired)) {
					((MySelfWriter) writer).writeBuffer("\n }");
				}
			}
		}
		// 如果是array
		else if (type != null && type.equalsIgnoreCase("array")
				|| type != null && type.equalsIgnoreCase("selfjoinarray")) {
			// Reached only without a metadata ID, so the type comes from the node's own attributes
			// alone.
			dealArray(node, xpath, attributes, metaDataName, children);
			if (notRequired(node, beRequired)) {
				((MySelfWriter) writer).writeBuffer("\n }");
			}
		} else if (type != null && type.equalsIgnoreCase("selfjoinchild")) {
			dealJoinSelfChild(node, xpath);
			if (notRequired(node, beRequired)) {
				((MySelfWriter) writer).writeBuffer("\n }");
			}
		} // 如果是中间节点
		else {
			// 输出中间节点开始标签
			if (filtNodeName(nodeName)) {
				// filtNodeName decides whether the wrapper tag itself is written; children are
				// traversed either way.
				String middleNode = "<" + nodeName + getMiddleNodeAttrs(node)
						+ ">";
				((MySelfWriter) writer).writeBuffer("\n out.write(\""
						+ middleNode + "\".getBytes(encoding));");
			}

			// A header wrapper also writes its own value: the index-free part of its structural
			// path is swapped for the indexed xpath, then the value and filtered attributes go to
			// format with null metadata attributes.
			if (isSDOHeader) {
				String sdoheaderPath = MetaStructHelper.getXpath(node,
						this.xmlRoot);
				xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath),
						xpath);
				if (xpath != null)
					xpath = compositeRuntimeXpath(xpath);
				count++;
				getContentValue(xpath, expression, type);// 获取节点的值

				codeT
						.copyProperties("nodeAttributes" + count,
								filterAttrs(attributes));

				((MySelfWriter) writer).writeBuffer(new StringBuilder(
						"\n out.write(format(value").append(count).append(
						", nodeAttributes").append(count).append(",null")
						.append(").getBytes(encoding));").toString());

			}

			for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode, xpath);
			}

			// 输出中间节点结束标签
			if (filtNodeName(nodeName)) {
				String middleNodeEnd = "</" + nodeName + ">";
				((MySelfWriter) writer).writeBuffer("\n out.write(\""
						+ middleNodeEnd + "\".getBytes(encoding));");
			}

			// The optional block is closed before refact runs; apart from that brace, optional and
			// required wrappers follow the same rule: refact only outside any array and under a
			// required parent.
			if (notRequired(node, beRequired)) {
				((MySelfWriter) writer).writeBuffer("\n }");
				// 节点不在array中且父节点是必选时重构OUT方法
				if (!MetaStructHelper.descendantOfArray(node, this.xmlRoot)
						&& parentIsRequired(node)) {

					refact();

				}
			} else {
				// 节点不在array中且父节点是必选时重构OUT方法
				if (!MetaStructHelper.descendantOfArray(node, this.xmlRoot)
						&& parentIsRequired(node)) {

					refact();// 重构OUT方法

				}
			}
		}
	}
	
	/**
	 * True only when the haveAttributes attribute equals true ignoring case; no attributes, no key
	 * or any other value give false.
	 */
	protected boolean haveAttributes(IMetaNode node) {
		Properties attrs = node.getAttributes();

		String attr = null;
		if (attrs != null) {
			attr = attrs.getProperty("haveAttributes", "false");
			if ("true".equalsIgnoreCase(attr))
				return true;
		}

		return false;
	}
	
	/**
	 * Same rule as haveAttributes, applied to the isCDATA attribute.
	 */
	protected boolean isCDATA(IMetaNode node) {
		Properties attrs = node.getAttributes();

		String attr = null;
		if (attrs != null) {
			attr = attrs.getProperty("isCDATA", "false");
			if ("true".equalsIgnoreCase(attr))
				return true;
		}

		return false;
	}
}
