/*
 * Writes Java source statements that pack FIX fields into bytes, walking a FIX metadata tree and
 * sending the text to the inherited writer. _traversalFixStruct recurses through the tree: nodes
 * with metadata go to packMetaData, header nodes without metadata go to packSDOHeader, and both
 * hand off to processFieldData, which pads or length-prefixes each field using object2bytes for
 * the type conversion. The inherited count is raised once per emitted field, so each field's
 * generated locals (valueN, allbytesN, valueBytesN, lengthN) get a unique suffix. The emitted text
 * refers to variables sdo and out and to helpers such as operate, getBody and log, which must
 * exist where it is placed.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.BasePackerGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 编码器生成类
 */
public class FixPackerGeneratorHelper extends BasePackerGenerator{
	
	/**
	 * 代码生成对象
	 */
	private CodeTemplate code=null;
	/**
	 * fix元数据结构
	 */
	private IMetaNode struct=null;
	/**
	 * 日志记录对象
	 */
	private  MyLog log=MyLogHelper.getFactory().getLog(FixPackerGeneratorHelper.class);
	
	/**
	 * Charset name pasted into the generated getBytes calls; the constructor always overwrites
	 * this default with its argument.
	 */
	private String encoding="utf-8";
	
	/**
	 * 不参与生成的元数据属性
	 * 消息总长度
	 */
	public static final String TOTAL_LENGTH="totallength";
	/**
	 * 不参与生成的元数据属性
	 * 消息体长度
	 */
	private static final String BODY_LENGTH="bodylength";
	
	
	/**
	 * 不参与生成的元数据属性
	 */
	private static final String IS_MD5="md5";
	

	
	/**
	 * 构造器
	 * @param code 代码生成器
	 * @param fixStruct fix元数据节点
	 * @param sdoStruct sdo元数据节到
	 * @param encoding 编码格式
	 * @param javaFileName java文件名称
	 * @param writer 写流
	 * @throws IOException 写异常
	 */
	public FixPackerGeneratorHelper(CodeTemplate code,IMetaNode fixStruct,IMetaNode sdoStruct,String encoding,String javaFileName,Writer writer) throws IOException{
		// All generated statements go to writer; struct is the root against which
		// MetaStructHelper.getXpath resolves a node's path, and code is used only by the
		// store-mode branch of object2bytes.
		this.code=code;
		this.struct=fixStruct ;
		this.encoding=encoding;
		this.sdoRoot=sdoStruct;
		this.javaFileName=javaFileName;
		this.writer=writer;
	}
	
	
	/**
	 * Writes nothing and returns false; the code this class emits comes from _traversalFixStruct
	 * and the private methods it reaches.
	 */
	@Override
	public boolean generator() throws GenerationException {
		return false;
	}
	
	/**
	 * 遍历元数据节点，生成编码器主体代码
	 * @param node fix元数据结点
	 * @param xpath sdo结点路径
	 * @throws IOException 写文件异常
	 * @throws GenerationException 生成异常
	 */
	public void _traversalFixStruct(IMetaNode node,String xpath ) throws IOException, GenerationException {
		// Nodes with metadata are emitted and not descended into; nodes without metadata are
		// containers whose children are visited in list order, which fixes the byte order of the
		// packed message.
		IMetaData metaData=node.getMetaData();
		String isSdoheader=node.getAttributes().getProperty("isSdoHeader","false");
		boolean  sdoHeader=Boolean.parseBoolean(isSdoheader);
		Properties attrs=node.getAttributes();
		String type=attrs.getProperty("type");
		List<IMetaNode> children=node.getChildren();
		if(metaData!=null){
			String metaDataName=metaData.getMetaDataID();
			if(type==null || type.trim().length()==0){
				type=metaData.getAttribute("type");
			}
			
			// Ordinary fields take their SDO path from the metadata id alone, discarding the
			// incoming xpath; isSdoHeader fields take it from their position in the FIX tree.
			if(!sdoHeader){
				xpath=mepToSDOXpath(metaDataName);
			}else{
				String sdoheaderPath=MetaStructHelper.getXpath(node, struct);
				xpath=sdoheaderPath;
			}
		 
			this.packMetaData(node,false,"sdo",xpath);
		}else{
			if(sdoHeader){
				String sdoheaderPath=MetaStructHelper.getXpath(node, struct);
				// Each occurrence of MappingHelper.filterIndex(xpath) in the node's own path is
				// replaced by the incoming xpath, and the result is used for this node and passed
				// to its children.
				xpath=sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);
				this.packSDOHeader(node, "sdo", xpath);
			}
			for(IMetaNode iMetaNode:children){
				this._traversalFixStruct(iMetaNode,xpath);
			}
		}
		
	}
	
	/**
	 * 根据元数据节点属性生成编码器代码
	 * @param metaNode fix元数据节点
	 * @param sourceName sdo对象名称
	 * @param xpath sdo结点路径
	 * @throws IOException 写文件异常
	 */
	private void packSDOHeader(IMetaNode metaNode, String sourceName,String xpath) throws IOException {
		Properties attributes=metaNode.getAttributes();
		// Body-length nodes return before count is raised, so they use no suffix and write
		// nothing.
		String is_length_of_body=attributes.getProperty("is_body_length");
		if(is_length_of_body!=null && is_length_of_body.equalsIgnoreCase("true")){
			return ;
		}
		// Every later branch, the total-length return included, uses this new suffix; if count was
		// 3, this field's statements name value4, valueBytes4 and so on.
		count++;
		String expression=attributes.getProperty("expression");
		//如果消息总长度属性为真，则表示这个节点为消息总长度，其值在编码结束时统一写入到指定的消息字节数组内，不做生成
		String totallengthattr=attributes.getProperty(this.TOTAL_LENGTH,"false");
		//属性bodylength值为真，表示需记录消息体长度，这个值在编码结束时统一写入到的指定消息字节数组内
		String bodylengthattr=attributes.getProperty(BODY_LENGTH,"false");
		String ismd5=attributes.getProperty(IS_MD5,"false");
		//对于总长度节点，不写入到流
		if(totallengthattr.equalsIgnoreCase("true")){
			// The total-length check comes first, so a node marked both totallength and md5 is
			// still skipped.
			return ;
		}
		//打包消息体长度,仅写长度字段属性域，不写属性值
		else if(bodylengthattr.equalsIgnoreCase("true")){
			String lentStr=attributes.getProperty("length");
			// The node's length attribute is pasted in as source text; length 8 yields
			// FixHelper.getLenStr(getBody(sdo).length,8).
			writer.write("\n Object value"+count+" = FixHelper.getLenStr(getBody(sdo).length,"+lentStr+");");
		}else if(ismd5.equalsIgnoreCase("true")){
			writer.write("\n Object value"+count+" = MD5Util.getMsgDigestStr(getBody(sdo), MD5Util.MD5_ALGORITHM, 32);");
		}else if(expression!=null && expression.trim().length()>0){
			String type = attributes.getProperty("type","null");
			if(type.equals("null")){
				throw new IOException(metaNode+" has no attribute named type!");
			}
			writer.write("\n Object value"+count+"= operate(sdo,"+"\""+type+"\",\""+CodeTemplate.escapeLiteral(expression)+"\");");
		}else{
			if(xpath==null || xpath.trim().length()==0){
				xpath=MetaStructHelper.getXpath(metaNode,struct);
			}
			writer.write("\n Object value"+count+" = "+sourceName+".get(\""+xpath +"\");");
		}
		// Reached only from nodes without metadata, so processFieldData gets null and reads type
		// and length from the node attributes.
		this.processFieldData(metaNode, metaNode.getMetaData());
	}
	/**
	 * 生成代码
	 * @param metaNode 元数据节点  
	 * @param metaData 元数据
	 * @throws IOException 语句生成异常  
	 */
	private void processFieldData(IMetaNode metaNode,IMetaData metaData) throws IOException, NumberFormatException {
		// The generated code turns a missing value, or the text "null", into an empty string
		// before conversion.
		writer.write("\n if(value"+count+" == null || value"+count +".equals(\""+null+"\"))");
		writer.write("\n value"+count+"=\"\";");
		//获取属性对象
		Properties attributes=metaNode.getAttributes();
		//获取数据类型
		String type=attributes.getProperty("type");
		// Metadata type overrides the node type, while for length the node value wins unless
		// blank; if either ends up null an IOException names the field.
		if(metaData!=null){
			type=metaData.getAttribute("type");
		}
		String variableFlag=attributes.getProperty("variable_flag","0");
		String lengthDesc=attributes.getProperty("length");
		if(metaData!=null){
			lengthDesc=(lengthDesc==null || lengthDesc.trim().length()==0)?metaData.getAttribute("length"):lengthDesc;
		}
		if(type==null || lengthDesc==null){
			if(metaData!=null){
				String metaDataId=metaData.getMetaDataID();
				throw new IOException(metaDataId+" has no attribute "+"type"+" or "+"length" );		
			}else{
				throw new IOException(metaNode+" has no attribute "+"type"+" or "+"length" );
			}
		}
		// A non-numeric length throws NumberFormatException here, at generation time.
		int length=Integer.parseInt(lengthDesc);
		Properties metaAttrs = new Properties();
		if (metaData != null) {
			metaAttrs = metaData.getAttributes();
		}
		//通用域
		if(variableFlag.equals("0")){
			String lowerCase = type.toLowerCase();
			// For ascii the width doubles, so length 4 gives an 8-byte field.
			if(lowerCase.equalsIgnoreCase("ascii")){
				//扩大两倍
				length=2*length;
			}
			writer.write("\n byte[] valueBytes"+count+" = new byte["+length+"];");
			for(int i=0;i<length;i++){
				writer.write("\n valueBytes"+count+"["+i+"] = 0x20;");
			}
			object2bytes(lowerCase,attributes,metaAttrs);
			writer.write("\n if(allbytes"+count+".length > "+length+"){");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",0,"+length+");");
			writer.write("\n}");
			writer.write("else {");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",0,"+"allbytes"+count+".length);");
			writer.write("}");
		}else if(variableFlag.equals("2")){
			String lowerCase = type.toLowerCase();
			object2bytes(lowerCase,attributes,metaAttrs);
			// A two-digit prefix tells at most 99 bytes, so the value is cut to that as well.
			int maxLength=Math.min(2*length,99);
			//赋值字节长度
			writer.write("\n int length"+count+" = Math.min(allbytes"+count+".length, "+maxLength+");");
			//赋值字节数组
			writer.write("\n byte[] valueBytes"+count+" = new byte[2+length"+count+"];");
			//赋值字符串长度
			writer.write("\n String lengthStr"+count+" = String.valueOf(length"+count+");");
			// Two-digit length prefix: 5 bytes becomes "05", while 12 stays "12".
			writer.write("\n if (lengthStr"+count+".length() == 1) {");
			writer.write("\n lengthStr"+count+" = \"0\" + lengthStr"+count+";");
			writer.write("\n \t} else if (lengthStr"+count+".length() == 2) {");
			writer.write("\n lengthStr"+count+" = lengthStr"+count+";");
			writer.write("\n }");
			writer.write("\n byte[] lengthbytes"+count+" = lengthStr"+count+".getBytes();");
			// Copying two prefix bytes is enough because the value length never exceeds 99.
			writer.write("\n valueBytes"+count+"[0] = lengthbytes"+count+"[0];");
			writer.write("\n valueBytes"+count+"[1] = lengthbytes"+count+"[1];");
			// The copy is capped at twice the declared length, and at 99; for example, declared
			// length 10 allows up to 20 value bytes after the 2-byte prefix.
			writer.write("\n if(allbytes"+count+".length > "+maxLength+"){");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",2,"+maxLength+");");
			writer.write("\n} else{");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",2,"+"length"+count+");");
			writer.write("\n }");
		}else if(variableFlag.equals("3")){
			String lowerCase = type.toLowerCase();
			object2bytes(lowerCase,attributes,metaAttrs);
			// A three-digit prefix tells at most 999 bytes, so the value is cut to that as well.
			int maxLength=Math.min(2*length,999);
			//赋值字节长度
			writer.write("\n int length"+count+" = Math.min(allbytes"+count+".length, "+maxLength+");");
			//赋值字节数组
			writer.write("\n byte[] valueBytes"+count+" = new byte[3+length"+count+"];");
			//赋值字符串长度
			writer.write("\n String lengthStr"+count+" = String.valueOf(length"+count+");");
			writer.write("\n if (lengthStr"+count+".length() == 1) {");
			writer.write("\n lengthStr"+count+" = \"00\"+lengthStr"+count+";");
			writer.write("\n \t} else if (lengthStr"+count+".length() == 2) {");
			writer.write("\n lengthStr"+count+" = \"0\"+lengthStr"+count+";");
			writer.write("\n }");
			writer.write("\n byte[] lengthbytes"+count+" = lengthStr"+count+".getBytes();");
			writer.write("\n valueBytes"+count+"[0] = lengthbytes"+count+"[0];");
			writer.write("\n valueBytes"+count+"[1] = lengthbytes"+count+"[1];");
			writer.write("\n valueBytes"+count+"[2] = lengthbytes"+count+"[2];");
			writer.write("\n if(allbytes"+count+".length > "+maxLength+"){");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",3,"+maxLength+");");
			writer.write("\n} else{");
			writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",3,"+"length"+count+");");
			writer.write("\n }");
		}
		// Each field is written to out as soon as it is built, so fields appear in traversal
		// order.
		writer.write("\n out.write(valueBytes"+count+",0,valueBytes"+count+".length);");
	}
	
	/**
	 * 判断数据格式
	 * @param nodeAttrs  fix结构属性
	 * @param metadataAttrs  SDO元数据属性
	 * @return  是否是日期类型
	 */
	private boolean isDateType(Properties nodeAttrs, Properties metadataAttrs) {
		// Node type is checked before metadata type, case-insensitively; a missing type just fails
		// that check.
		String type = (String) nodeAttrs.get("type");
		if("date".equalsIgnoreCase(type)) {
			return true;
		}
		type = (String) metadataAttrs.get("type");
		if("date".equalsIgnoreCase(type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 生成代码对象到字节数组的转换代码
	 * @param lowerCase 对象类型
	 * @param nodeAttrs 结点属性
	 * @param metadataAttrs 元数据属性
	 * @throws IOException 写流异常
	 */
	private void object2bytes(String lowerCase,Properties nodeAttrs,Properties metadataAttrs) throws IOException{
		// allbytesN starts empty, so a branch that emits nothing, such as an unsupported type,
		// leaves the field all spaces in fixed width, or zero-length behind "00" or "000".
		writer.write("\n byte[] allbytes" +count+" = new byte[0];");
		String formatAttr = nodeAttrs.getProperty("format");
		String storeMode = nodeAttrs.getProperty("store-mode");
		// A format attribute outranks store-mode and type; dates go through SimpleDateFormat,
		// other values through String.format, with the pattern pasted in verbatim.
		if(formatAttr!=null && formatAttr.trim().length()>0){
			if(isDateType(nodeAttrs,metadataAttrs)) {
				writer.write("\n try{");
				writer.write("\n allbytes" +count+" = new SimpleDateFormat(\""+formatAttr+"\").format(value"+count+").getBytes(\""+encoding+"\");");
				// On failure the generated code only logs and allbytesN stays empty; a null value,
				// already turned into "", makes SimpleDateFormat.format throw and lands here.
				writer.write("\n }catch(Throwable e){");
				writer.write("\n log.info(\"parse date field failed!\");");
				writer.write("\n}");
			}else {
				writer.write("\n allbytes" +count+" = String.format("+"\""+formatAttr+"\", value"+count+").getBytes(\""+encoding+"\");");
			}
		}else if(storeMode!=null){
			//使用强制存储模式生成数据转换语句
			writer.write("IDataStoreMode storeMode"+count+"=null;");
			// The store mode is looked up by name when the generated code runs, and its toBytes
			// converts the value using a MetaDataDataType built from the type and copied
			// attributes.
			writer.write("\n storeMode"+count+"= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+storeMode+"\");");
			// A node with its own length copies only node attributes; otherwise node and metadata
			// attributes are merged, node values winning.
			if(nodeAttrs.containsKey("length")){
				code.copyProperties("attrs"+count, nodeAttrs);
			}else if(metadataAttrs!=null){
				code.copyProperties("attrs"+count, merge(nodeAttrs,metadataAttrs));
			}else{
				log.error("attribute named length of metanode and metadata are both null!");
			}
			writer.write("\n MetaDataDataType dataType"+count+" = new MetaDataDataType("+"\""+lowerCase+"\""+",attrs"+count+");");
			writer.write("\n allbytes"+count+" = storeMode"+count+".toBytes(value"+count+",dataType"+count+");");
		}else if(lowerCase.equals("string")||lowerCase.equalsIgnoreCase("char")){
			// Without format or store-mode the lowercased type picks the conversion, so "String"
			// and "string" both cast to String before encoding.
			writer.write("\n allbytes" +count+" = ((String)value"+count+").getBytes(\""+encoding+"\");");
		}else if(lowerCase.equals("int")||lowerCase.equals("float")||lowerCase.equals("double")||lowerCase.equals("long")){
			writer.write("\n allbytes" +count+" = String.valueOf(value"+count+").getBytes(\""+encoding+"\");");
		}else if(lowerCase.equalsIgnoreCase("ascii")){
			writer.write("\n allbytes" +count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.char2asciiHex(((String)value"+count+").getBytes(\""+encoding+"\"));");
		}else if(lowerCase.equalsIgnoreCase("binary")){
			writer.write("\n allbytes" +count+" = BinaryConvert.binary2bcd((String)value"+count+");");
		}else if(lowerCase.equalsIgnoreCase("date")){
			writer.write("\n allbytes" +count+" = value"+count+".toString().getBytes(\""+encoding+"\");");
		}else{
			log.error("unsupport metadata type "+lowerCase);
		}
	}
	
	/**
	 * 将节点属性和元数据属性合并
	 * @param nodeAttrs 结点属性
	 * @param metaAttrs 元数据属性
	 * @return 合并结果
	 */
	private Properties merge(Properties nodeAttrs,Properties metaAttrs){
		// Node entries are put into metaAttrs itself and that object is returned; node length=6
		// over metadata length=10 gives length=6.
		if(nodeAttrs!=null){
			Set<Map.Entry<Object,Object>> entrySet=nodeAttrs.entrySet();
			for(Map.Entry<Object,Object> entry:entrySet){
				Object key=entry.getKey();
				Object value=entry.getValue();
				metaAttrs.put(key,value);
			}
		}
			return metaAttrs;
	}
	
	/**
	 * 根据元数据节点生成编码代码
	 * @param metaNode 元数据节点
	 * @param bePattern 模式性数据
	 * @param sourceName 源数据名称
	 * @param xpath sdo结点路径
	 * @throws IOException 写流异常
	 */
	private void packMetaData(IMetaNode metaNode, boolean bePattern, String sourceName, String xpath) throws IOException {
		// Same body-length skip as packSDOHeader, again before count is raised.
		String is_length_of_body=metaNode.getAttributes().getProperty("is_body_length");
		if(is_length_of_body!=null && is_length_of_body.equalsIgnoreCase("true")){
			return ;
		}
		count++;
		IMetaData metaData=metaNode.getMetaData();
		String metaDataId=metaData.getMetaDataID();
		String expression = metaNode.getAttributes().getProperty("expression");
		if(expression != null && expression.trim().length()>0){
			String type = metaNode.getAttributes().getProperty("type", "null");
			// Node type is preferred and metadata type is the fallback, the reverse of
			// processFieldData's rule.
			type = type.equals("null")?metaData.getAttribute("type"):type;
			writer.write("\n Object value"+count+"= operate(sdo,"+"\""+type+"\",\""+CodeTemplate.escapeLiteral(expression)+"\");");
		}else{
			//如果xpath为空，直接通过元数据id，调用元数据源的get(String)方式取得数据
			if(xpath==null || xpath.trim().length()==0){
				xpath=mepToSDOXpath(metaDataId);
			}
			if(bePattern==false){
				writer.write("\n Object value"+count+" = "+sourceName+".get(\""+xpath +"\");");
			}else{
				writer.write("\n Object value"+count+" = "+sourceName+".get(\""+metaDataId +"\");");
			}
		}
		this.processFieldData(metaNode, metaData);
	}


	/**
	 * Both this and init are no-ops in this class.
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model)throws PatternOperationException, IOException, GenerationException {
		
	}


	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {
		
	}
	
	
	
}
