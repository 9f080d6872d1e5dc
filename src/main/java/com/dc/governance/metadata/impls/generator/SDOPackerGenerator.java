/*
 * Generates and compiles a packer class extending SpecialBaseServicePacker whose pack method
 * writes an XML message from an SDO. init selects the request or response subtree of the model as
 * sdoRoot and takes the encoding from the target structure; generator then emits the class shell
 * and the pack body, which walks the tree through _traversal and _travalNormalNode. Leaf nodes
 * become elements named after their metadata ID, filled from sdo.get at an xpath resolved with
 * getSuitPath and removeIndex; array nodes repeat their children a fixed number of times with
 * indexed paths; other nodes become wrapper tags.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * 模型到XML报文的打包生成器
 */
public class SDOPackerGenerator extends BasePackerGenerator implements
		IPackerGenerator {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SDOPackerGenerator.class);
	/**
	 * Character set used both in the XML declaration and in every getBytes call of the generated
	 * code.
	 */
	protected String encoding;

	/**
	 * 生成打包文件的初始化.
	 * 
	 * @param sourceStruct
	 *            模型
	 * @param desStruct
	 *            目标结构
	 * @param javaFileName
	 *            编译后文件名
	 */
	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		// 按节点类型选取模型中的请求或响应部分
		int nodeType = ESBConfig.getConfig().getNodeType();
		// Node type 1 packs the request part, 2 the response part; any other value leaves sdoRoot
		// as it was.
		switch (nodeType) {
		case 1:
			this.sdoRoot = this.getInnerRoot(sourceStruct, "request");	
			break;
		case 2:
			this.sdoRoot = this.getInnerRoot(sourceStruct, "response");
			break;
		}
		Properties attrs = desStruct.getAttributes();
		// store-mode of the target structure supplies the encoding, UTF-8 when absent.
		String encoding = attrs.getProperty("store-mode", "UTF-8");
		this.encoding = encoding;
		this.javaFileName = javaFileName;
		super.init();
	}

	/*
	 * 根据节点名称去查找
	 * @param sdoStruct
	 * @param nodeName:request response
	 * @return
	 */
	private IMetaNode getInnerRoot(IMetaNode sdoStruct, String nodeName) {
		return findNodeWithNodeName(nodeName, sdoStruct);
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException {
		// The generated class needs java.util and the runtime package on top of the common
		// imports.
		super.generateCommonImportDeclare();
		writer.write("\n import java.util.*;");
		writer
				.write("\n import com.dc.governance.metadata.impls.runtime.*;");
	}

	/**
	 * 生成打包类并编译
	 * 
	 * @throws GenerationException
	 */
	@Override
	public boolean generator() throws GenerationException {// 生成打包类声明
		try {
			generateCommonImportDeclare();
			writer
					.write("\n public class "
							+ this.javaFileName
							+ " extends SpecialBaseServicePacker implements IPacker{");
			
			// The generated class holds the encoding as a field because its body calls
			// getBytes(encoding) throughout.
			writer.write("\n private String encoding = \"" + encoding + "\";");
			writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
			writer.write("\n try{ ");

			generatorPackMethodBody();

			writer.write("\n }catch(Exception e){");
			writer.write("\n throw new PackerException(e);");
			writer.write("\n }");
			// These close the pack method and the class.
			writer.write("\n}");
			writer.write("\n}");
			writer.flush();

		} catch (IOException e) {
			log.error("SDOPackerGenerator generate failed.", e);
			throw new GenerationException(e);
		} finally {
			try {
				// A close failure also ends generation with a GenerationException and skips
				// compilation.
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
			
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new GenerationException(e1);
		}
	}

	// 生成方法
	protected void generatorPackMethodBody() throws IOException,
			PatternOperationException {
		writer.write("\n byte[] xmlMsg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");

		// <?xml version="1.0" encoding="UTF-8"?>
		String version = "<?xml version=\\\"1.0\\\" encoding=\\\"" + encoding
				+ "\\\"?>";
		// With the default encoding the generated message starts with <?xml version="1.0"
		// encoding="UTF-8"?>.
		writer.write("\n out.write(\"" + version + "\".getBytes(encoding));");
		
		// Traversal starts with an empty xpath, so top-level leaves resolve their path from the
		// metadata ID alone.
		_traversal(sdoRoot, "");

		writer.write("\n xmlMsg = out.toByteArray();");
		writer.write("\n return xmlMsg;");
	}

	// 遍历节点
	protected void _traversal(IMetaNode node, String xpath)
			throws IOException, PatternOperationException {
		// always visit the child nodes
		Properties nodeAttr = node.getAttributes();
		// Each visited node has befill set to false in its own attributes before its output is
		// generated, so the model node itself is changed.
		nodeAttr.setProperty("befill", "false");
		// Dispatch goes through _travalNormalNode, so a subclass override decides the output for
		// every node, including children reached by recursion.
		_travalNormalNode(node, xpath);
	}

	// 遍历xml结构信息
	protected void _travalNormalNode(IMetaNode node, String xpath) throws IOException, PatternOperationException {
		String nodeName = node.getMetaNodeName();
		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null) {
			metaDataName = metaData.getMetaDataID();
		}
		List<IMetaNode> children = node.getChildren();
		if (metaDataName != null && metaDataName.length() > 0) {
			/**
			 * 假定元数据对应多后包含array 在使用中 此项不为空 关联的数据集就是一个array因此当出现此类情况时当作array来处理
			 * 不会出现既是array也是叶子节点的情况 避免出现 即dateset 又属于原子dataitem
			 **/
			Properties attributes = node.getAttributes();
			String type = attributes.getProperty("type");
			if (type == null || !type.equalsIgnoreCase("array")) {
				// normal leaf
				if (xpath != null && xpath.trim().length() > 0) {// 有其他path
					// 非array的节点的xpath
					String pathWithIndex = xpath;
					// The indexed path is reduced to its index-free form to pick a mapping, then
					// the indices are restored, as a[1]/b goes to a/b and back.
					String temp = removeIndex(xpath);
					xpath = getSuitPath(metaDataName, temp, node, this.sdoRoot,
							this.sdoRoot);
					xpath = xpath.replace(temp, pathWithIndex);
				} else {// 先找到sdo根节点
					xpath = mepToSDOXpath(metaDataName);
				}
				count++;
				// Leaf tags use the metadata ID, not the node name.
				String beginTag = "<" + metaDataName + ">";
				String endTag = "</" + metaDataName + ">";

				// 配置了expression时以其为值，否则从sdo中按xpath取值
				String expression = attributes.getProperty("expression");
				// An expression is emitted as a string literal constant, not evaluated.
				if (expression != null && expression.trim().length() > 0) {
					writer.write("\n Object value" + count + "=\"" + expression
							+ "\";");
				} else {
					writer.write("\n Object value" + count + " = " + "sdo"
							+ ".get(\"" + xpath + "\");");
				}

				writer.write("\n out.write(\"" + beginTag
						+ "\".getBytes(encoding));");

				// Each leaf copies its node and metadata attributes into nodeAttrN and metaAttrN,
				// which format receives with the value.
				new CodeTemplate(writer).copyProperties("nodeAttr" + count, attributes);
				new CodeTemplate(writer).copyProperties("metaAttr" + count, metaData
						.getAttributes());

				writer.write("\n out.write(format(value" + count
						+ ",nodeAttr" + count + ",metaAttr" + count + ").getBytes(encoding));");
				writer.write("\n out.write(\"" + endTag
						+ "\".getBytes(encoding));");
			} else {
				String beginTag = "<" + metaDataName + ">";
				String endTag = "</" + metaDataName + ">";
				// 获取array的大小
				String property = attributes.getProperty("size");
				// A missing or blank size means one repetition; a non-numeric size makes parseInt
				// throw during generation.
				property = (property != null && property.trim().length() != 0) ? property
						: "1";

				writer.write("\n out.write(\"" + beginTag
						+ "\".getBytes(encoding));");

				// The array's own path comes from its metadata ID; when the caller passed an
				// indexed path, the index-free form of that path inside the mapping is replaced by
				// the indexed one.
				if (xpath != null && xpath.trim().length() > 0) {
					String pathWithIndex = xpath;
					xpath = mepToSDOXpath(metaDataName);

					String old = removeIndex(pathWithIndex);
					xpath = xpath.replace(old, pathWithIndex);
				} else
					xpath = mepToSDOXpath(metaDataName);

				int size = Integer.parseInt(property);
				// With size 2 and xpath a/b, each child is traversed once with a/b[0] and once
				// with a/b[1], all inside one begin and end tag pair.
				for (int i = 0; i < size; i++) {
					for (IMetaNode iMetaNode : children) {
						// 按下标生成子节点的xpath
						_traversal(iMetaNode, xpath + "[" + i + "]");
					}
				}
				writer.write("\n out.write(\"" + endTag
						+ "\".getBytes(encoding));");
			}
		}
		// 如果是中间节点
		else {
			// 输出中间节点开始标签
			if (filtNodeName(nodeName)) {
				String middleNode = "<" + nodeName + ">";
				writer.write("\n out.write(\"" + middleNode
						+ "\".getBytes(encoding));");
			}

			for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode, xpath);
			}

			// 输出中间节点结束标签
			if (filtNodeName(nodeName)) {
				String middleNodeEnd = "</" + nodeName + ">";
				writer.write("\n out.write(\"" + middleNodeEnd
						+ "\".getBytes(encoding));");
			}
		}
	}

	// 从元数据对应的多个sdo路径中选取最合适的xpath
	protected String getSuitPath(String metaDataName, String temp,
			IMetaNode node, IMetaNode metaRoot, IMetaNode sdoroot) {
		// Among all SDO paths mapped to the ID: outside an array, takes the first whose node,
		// looked up under metaRoot, is not under an array of sdoroot; inside an array with several
		// candidates, the first starting with the index-free parent path temp. With no match, or a
		// single candidate inside an array, the first mapping is used.
		List<String> mappingPaths;
		mappingPaths = mepToSDOXpaths(metaDataName);
		String suitable = "";
		boolean inArray = MetaStructHelper.descendantOfArray(node, metaRoot);
		if (!inArray) {
			// 不在array中时取第一个不在array中的路径
			for (String mappingPath : mappingPaths) {
				IMetaNode sNode = MetaStructHelper
						.findNode(mappingPath, metaRoot);
				if (!MetaStructHelper.descendantOfArray(sNode, sdoroot)) {
					suitable = mappingPath;
					break;
				}
			}
		} else if (mappingPaths.size() > 1) {
			// 在array中时取以无index路径开头的路径
			for (String mappingPath : mappingPaths) {
				if (mappingPath.startsWith(temp)) {
					suitable = mappingPath;
					break;
				}
			}
		}
		String xpath;
		if (suitable.trim().length() > 0)
			xpath = suitable;
		else
			xpath = mepToSDOXpath(metaDataName);
		return xpath;
	}

	/**
	 * Strips each bracketed index in turn: a[0]/b[12]/c becomes a/b/c.
	 */
	protected static String removeIndex(String xpath) {
		int idx;
		while ((idx = xpath.indexOf("[")) != -1) {
			String parentPath = xpath.substring(0, idx);
			int endidx = xpath.indexOf("]");
			xpath = parentPath + xpath.substring(endidx + 1);
		}
		return xpath;
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException {
		if (log.isDebugEnabled())
			log.debug("sdopacker patternoperate...");
	}

	// 获取sdo模型对应的xpath
	@Override
	protected String mepToSDOXpath(String metaDataName) {
		String xpath = "";
		xpath = mepToSDOXpath(metaDataName, this.sdoRoot);// 根据模型中的元数据得到对应的SDO模型的xpath
		// A null or blank result is logged and returned as null.
		if (xpath == null || xpath.trim().length() == 0) {
			log.error("There is no same reference metadata with id "
					+ metaDataName);
			return null;
		}
		return xpath;
	}

	protected List<String> mepToSDOXpaths(String metaDataName) {
		List<IMetaNode> nodes = new LinkedList<IMetaNode>();
		List<String> paths = new LinkedList<String>();
		// getNodes fills nodes with matches for metaDataName under sdoRoot; each becomes an xpath
		// relative to sdoRoot, in the same order.
		getNodes(nodes, this.sdoRoot, metaDataName);
		for (IMetaNode node : nodes) {
			paths.add(MetaStructHelper.getXpath(node, this.sdoRoot));
		}

		return paths;
	}
}
