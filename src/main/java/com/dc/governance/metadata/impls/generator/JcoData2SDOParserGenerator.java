/*
 * Generates and compiles a parser that copies values from a nested map of original data into a new
 * SDO. The generated parse body reads that map from the context under "originalData" and then
 * walks the source structure. For each node, parseMetaDataNode picks dealArrayNode, dealStruct or
 * parseFieldNode, and these call back into it for the node's children. Every emitted local is
 * numbered by count or arrayIndex. The data argument names the map variable for the current level,
 * so nested structs and table rows read from their own map. init must run first to set the source
 * structure, the target and the writer.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * 根据JCo数据结构生成转换为SDO的解析器代码
 * 
 */
public class JcoData2SDOParserGenerator extends BaseParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(
			JcoData2SDOParserGenerator.class);
	protected IMetaNode fixMetaStruct;
	protected String encoding = "UTF-8";
	/**
	 * Wraps the writer; it is built in init after the base init has run.
	 */
	protected CodeTemplate code = null;
	private int arrayIndex = 0;

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write("\n public class "+javaFileName+" implements IParser{");
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			// These close the parse method and then the class.
			writer.write("\n}");
			writer.write("\n}");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String string = "Fix2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e, string);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {

			}
		}

		try {
			// Only this single class is compiled.
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e, string);
		}
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
	}
	
	private void generatorParseMethodBody() throws IOException{
		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		writer.write("\n Map<String, Object> orignaldata = (Map<String, Object>)context.getLocalizedValue(\"originalData\");");
		// The walk starts with an empty xpath and no data variable, so top-level nodes read from
		// orignaldata and fields outside arrays take their target path from metadataid.
		parseMetaDataNode(this.fixMetaStruct,"sdo","",null);
		writer.write("\n return sdo;");
	}
	
	/**
	 * 
	 * @param node
	 *            输入的meta节点
	 * @param sdoName
	 *            当前赋值的sdo名
	 * @param xpath
	 *            目标sdo的xpath,如果是数组类型，则需要加上[*],* 是int类型
	 */
	private void parseMetaDataNode(IMetaNode node,String sdoName,String xpath,String data)throws IOException{
		// The node name is appended only to a non-empty xpath, so the path stays empty at top
		// level and inside top-level structs. Example: xpath a/b[" + i1 +"] with node c gives
		// a/b[" + i1 +"]/c.
		if(xpath!=null&&xpath.trim().length()>0){
			xpath = xpath+"/"+node.getMetaNodeName();
		}
		List<IMetaNode> children = node.getChildren();
		Properties attributes = node.getAttributes();
		IMetaData metaData = node.getMetaData();
		String type = attributes.getProperty("type");
		if(metaData!=null){
			// A type attribute takes precedence over the metadata's type.
			type = type==null?metaData.getAttribute("type"):type;
			// Typed nodes are tested as arrays first, then as structs, and otherwise handled as
			// plain fields. Untyped nodes act only as containers, and their children are walked
			// with the same xpath and data.
			if(type!=null){
				if(this.isArrayNode(node)){
					dealArrayNode(node,attributes,xpath,data);
				}else  if(this.isStructNode(node)){
					dealStruct( node, sdoName, xpath,data);
				}else{
					parseFieldNode( node, sdoName, xpath,data);
				}
			}else{
				for (IMetaNode iMetaNode : children) {
					parseMetaDataNode(iMetaNode,sdoName,xpath,data);
				}
			}
		}else{
			// Without metadata, only struct nodes are handled directly; every other node is
			// treated as a container.
			if(type!=null&&isStructNode(node)){
				dealStruct( node, sdoName, xpath,data);
			}else{
				for (IMetaNode iMetaNode : children) {
					parseMetaDataNode(iMetaNode,sdoName,xpath,data);
				}
			}
		}
		
	}
	/**
	 * 处理结构节点
	 * @param node
	 * @param sdoName
	 * @param xpath
	 * @throws IOException
	 */
	private void dealStruct(IMetaNode node, String sdoName, String xpath,String data)
			throws IOException {
		// count gives the struct map a unique local name. curIndex keeps that number because the
		// recursive calls below advance count.
		count++;
		List<IMetaNode> children = node.getChildren();
		String nodeName = node.getMetaNodeName();
		if(data!=null){
			writer.write("\n Map<String, Object>  structure"+count+" = (Map<String, Object>)"+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n Map<String, Object> structure"+count+"  = (Map<String, Object>)orignaldata.get(\""+nodeName+"\"); ");
		}
		int curIndex = count;
		for (IMetaNode iMetaNode : children) {
			// Children read from this struct's map and always write to the single sdo variable.
			parseMetaDataNode(iMetaNode,"sdo",xpath,"structure"+curIndex);
		}
	}
	
	private void parseFieldNode(IMetaNode fieldNode,String sdoName,String xpath,String data)throws IOException{
		count++;
		String nodeName = fieldNode.getMetaNodeName();
		Properties attributes = fieldNode.getAttributes();
		String metaDataid = attributes.getProperty("metadataid");
		IMetaData fieldMetaData = fieldNode.getMetaData();
		IMetaData metadata = fieldMetaData;
		String type = attributes.getProperty("type");
		type = type==null||type.trim().length()==0?metadata.getAttribute("type"):type;
		// An empty xpath marks a field outside any array: its target path comes from metadataid,
		// with the arraymappingindex attribute applied by mepToSDOWithIndex when it is set. An
		// xpath containing "[" marks a row field, so the row indexes are put into the metadataid
		// path. Any other xpath is used as built.
		if(xpath!=null&&xpath.trim().length()==0){
			xpath = mepToSDOXpath(metaDataid);
			String indexAttr = attributes.getProperty("arraymappingindex");
			if(indexAttr!=null){
				xpath = MetaStructHelper.mepToSDOWithIndex(xpath, indexAttr);
			}
		}else if(xpath!=null&&xpath.indexOf("[")!=-1){
			//将数组索引带入目标sdo的xpath
			String sdoPath = mepToSDOXpath(metaDataid);
			xpath = indexSDOXpath(xpath, sdoPath);
		}
		
		// The xpath is pasted into a string literal. Inside rows it contains " + iN +" pieces,
		// which turn the literal into a concatenation with the loop counter, e.g. "a/b[" + i1
		// +"]/c".
		writer.write("\n String xpath"+count+" = \""+xpath+"\";");
		if(data!=null){
			writer.write("\n Object value"+count+"  = "+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n Object value"+count+"  = orignaldata.get(\""+nodeName+"\"); ");
		}
		// Null values, including keys missing from the map, are not set, so the SDO is left
		// untouched at that path.
		writer.write("\n  if(value"+count+" !=null){");
		writer.write("\n  "+sdoName+".set(xpath"+count+" ,value"+count+");");
		writer.write("\n }");
	}
	
	/**
	 * Example: with xpath "a/b[\" + i1 +\"]/c" and sdoPath "a/b/c", the prefix "a/b" is replaced
	 * by "a/b[\" + i1 +\"]", so the row index lands in the generated string; the indexes of outer
	 * rows are kept as well.
	 */
	static String indexSDOXpath(String xpath, String sdoPath){
		String sdoarraypath = xpath.substring(0, xpath.lastIndexOf("]")+1);
		String arraypath = sdoarraypath.replaceAll("\\[[^\\]]*\\]", "");
		// If the plain prefix does not occur in sdoPath, replace finds nothing and sdoPath is
		// returned unchanged.
		return sdoPath.replace(arraypath, sdoarraypath);
	}
	
	private void dealArrayNode(IMetaNode node,Properties attributes,String xpath,String data)throws IOException{
		List<IMetaNode> children = node.getChildren();
		String sdoPath = mepToSDOXpath(attributes.getProperty("metadataid"));
		// An array inside a row keeps the indexes of the rows around it.
		xpath = xpath!=null&&xpath.indexOf("[")!=-1 ? indexSDOXpath(xpath, sdoPath) : sdoPath;
		String nodeName = node.getMetaNodeName();
		// arrayIndex numbers the list, size, loop and row locals so nested arrays do not clash;
		// current keeps this array's number while nested arrays advance it.
		int current = ++arrayIndex;
		if(data!=null){
			writer.write("\n List  tableList"+arrayIndex+" = (List)"+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n List  tableList"+arrayIndex+" = (List)orignaldata.get(\""+nodeName+"\"); ");
		}
		
		// The loop runs only for a non-empty list, and each row must be a map. Example: the first
		// array with path list gives its children the xpath list[" + i1 +"] and the data rowData1.
		writer.write("\n int size"+arrayIndex+" =  tableList"+arrayIndex+".size();");
		writer.write("\n if (size"+arrayIndex+" > 0) { ");
		writer.write("\n for(int i"+arrayIndex+" = 0; i"+arrayIndex+" < size"+arrayIndex+"; i"+arrayIndex+"++){");
		writer.write("\n  Map<String, Object>  rowData"+arrayIndex+" = (Map<String, Object>)"+"tableList"+arrayIndex+".get(i"+arrayIndex+");");
		for (IMetaNode iMetaNode : children) {
			parseMetaDataNode(iMetaNode,"sdo",xpath+"["+"\" + i"+current+" +\"]","rowData"+current);
		}
		// These close the row loop and then the size check.
		writer.write("\n }");
		writer.write("\n }");
	}
	
	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {		
	}

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.fixMetaStruct = sourceStruct;
		this.sdoRoot = desStruct;
		String property = fixMetaStruct.getAttributes().getProperty(
				"store-mode");
		// A missing store-mode attribute keeps the UTF-8 default.
		encoding = property == null ? encoding : property;
		this.javaFileName = javaFileName;
		try {
			// An IOException from the base init is printed and not rethrown.
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		code = new CodeTemplate(writer);
		isParse = true;
	}
	
	

	
	/**
	 * Reads the type attribute and falls back to the metadata's type when the attribute is null or
	 * blank; a node with no metadata is not a struct. Only "is_struct", in any case, counts.
	 * Example: an empty attribute with metadata type IS_STRUCT gives true.
	 */
	protected boolean isStructNode(IMetaNode node){
		String nodeType = node.getAttributes().getProperty("type");
		nodeType = (nodeType==null||nodeType.trim().length()==0)?"":nodeType;
		IMetaData metaData;
		switch (nodeType.length()) {
		case 0:
			metaData = node.getMetaData();
			if(metaData==null){
				return false;
			}
			nodeType = metaData.getAttribute("type");
			break;
		default:
			break;
		}
		if(nodeType.equalsIgnoreCase("is_struct")){
			return true;
		}
		return false;
	}

	

}
