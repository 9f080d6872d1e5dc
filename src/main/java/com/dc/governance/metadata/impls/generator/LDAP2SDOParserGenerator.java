/*
 * Generates and compiles Java source for a parser that copies values from a Map, held in the
 * context under originalData, into a new service data object, following the source tree given to
 * init. parseMetaDataNode sends each node to dealArrayNode, dealStruct or parseFieldNode. Structs
 * and array rows pass the name of their emitted map as data, so nested fields read from that map
 * instead of the top-level one. Array loops splice their index variable into the xpath text, so
 * each row is written to its own indexed SDO path. count and arrayIndex keep emitted variable
 * names unique.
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

public class LDAP2SDOParserGenerator extends BaseParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(JcoData2SDOParserGenerator.class);
	protected IMetaNode fixMetaStruct;
	protected String encoding = "UTF-8";
	protected CodeTemplate code = null;

	/**
	 * Numbers array loops separately from count, giving each tableList, size, i and rowData
	 * variable its own suffix.
	 */
	private int arrayIndex = 0;
	
	/**
	 * The writer is closed in finally whether or not writing failed, and close errors are ignored.
	 * Compiling starts only after that, and any failure becomes a GenerationException.
	 */
	public boolean generator() throws GenerationException {
		
		try {
			generateCommonImportDeclare();
			
			writer.write("\n public class " + javaFileName +" implements IParser{");
			generateInterfaceMethodDeclare();
			
			generatorParseMethodBody();
			writer.write("\n}");
			
			writer.write("\n}");
			writer.flush();
		} catch (Exception e){
			e.printStackTrace();
			String string = "Fix2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e,string);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		
		try{
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch(Exception e){
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e,string);
		}
	}
	
	@Override
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
	}
	
	/**
	 * The generated parser expects a Map under originalData in the context; top-level fields and
	 * structs are looked up in it by node name.
	 */
	private void generatorParseMethodBody() throws IOException{
		
		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		writer.write("\n Map<String, Object> orignaldata = (Map<String, Object>)context.getLocalizedValue(\"originalData\");");

		parseMetaDataNode(fixMetaStruct,"sdo","",null);
		
		writer.write("\n return sdo;");
	}
	
	/**
	 * The type comes from the node, else from its metadata. A metadata node with no type at all is
	 * treated as a container, and only its children are visited. A node without metadata is never
	 * emitted as a field, only as a struct or through its children. Arrays are checked before
	 * is_struct.
	 */
	private void parseMetaDataNode(IMetaNode node,String sdoName, String xpath,String data) throws IOException{
		if(xpath!=null && xpath.trim().length() >0){
			xpath = xpath + "/" + node.getMetaNodeName();
		}
		
		List<IMetaNode> children = node.getChildren();
		Properties attributes = node.getAttributes();
		String type="";
        IMetaData metaData = node.getMetaData();
        type = attributes.getProperty("type");
        String is_struct = attributes.getProperty("is_struct","false");
        if(metaData!=null){
        	if(type == null){
        		type = metaData.getAttribute("type");
        	}
        	if(type !=null){
        		if(isArrayNode(node)){
        			dealArrayNode(node, attributes, xpath, data);
        		}else if("true".equals(is_struct)){
        			dealStruct(node, sdoName, xpath, data);
        		}else{
        			parseFieldNode(node,sdoName,xpath,data);
        		}
        	}else{
        		for(IMetaNode iMetaNode : children) {
        			parseMetaDataNode(iMetaNode,sdoName,xpath,data);
        		}
        	}
        
        }else{
        	if("true".equals(is_struct)){
    			dealStruct(node, sdoName, xpath, data);
        	}else{
				for (IMetaNode iMetaNode : children) {
					parseMetaDataNode(iMetaNode, sdoName, xpath, data);
				}
        	}
        
        }
	}
	
	/**
	 * Children are emitted inside a null check on the struct map, so a missing struct skips every
	 * field in it. curIndex holds the number because the child calls advance count.
	 */
	private void dealStruct(IMetaNode node,String sdoName, String xpath,String data)throws IOException{
		count++;
		
		List<IMetaNode> children = node.getChildren();
		String nodeName  = node.getMetaNodeName();
		
		if(data != null){
			writer.write("\n Map<String, Object>  structure"+count+" = (Map<String, Object>)"+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n Map<String, Object> structure"+count+"  = (Map<String, Object>)orignaldata.get(\""+nodeName+"\"); ");
		}
		
		int curIndex = count;
		writer.write("\n if (structure"+curIndex+" != null){");
		for(IMetaNode iMetaNode : children) {
			parseMetaDataNode(iMetaNode,"sdo",xpath,"structure"+curIndex);
		}
		writer.write("\n }");
	}
	
	/**
	 * At top level the path comes from metadataid, with arraymappingindex applied when present. A
	 * null value emits no set call, so that SDO path is left untouched.
	 */
	private void parseFieldNode(IMetaNode fieldNode,String sdoName,String xpath,String data) throws IOException {
		count++;	
		String nodeName  = fieldNode.getMetaNodeName();
		Properties attributes = fieldNode.getAttributes();
		String metaDataid = attributes.getProperty("metadataid");
		IMetaData metaData2 = fieldNode.getMetaData();
		IMetaData metadata = metaData2;
        String type = attributes.getProperty("type");
        type = (type==null || type.trim().length() == 0) ? metadata.getAttribute("type") : type;
		if (xpath != null && xpath.trim().length() == 0) {
			xpath = mepToSDOXpath(metaDataid);
			String indexAttr = attributes.getProperty("arraymappingindex");
			if(indexAttr != null){
				xpath = MetaStructHelper.mepToSDOWithIndex(xpath, indexAttr);
			}
		}else if(xpath != null && xpath.indexOf("[")!=-1){
			// Inside an array the row indexes are carried into the SDO path of the metadataid.
			xpath = JcoData2SDOParserGenerator.indexSDOXpath(xpath, mepToSDOXpath(metaDataid));
		}
		writer.write("\n String xpath"+count+" = \""+xpath+"\";");
		if(data != null ){
			writer.write("\n Object value"+count+"  = "+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n Object value"+count+"  = orignaldata.get(\""+nodeName+"\"); ");
		}
		writer.write("\n  if(value"+count+" !=null){");
		writer.write("\n  "+sdoName+".set(xpath"+count+" ,value"+count+");"   );		
		writer.write("\n }");
	}
	
	/**
	 * The child path closes the emitted string literal and concatenates the loop variable. With
	 * xpath a/b and current 2, a child c gets the text a/b[" + i2 +"]/c, which goes through
	 * indexSDOXpath and, inside the quotes of the emitted code, yields a separate path for each
	 * row. A null or empty list emits no rows, and each row must be a Map.
	 */
	private void dealArrayNode(IMetaNode node,Properties attributes, String xpath,String data)throws IOException{
		List<IMetaNode> children = node.getChildren();
		if(xpath == null || xpath.equals("")){
			xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
		}else if(xpath.indexOf("[")!=-1){
			xpath = JcoData2SDOParserGenerator.indexSDOXpath(xpath, mepToSDOXpath(attributes.getProperty("metadataid")));
		}
		String nodeName = node.getMetaNodeName();
		// current keeps this array's number while nested arrays advance arrayIndex.
		int current = ++arrayIndex;
		
		// These declarations use arrayIndex, which equals current until the child nodes below are
		// emitted.
		if(data != null){
			 writer.write("\n List  tableList"+arrayIndex+" = (List)"+data+".get(\""+nodeName+"\"); ");
		}else{
			writer.write("\n List  tableList"+arrayIndex+" = (List)orignaldata.get(\""+nodeName+"\"); ");
		}
		writer.write("\n if (tableList"+arrayIndex+"!=null){");
		writer.write("\n int size"+arrayIndex+" =  tableList"+arrayIndex+".size();");
		writer.write("\n if (size"+arrayIndex+" > 0) { ");
		writer.write("\n for(int i"+arrayIndex+" = 0; i"+arrayIndex+" < size"+arrayIndex+"; i"+arrayIndex+"++){");
		writer.write("\n  Map<String, Object>  rowData"+arrayIndex+" = (Map<String, Object>)tableList"+arrayIndex+".get(i"+arrayIndex+");");
		
		for(IMetaNode iMetaNode : children) {
			parseMetaDataNode(iMetaNode,"sdo",xpath+"[" + "\" + i"+current+" +\"]","rowData"+current);
		}
		writer.write("\n }");
		writer.write("\n }");
		writer.write("\n }");
	}


	protected void patternOperate(IMetaNode arg0, String arg1)
			throws PatternOperationException, IOException, GenerationException {
	}

	/**
	 * Reads the root's store-mode attribute into encoding and sets isParse. An IOException from
	 * super.init() is printed, not thrown, and code is created after that call, so it takes writer
	 * as that call leaves it.
	 */
	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.fixMetaStruct = sourceStruct;
		sdoRoot = desStruct;
		String property = fixMetaStruct.getAttributes().getProperty("store-mode");
		encoding = property==null ? encoding : property;
		
		this.javaFileName = javaFileName;
		
		try {
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		code= new CodeTemplate(writer);
		isParse = true;
	}
	
	/**
	 * True only when the type, taken from the node or else from its metadata, equals is_struct
	 * ignoring case; with no node type and no metadata it is false.
	 */
	protected boolean isStructNode(IMetaNode node) {
		String nodeType = node.getAttributes().getProperty("type");
		nodeType = (nodeType==null || nodeType.trim().length() == 0) ?"" : nodeType;
		
		switch(nodeType.length()){
		case 0:
			IMetaData metaData = node.getMetaData();
			if(metaData ==null){
				return false;
			}
			nodeType = metaData.getAttribute("type");
			break;
		default:
			break;
	}
	
		if("is_struct".equalsIgnoreCase(nodeType)){
			return true;
		}
		return false;
	}
	
}
