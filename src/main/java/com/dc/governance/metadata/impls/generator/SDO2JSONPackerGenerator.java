/*
 * Generates the Java source of a packer class that turns a service data object into JSON bytes,
 * then compiles it. init picks the SDO subtree, either response or request by node type, and reads
 * the encoding, the default required flag and the isArray flag from the destination struct.
 * generator writes the class header and a pack method whose body comes from a recursive walk of
 * the JSON struct, adds the delComma, writeSingleMeta and writeExpressionMeta helpers, closes the
 * writer and compiles. Each emitted field ends with a comma, and emitted delComma calls blank the
 * last comma before a closing bracket. The counters, including the inherited count, keep generated
 * variable names unique across the walk.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MappingHelper;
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

import org.apache.log4j.Logger;

/**
 * SDO2JSONPacker生成器
 */
public class SDO2JSONPackerGenerator extends BasePackerGenerator implements IPackerGenerator {

	private static Logger log = Logger.getLogger(SDO2JSONPackerGenerator.class);
	/**
	 * Charset name baked into the generated class and used by its getBytes calls; comes from the
	 * store-mode attribute, default UTF-8.
	 */
	protected String encoding;
	
	/**
	 * Destination struct; its nodes drive the walk and supply each JSON key.
	 */
	protected IMetaNode jsonRoot;

	/**
	 * SDO subtree that metadata ids are resolved against in mepToSDOXpath; stays null when the
	 * node type is neither 1 nor 2.
	 */
	protected IMetaNode sdoRoot;

	/**
	 * Scratch buffer shared by writeStartTag and _travalArrayNode; each use clears it first, so
	 * nothing carries over between calls.
	 */
	private StringBuilder builder = new StringBuilder();

	/**
	 * Pre-incremented per array, so the first array emits size1 and i1, the second size2 and i2,
	 * and nested loops never reuse a name.
	 */
	private int arrayVariableIndex;

	/**
	 * Suffix for the emitted String arrays offspringxpaths0, offspringxpaths1 and so on; it is
	 * post-incremented, so numbering starts at 0.
	 */
	protected int offspringxpathsIndex;

	/**
	 * Created on the first _travalNormalNode call and bound to the same writer.
	 */
	protected CodeTemplate codeT = null;

	/**
	 * Default required flag for nodes that carry no required attribute of their own.
	 */
	private String required = "true";

	/**
	 * When true, pack writes no outer braces, so the root of the output is whatever the walk
	 * writes, typically an array.
	 */
	private boolean isArray = false ;

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {
		// Node type 1 takes the response child of the source struct as SDO root, type 2 takes the
		// request child.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			this.sdoRoot = getInnerRoot(sourceStruct,"response");
			break;
		case 2:
			this.sdoRoot = getInnerRoot(sourceStruct,"request");
			break;
		default:
			break;
		}

		Properties attributes = desStruct.getAttributes();
		this.encoding = attributes.getProperty("store-mode", "UTF-8");
		this.required = attributes.getProperty("required", "true");
		// With the attribute removed, isRequired on the root falls back to the stored default,
		// which holds the same value.
		attributes.remove("required");
		this.javaFileName = javaFileName;
		this.jsonRoot = desStruct; // 中间结构
		
		// Compared case-insensitively; a missing or other value leaves the flag false.
		String isArray = jsonRoot.getAttributes().getProperty("isArray", "false");
		if(isArray.equalsIgnoreCase("true")){
			this.isArray = true ;
		}
		// The base init runs only after every field above is set.
		super.init();
	}

	private IMetaNode getInnerRoot(IMetaNode sdoStruct, String rootName) {
		return this.findNodeWithNodeName(rootName, sdoStruct);
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException {
		// The generated date branch uses SimpleDateFormat and Date, so these imports must be
		// present in the emitted source.
		super.generateCommonImportDeclare();
		this.writer.write("\n import com.dc.governance.metadata.impls.runtime.*;");
		this.writer.write("\r\n import java.text.SimpleDateFormat;");
		this.writer.write("\r\n import java.util.Date;");
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();

			// The emitted class keeps its own encoding field, which the generated helpers read at
			// run time.
			this.writer.write("\n public class " + this.javaFileName + " extends SpecialBaseServicePacker implements IPacker{");
			this.writer.write("\n private String encoding = \"" + encoding + "\";");
			this.writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
			this.writer.write("\n try{ ");

			generatorPackMethodBody();

			// Any exception inside the generated pack surfaces as a PackerException.
			this.writer.write("\n }catch(Exception e){");
			writer.write("\n throw new PackerException(e);");
			writer.write("\n }");
			this.writer.write("\n}");
			// The helpers are emitted after pack is closed, so they become members of the
			// generated class.
			this.delComma();
			writeSingleMeta();
			this.writeExpressionMeta();
			this.writer.write("\n}");
			this.writer.flush();
		} catch (IOException e) {
			log.error("SDOPackerGenerator generate failed.", e);
			throw new GenerationException(e);
		} finally {
			// The writer is closed even when writing failed; a failed close also becomes a
			// GenerationException.
			try {
				this.writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		
		try {
			// Compilation is reached only when writing and closing succeeded; any failure is
			// rethrown as a GenerationException.
			JavaCompiler.compile(JAR_PATH, this.javaFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}

	protected void generatorPackMethodBody() throws IOException, PatternOperationException {
		// The generated pack collects all JSON bytes in out and returns them as one array.
		this.writer.write("\n byte[] jsonStr = null;");
		this.writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		// In object mode the walk writes "key": value, pairs between the braces written here.
		if(!this.isArray){
			this.writer.write("\n out.write(\"{\".getBytes(encoding));");
			this._traversal(jsonRoot, "");
			this.writer.write("\n out.write(\"}\".getBytes(encoding));");
		}else{
			this._traversal(jsonRoot, "");
		}
		this.writer.write("\n jsonStr = out.toByteArray();");
		this.writer.write("\n return jsonStr;");
	}
	
	protected void _traversal(IMetaNode node, String xpath) throws IOException, PatternOperationException{
		this._travalNormalNode(node, xpath);
		// Removes the comma after the last top-level entry before the caller writes the closing
		// brace.
		this.writer.write("\n delComma(out);");
	}

	private void delComma() throws IOException{
		// The emitted helper checks the last byte of out and, if it is a comma, rewrites the
		// buffer with a space in its place; for example {"a": 1, becomes {"a": 1 so the next }
		// yields valid JSON.
		this.writer.write("\n private void delComma(ByteArrayOutputStream out) throws IOException { ");
			this.writer.write( "\n byte[] buf" + count + " = out.toByteArray();");
			this.writer.write( "\n if(buf"+count +"[buf"+count +".length-1]==','){");
					this.writer.write( "\n out.reset();");
					this.writer.write( "\n buf" + count + "[buf"+count +".length-1]=' ';");
					this.writer.write( "\n out.write(buf" + count + ");");
			this.writer.write( "\n }}");
	}
	
	private void writeSingleMeta() throws IOException{
		// The emitted helper writes the key, reads the value at xpath, maps it through dictmapping
		// with empty dictionary names, writes it by valueType (case-insensitive "String", "date",
		// else raw), then appends a comma.
		this.writer.write("\n private  void writeSingleMeta(ByteArrayOutputStream out,IServiceDataObject sdo,String xpath,String nodeName,String valueType,String format) throws Exception{");
		
		this.writer.write("\n out.write((\"\\\"\"+nodeName+\"\\\": \").getBytes(encoding));");
		// An absent value becomes an empty string, which the string branch quotes as "" and the
		// date branch skips.
		this.writer.write("\n Object value = sdo.get(xpath) == null ? \"\": sdo.get(xpath);");
		this.writer.write("\n value = dictmapping(value, \"\", \"\");");
		this.writer.write("\n if(\"String\".equalsIgnoreCase(valueType)){");
		this.writeStringValue();
		this.writer.write("\n }else if(\"date\".equalsIgnoreCase(valueType)){");
		this.writeDateValue();
		this.writer.write("\r\n }else{");
		this.writeOtherValue();
		this.writer.write("\n }");			
	
		this.writer.write("\n out.write(\",\".getBytes(encoding));");
		this.writer.write("\n }");
	}
	
	
	private void writeExpressionMeta() throws IOException{
		// Same layout as writeSingleMeta, but the value arrives already computed, from operate,
		// instead of being read by xpath.
		this.writer.write("\n private  void writeExpressionMeta(ByteArrayOutputStream out,Object value,String nodeName,String valueType,String format) throws Exception{");

		this.writer.write("\n out.write((\"\\\"\"+nodeName+\"\\\": \").getBytes(encoding));");
		this.writer.write("\n value = dictmapping(value, \"\", \"\");");
		this.writer.write("\n if(\"String\".equalsIgnoreCase(valueType)){");
			writeStringValue();
		this.writer.write("\n }else if(\"date\".equalsIgnoreCase(valueType)){");
			writeDateValue();
		this.writer.write("\r\n }else{");
			writeOtherValue();
		this.writer.write("\n }");

		this.writer.write("\n out.write(\",\".getBytes(encoding));");
		this.writer.write("\n }");
	}
	
	private void writeOtherValue() throws IOException{
		// Written unquoted through String.valueOf, so 42 appears as 42; null writes nothing.
		this.writer.write("\n if(value != null){");
		this.writer.write("\n out.write(String.valueOf(value).getBytes(encoding));");
		this.writer.write("\n }else {\n out.write(\"\".getBytes(encoding)); \n}");
	}
	
	private void writeDateValue() throws IOException{
		
		// The format comes from the node's format attribute, passed to the emitted helper, and the
		// formatted text is quoted.
		this.writer.write("\n if(value != null && !\"\".equals(value)){");
		// The date branch casts the value to Date and skips the "" default. If any other non-null
		// non-Date value reaches it, the cast fails at runtime.
		this.writer.write("\r\n SimpleDateFormat sd" +this.count+" = new SimpleDateFormat(format);");
		this.writer.write("\r\n  out.write( (\"\\\"\"+ sd" +this.count+".format((Date) value)+ \"\\\"\").getBytes(encoding));");
		this.writer.write("\n}");
	}

	private void writeStringValue() throws IOException{
		this.writer.write("\n if(value != null){");
		// String values go through replaceJson before quoting, as array string items do.
		this.writer.write("\n out.write((\"\\\"\" + replaceJson(String.valueOf(value))+ \"\\\"\").getBytes(encoding));");
		// A null value becomes an empty quoted string.
		this.writer.write("\n }else {\n out.write(\"\\\"\\\"\".getBytes(encoding)); \n}");
	}
	
	protected void _travalNormalNode(IMetaNode node, String xpath) throws IOException,
			PatternOperationException {
		// Handles four cases: an optional node is guarded; an unbound node (no metadata id and not
		// a header) is either a struct, written as a nested object, or a transparent group; a
		// bound array goes to _travalArrayNode; otherwise a struct becomes an object or a leaf
		// becomes a key/value pair.
		if (this.codeT == null) {
			this.codeT = new CodeTemplate(writer, false);
		}

		String nodeName = node.getMetaNodeName();
		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null) {
			metaDataName = metaData.getMetaDataID();
		}
		Properties attributes = node.getAttributes();
		String type = attributes.getProperty("type");
		String struct = attributes.getProperty("is_struct");
		// Header nodes take their SDO path from their position in the JSON struct instead of from
		// a metadata mapping.
		String issdoHeader = (String) attributes.get("isSdoHeader");
		boolean isSDOHeader = (issdoHeader != null && issdoHeader
				.equalsIgnoreCase("true"));

		boolean isStruct = (struct != null && struct.equalsIgnoreCase("true")) ? true
				: false;
		// ////如果是非必填节点
		if (!isRequired(node)) {
			// For an optional node, the SDO paths of its descendants are collected into an emitted
			// String array, and all of the node's code is wrapped in if(!filter(array, sdo)); the
			// brace is closed at the end of this method or at the early return.
			LinkedList<String> offspringXpaths = new LinkedList<String>();
			this._checkMiddleNode(node, offspringXpaths, xpath);

			String arrayName = "offspringxpaths" + (offspringxpathsIndex++);
			this.codeT.newStringArray(arrayName, offspringXpaths);
			this.writer.write("\n if(!filter(" + arrayName + "," + "sdo"
					+ ")){");
		}

		if ((metaDataName == null || metaDataName.length() <= 0) && !isSDOHeader) {
			if (isStruct) {
				this.writeStartTag(nodeName, '{', true);// 结构体

				List<IMetaNode> children = node.getChildren();

				for (IMetaNode iMetaNode : children) {
					this._travalNormalNode(iMetaNode, xpath);
				}

				// delComma removes the trailing comma that the last child wrote before "}" is
				// closed, here and in the metadata-bound struct branch below.
				writer.write("\n delComma(out);");
				writer.write("\n out.write(\"}\".getBytes(encoding));");
				writer.write("\n out.write(\",\".getBytes(encoding)); \n");

			} else {
				// An unbound non-struct node writes no key of its own; its children land at the
				// current JSON level.
				List<IMetaNode> children = node.getChildren();
				for (IMetaNode iMetaNode : children) {
					this._travalNormalNode(iMetaNode, xpath);
				}
			}
		} else {
			if (type != null && type.equalsIgnoreCase("array")) { // 数组对象
				this._travalArrayNode(xpath, node, isStruct);
			} else {
				if (isStruct) { // 不是叶子节点
					this.writeStartTag(nodeName, '{', true);// 结构体

					List<IMetaNode> children = node.getChildren();
					for (IMetaNode iMetaNode : children) {
						this._travalNormalNode(iMetaNode, xpath);
					}

					writer.write("\n delComma(out);");
					writer.write("\n out.write(\"}\".getBytes(encoding));");
					writer.write("\n out.write(\",\".getBytes(encoding)); \n ");

				} else {
					// Gives this leaf its own valueN name for getContentValue.
					this.count++;
					String expression = attributes.getProperty("expression");
					// ///SDOHeader处理和普通处理
					if (isSDOHeader) {
						// The header path is rebuilt by putting the caller's indexed prefix in
						// place of its index-free form, so array positions carry over.
						String sdoheaderPath = MetaStructHelper.getXpath(node,
								this.jsonRoot);

						xpath = sdoheaderPath.replace(
								MappingHelper.filterIndex(xpath), xpath);
					} else {
						// 得到xpath
						xpath = getXpath(xpath, metaDataName);
					}

					// No SDO mapping was found, so the field is skipped. On an optional node the
					// guard opened above is closed first.
					if (xpath == null) {
						//表示忽略了中间结构体
						if (!isRequired(node)) {
							this.writer.write("\n }");
						}
						return;
					}
					// Turns the last [index] into Java concatenation, so the emitted string picks
					// up the loop variable at run time.
					xpath = this.compositeRuntimeXpath(xpath);

					String valueType;
					// The type comes from the metadata when present, otherwise from the node's own
					// type attribute.
					if (metaData != null) {
						valueType = metaData.getAttribute("type");
					} else {
						valueType = attributes.getProperty("type");
					}
					String format = attributes.getProperty("format");
					// 表达式
					if (expression != null && !expression.isEmpty()) {
						//查询出值,即计算表达式
						this.getContentValue(xpath, expression,
								valueType);

						// Relies on valueN just emitted by getContentValue, where N is the current
						// count.
						writer.write("\n writeExpressionMeta(out, value"
								+ this.count 
								+","+ "\"" + nodeName + "\"" +
								",\"" + valueType + "\",\"" + format + "\");");

					} else {

						// 取值
						writer.write("\n writeSingleMeta(out, sdo," + "\""
								+ xpath + "\"," + "\"" + nodeName + "\"" +
								",\"" + valueType + "\",\"" + format + "\");");

					}
				}
			}
		}
		// Closes the filter guard opened for optional nodes.
		if (!isRequired(node)) {
			this.writer.write("\n }");
		}
	}

	protected void dictMapping(IMetaNode node, String valueVariableName)
			throws IOException {
		// Emits a reassignment of the named variable through dictmapping, using the node's
		// source_dict and dest_dict attributes; a missing attribute becomes "".
		Properties nodeAttrs = node.getAttributes();
		String source_dict = nodeAttrs.getProperty("source_dict");
		String dest_dict = nodeAttrs.getProperty("dest_dict");

		source_dict = source_dict == null ? "" : source_dict;
		dest_dict = dest_dict == null ? "" : dest_dict;
		writer.write("\n " + valueVariableName + "= dictmapping("
				+ valueVariableName + ", \"" + source_dict + "\", \""
				+ dest_dict + "\");");
	}

	private void _travalArrayNode(String xpath, IMetaNode arrayNode,
			boolean struct) throws IOException, PatternOperationException {
		// With filtTag true, the array is written as a bare [ with no key.
		String needTag = arrayNode.getAttributes().getProperty("filtTag","false");
		IMetaData arraymetaData = arrayNode.getMetaData();
		String arraymetaDataName = null;

		// A struct array writes one object per list element, with children walked under xpath[iN];
		// a scalar array uses its first child as the template for every item.
		int arrayIndex = ++this.arrayVariableIndex;

		if (arraymetaData != null) {
			arraymetaDataName = arraymetaData.getMetaDataID();
		}
		List<IMetaNode> children = arrayNode.getChildren(); // 内容

		if (struct) { // 包含结构体的数组
			xpath = getXpath(xpath, arraymetaDataName);
			xpath = this.compositeRuntimeXpath(xpath);

			// Starts at 0, so a missing list produces no elements.
			this.writer.write("\n int size" + (arrayIndex) + " = 0;");
			this.writer.write("\n if(sdo.getList(\"" + xpath + "\") != null){");
			this.writer.write("\n  size" + (arrayIndex) + " = " + "sdo"
					+ ".getList(\"" + xpath + "\").size(); \n");
			this.writer.write("\n }");

			// A required array is always written, possibly as [].
			if (isRequired(arrayNode)) {
				// 必填情况
				writeStartTag(arrayNode.getMetaNodeName(), '[', Boolean.valueOf(needTag));
			} else {
				// 非必填情况
				// 标签名称

				this.writer.write("\n if(size" + (arrayIndex) + " <= 0){");
				this.writer.write("\n delComma(out);");
				this.writer.write("\n}");
				this.writer.write("\n if(size" + (arrayIndex) + " > 0){");
				writeStartTag(arrayNode.getMetaNodeName(), '[', Boolean.valueOf(needTag));
			}

			this.writer.write("\n for (int i" + (arrayIndex) + " = 0; i"
					+ (arrayIndex) + " < size" + (arrayIndex) + "; i"
					+ (arrayIndex) + "++) {");

			// Each element after the first is preceded by a comma.
			this.writer.write("\n if (i" + (arrayIndex) + " != 0){");
			this.writer.write("\n out.write(\",\".getBytes()); \n}");
			this.writer.write("\n out.write(\"{\".getBytes(encoding));");
			for (IMetaNode iMetaNode : children) {
				// For xpath x/list and arrayIndex 2, children get x/list[i2], and getXpath in the
				// child keeps this indexed prefix when it maps its own id.
				this._travalNormalNode(iMetaNode, xpath + "[i"
						+ (arrayIndex) + "]");
			}
			// Removes the last field's comma inside each element object.
			this.writer.write("\n delComma(out);");
			this.writer.write("\n out.write(\"}\".getBytes(encoding));");
			this.writer.write("\n }");

			this.writer.write("\n out.write(\"]\".getBytes(encoding));");// 结束大括号
			if (!isRequired(arrayNode)) {
				// 非必填情况
				this.writer.write("\n }");
			}
			// The array is followed by a comma like any other field.
			this.writer.write("\n out.write(\",\".getBytes(encoding)); \n ");
			return;
		}// if(struct){

		// Only the first child is used; it describes every item.
		IMetaNode node = children.get(0);
		xpath = getXpath(xpath, arraymetaDataName);
		xpath = this.compositeRuntimeXpath(xpath);
		// The item's tag is its node name; its SDO path comes from its metadata id, if it has one.
		String metaDataName = node.getMetaNodeName();
		String itemMetaDataName = node.getMetaData() == null ? metaDataName : node.getMetaData().getMetaDataID();
		this.count++;

		// Starts at 1, so when the list is absent the loop still runs once.
		this.writer.write("\n int size" + (arrayIndex) + " = 1;");
		this.writer.write("\n if(sdo.getList(\"" + xpath + "\") != null){");
		this.writer.write("\n  size" + (arrayIndex) + " = " + "sdo"+ ".getList(\"" + xpath + "\").size();\n");
		this.writer.write("\n }");

		// Here the required check uses the item node, not the array node.
		if (isRequired(node)) {
			writeStartTag(metaDataName, '[', Boolean.valueOf(needTag));
		} else {
			// 非必填情况
			// 标签名称

			this.writer.write("\n if(size" + (arrayIndex) + " <= 0){");
			this.writer.write("\n delComma(out);");
			this.writer.write("\n}");
			this.writer.write("\n if(size" + (arrayIndex) + " > 0){");
			writeStartTag(metaDataName, '[', Boolean.valueOf(needTag));
		}

		this.writer.write("\n Object value" + this.count + " = null;");
		this.writer.write("\n for (int i" + (arrayIndex) + " = 0; i"
				+ (arrayIndex) + " < size" + (arrayIndex) + "; i"
				+ (arrayIndex) + "++) {");

		this.writer.write("\n if (i" + (arrayIndex) + " != 0){");
		this.writer.write("\n out.write(\",\".getBytes()); \n }");

		// ////每项的xpath处理 [i+arrayIndex]
		this.builder.delete(0, this.builder.length());
		// The quote characters close and reopen the emitted string literal; for xpath x/list and
		// arrayIndex 3, the result is x/list[" + i3+ "].
		this.builder.append(xpath).append("[\" + i").append(arrayIndex)
				.append("+ \"]");
		xpath = getXpath(this.builder.toString(), itemMetaDataName);

		// 查询出值
		this.builder.delete(0, this.builder.length());
		// Emits valueN = sdo.get("..."), evaluated once per loop iteration.
		this.builder.append("\n value").append(this.count).append(" = ")
				.append("sdo").append(".get(\"").append(xpath).append("\");");
		this.writer.write(this.builder.toString());
		IMetaData metaData = node.getMetaData();

		// 按照类型取值
		String type = null;
		if (metaData != null) {
			type = metaData.getAttribute("type");
		}
		// String items are quoted after replaceJson; any other or unknown type is written raw. The
		// type comes only from the item's metadata.
		if (type != null && type.equalsIgnoreCase("string")) {
			this.writer.write("\n if(value" + this.count + " != null){");
			this.writer
					.write("\n out.write((\"\\\"\" + replaceJson(String.valueOf(value"
							+ this.count + "))+\"\\\"\").getBytes(encoding));");
			writer.write("\n }else {\n out.write(\"\\\"\\\"\".getBytes(encoding)); \n}");
		} else {
			this.writer.write("\n if(value" + this.count + " != null){");
			this.writer.write("\n out.write(String.valueOf(value" + this.count
					+ ").getBytes(encoding));");
			writer.write("\n }else {\n out.write(\"\".getBytes(encoding)); \n}");
		}

		// Closes the item loop.
		writer.write("\n}");

		this.writer.write("\n out.write(\"]\".getBytes(encoding));");// 结束大括号
		if (!isRequired(node)) {
			// 非必填情况
			this.writer.write("\n }");
		}
		this.writer.write("\n out.write(\",\".getBytes(encoding)); \n ");
	}

	private String getXpath(String xpath, String metaDataName) {
		// With no context path, the mapped path is returned as is. Otherwise the index-free
		// context prefix inside the mapped path is replaced by the indexed one; for context
		// x/list[i2] and mapping x/list/f, the result is x/list[i2]/f.
		if (xpath == null || xpath.trim().length() <= 0) {
			xpath = mepToSDOXpath(metaDataName);
		} else {
			// 有参数
			String pathWithIndex = xpath + "/";
			String temp = this.removeIndex(xpath) + "/";
			xpath = mepToSDOXpath(metaDataName);
			// mepToSDOXpath returns null when no mapping exists, and null is passed back to the
			// caller.
			if (xpath != null) {
				xpath = xpath.replace(temp, pathWithIndex);
			}
		}
		return xpath;
	}

	protected String removeIndex(String xpath) {
		int idx;
		String parentPath;
		int endidx;

		// Cuts each [...] pair in turn, so a[i1]/b[i2] becomes a/b.
		while ((idx = xpath.indexOf("[")) != -1) {
			parentPath = xpath.substring(0, idx);
			endidx = xpath.indexOf("]");
			xpath = parentPath + xpath.substring(endidx + 1);
		}
		return xpath;
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException {
		// Does nothing beyond debug logging; generation happens in generator.
		if (log.isDebugEnabled()) {
			log.debug("sdopacker patternoperate...");
		}

	}

	@Override
	protected String mepToSDOXpath(String metaDataName) {
		// Resolves against sdoRoot; an empty or blank result counts as no mapping and is logged.
		String xpath = "";
		xpath = this.mepToSDOXpath(metaDataName, this.sdoRoot);
		if (xpath == null || xpath.trim().length() == 0) {
			log.error("There is no same reference metadata with id " + metaDataName);
			return null;
		}
		return xpath;
	}
	
	private void writeStartTag(String tagName, char sign, boolean filtTag) throws IOException {
		// For '{' it always writes "key":{, and for '[' it writes "key":[ unless filtTag is set;
		// for example, tag items with '[' and filtTag false emits
		// out.write("\"items\":[".getBytes(encoding)).
		this.builder.delete(0, this.builder.length());
		this.builder.append("\n out.write(\"");
		if(sign == '['){
			if(!filtTag){
				this.builder.append("\\\"").append(tagName).append("\\\"").append(":");					
			}
		}else{
			this.builder.append("\\\"").append(tagName).append("\\\"").append(":");		
		}

		switch (sign) {
		case '[':
			this.builder.append("[\".getBytes(encoding));");
			break;
		case '{':
			this.builder.append("{\".getBytes(encoding));");
			break;
		default:
			this.builder.append("\".getBytes(encoding));");
		}
		writer.write(this.builder.toString());
	}

	/**
	 * 取得此节点的required属性.
	 * 
	 * @param node
	 * @return required false/true
	 */
	private boolean isRequired(IMetaNode node) {
		// The node's own attribute wins over the default; anything other than a case-insensitive
		// "true" means optional.
		String attr_berequired = node.getAttributes().getProperty("required", this.required);
		return attr_berequired.equalsIgnoreCase("true");
	}

	/**
	 * 遍历中间节点.检查必填,寻找叶子节点或数组节点,完善xpath.
	 * 
	 * @param xpaths
	 * @throws PatternOperationException
	 * @throws IOException
	 */
	protected void _checkMiddleNode(IMetaNode node, LinkedList<String> xpaths,
			String xpath) throws IOException, PatternOperationException {
		// Collects the SDO paths that decide whether an optional node has data: a bound node adds
		// its mapped path, while an unbound array or a childless unbound node adds its own path in
		// the JSON struct.
		String type;
		IMetaData metaData;
		List<IMetaNode> children;
		String metaDataName;
		String sdoXpath;
		Properties attributes;
		String tempXpath;
		String interXpath;
		String pathWithIndex;
		
		//原始xpath中不带 ']',就表示该xpath没有经过处理
		if(xpath.indexOf("]") == -1) {

			// No ']' in the context path means the node is outside any array loop.
			attributes = node.getAttributes();
			type = attributes.getProperty("type");
			
			metaData = node.getMetaData();
			metaDataName = null;
			if (metaData != null) {
				metaDataName = metaData.getMetaDataID();
			}
			children = node.getChildren();
			
			// 是刚好引用
			if (metaDataName != null && metaDataName.length() > 0) {
				// 是叶子节点
				if (type == null || type.trim().length() == 0) {
					type = metaData.getAttribute("type");
				}

				// A bound node adds its mapping only when one exists, and stops there without
				// descending.
				sdoXpath = this.mepToSDOXpath(metaDataName);
				if (sdoXpath != null) {
					xpaths.add(sdoXpath);
				}
				return;
			}
			// 对于非引用节点.
			
			//中间结果xpath 没有index
			interXpath = MetaStructHelper.getXpath(node, this.jsonRoot);
			// An unbound array contributes its own struct path and is not descended into.
			if (type != null && type.equalsIgnoreCase("array")) {
				// 是数组节点,只取一个对象判断.
				xpaths.add(interXpath);
				return;
			}
			
			if (children.size() == 0) {
				// 不是数组的情况下,只有没有子节点才表示无所引用
				xpaths.add(interXpath);
			}

			for (IMetaNode iMetaNode : children) {
				this._checkMiddleNode(iMetaNode, xpaths, xpath);
			}
		}else{//此时xpath中带有数组下标
			// Inside an array loop, only bound descendants add paths.
			attributes = node.getAttributes();
			type = attributes.getProperty("type");
			
			metaData = node.getMetaData();
			metaDataName = null;
			if (metaData != null) {
				metaDataName = metaData.getMetaDataID();
			}
			children = node.getChildren();
			
			// 是刚好引用
			if (metaDataName != null && metaDataName.length() > 0) {
				// 是叶子节点
				if (type == null || type.trim().length() == 0) {
					type = metaData.getAttribute("type");
				}
				
				// Keeps the caller's indexed prefix and appends the last segment of the mapped
				// path; for x/list[i2] and mapping x/list/f, the result is x/list[i2]/f. A missing
				// mapping leaves just the prefix.
				if(xpath != null && xpath.trim().length() > 0){
					pathWithIndex = xpath;
					xpath = mepToSDOXpath(metaDataName);
					tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/"));
					xpath = pathWithIndex + tempXpath ;
				}else{
					xpath = mepToSDOXpath(metaDataName);
				}

				xpath = this.compositeRuntimeXpath(xpath);
				xpaths.add(xpath);
				
				return;
			}
			
			// Unbound nodes in an array context add no path of their own and only recurse.
			for (IMetaNode iMetaNode : children) {
				this._checkMiddleNode(iMetaNode, xpaths, xpath);
			}
		}
	}
	
	protected String compositeRuntimeXpath(String xpath){
		String result = xpath;
		// A null path, or one with no index, is returned unchanged.
		if(xpath == null || xpath.indexOf("]") == -1){
			return result;
		}
		String prefix;
		String profix;
		String mid;
		// Only the last [..] is rewritten: x/list[i2]/f becomes x/list["+i2+"]/f, which
		// concatenates the loop index inside the emitted string literal.
		int lastBegin = xpath.lastIndexOf("[");
		int lastEnd = xpath.lastIndexOf("]");
		prefix = xpath.substring(0,lastBegin);
		mid = xpath.substring(lastBegin + 1 , lastEnd);
		profix = xpath.substring(lastEnd + 1);
		result = prefix + "[\"+" + mid +  "+\"]" +profix; 
		return result;	
	}
	/**
	 * 处理下数组的表达式,表达式中的*需要用真实xpath的index 取代.
	 * */
	private static String arrayExpressionFillIndex(String expression, String xpathInInter) {
		// Replaces each "[*" in the expression with "[" and the index text inside the last [...] of
		// the xpath, so a "*" operator stays. For "a[i3]/b", the index is "i3". Comma-separated
		// expressions get the replacement part by part and are joined again. For example,
		// "x[*],y[*]" becomes "x[i3],y[i3]".
		if(expression != null && expression.length() > 0 && expression.indexOf("[*") != -1){
			int right = xpathInInter.lastIndexOf("]");
			int left = xpathInInter.lastIndexOf("[");
				String index = xpathInInter.substring(left+1,right);
				if(expression.indexOf(",") != -1){
					StringBuilder builder = new StringBuilder();
					String[] exps = expression.split(",");
					for(String exp : exps){
						builder.append(exp.replace("[*", "[" + index)).append(",");
					}
					expression = builder.substring(0, builder.length() -1);
					return expression;
				}
				
				expression = expression.replace("[*", "[" + index);
		}
		
		return expression;
	}
	
	protected void getContentValue(String xpath, String expression, String type) throws IOException{

		if(expression != null && expression.trim().length() > 0){
			// The xpath reaching here is already in runtime form, so the index text copied into
			// the expression carries the quote-plus pieces and is concatenated at run time.
			expression = arrayExpressionFillIndex(expression, xpath);
			// Emits valueN = operate(sdo, type, expression), which writeExpressionMeta then
			// consumes.
			this.writer
			.write("\n Object value" + this.count + " = operate("
					+ "sdo" + ",\"" + type + "\",\"" + expression
					+ "\");");
		}else{
			// With no expression, the value is read directly and defaults to ""; a null xpath
			// emits nothing.
			if(xpath!=null){
				this.writer.write("\n Object value"+ this.count +"= "+ "sdo" +".get(\""+xpath+"\") == null ? \"\" : "+"sdo" +".get(\""+xpath+"\");");
			}
		}
	
	}
	
}
