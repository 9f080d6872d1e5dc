/*
 * Generates, writes and compiles Java source for a parser that turns a byte message into a service
 * data object. Fixed-length fields are read first at a moving offset, and the rest of the message
 * goes to processKV as key-value text. init must run first; it stores the source tree, the
 * encoding and the CodeTemplate that generator then uses. generatorParserMethodBody walks the tree
 * through iterateNodes. Metadata fields with ftype become readBytes plus processFixedField calls,
 * while other metadata fields and structs become OperationFactor entries in the generated kvmap,
 * keyed by lower-cased name; the count field keeps every emitted attrs variable name unique.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class KV2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator{
	private static Logger log = Logger.getLogger(KV2SDOParserGenerator.class);
	/**
	 * Charset of incoming messages: UTF-8 unless the source root has an encoding attribute, and
	 * any other value makes the generated parser re-encode the bytes to UTF-8 first.
	 */
	private String encoding = "UTF-8";
	/**
	 * Built over writer in init and used to emit the attrs Properties copies.
	 */
	protected CodeTemplate code; 
	/**
	 * Root of the source tree that generatorParserMethodBody walks.
	 */
	IMetaNode fixMetaStruct;	
	private static final String STATUS_CHECK = "STATUS_CHECK";
	private static final String STORE_MODE = "store-mode";	
	private static final String EXPRESSION = "expression";
	private static final String LENGTH = "length";
	private static final String BYTELENGTH = "bytelength";	
	/**
	 * Static, so all instances share it; each init call overwrites it, with null when the root has
	 * no globalSpitFlag attribute.
	 */
	private static String global_spit_flag = null;
	private StringBuilder sb_constor = new StringBuilder();
	
	/**
	 * Keeps the destination root as sdoRoot. An IOException from the super.init() inside the try
	 * is logged, not thrown, and code is created only after that call, so it takes writer as that
	 * call leaves it.
	 */
	public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException{
		super.init();
		fixMetaStruct = sourceStruct;
		sdoRoot = desStruct;
		
		String property = fixMetaStruct.getAttributes().getProperty("encoding");
		encoding = property != null ? property : encoding;
		
		property = fixMetaStruct.getAttributes().getProperty("globalSpitFlag");
		global_spit_flag = property != null ? property : null;
		
		this.javaFileName = javaFileName;
		
		try {
			super.init();
		} catch (IOException e) {
			log.error(e, e);
		}
		
		code=new CodeTemplate(writer);
		
	}
	@Override
	public void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		w("import com.dc.esb.container.exception.EsbException;");
	}
	
	@Override
	public boolean generator() throws GenerationException {
		if(log.isInfoEnabled()){
			log.info("Kv2SdoParserGenerator.generator");
		}
		
		try{
			generateCommonImportDeclare();
			
			w("@SuppressWarnings(\"unchecked\")");
			w("public class " + javaFileName +" extends Fix2SDOParser implements IParser{");
			w("private static  MyLog log = MyLogHelper.getFactory().getLog(" + javaFileName + ".class);");
			w("	public IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
			generatorParserMethodBody();
			w("}");
			this.generateConstructor();
			w("}");
			writer.flush();
			writer.close();
		} catch(IOException e ){
			String string = "SOP2SDOParserGenerator execute method generator failed!";
			log.error(string,e);
			throw new GenerationException(e,string);
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
		
		try{
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch(Exception e){
			String string = "load and instance class failed!";
			log.error(string,e);
			throw new GenerationException(e,string);
		}
	}
	
	/**
	 * Declares kvmap, the instance map that the parse body fills with OperationFactor entries and
	 * passes to processKV; the constructor itself is empty.
	 */
	protected void generateConstructor() throws IOException {
		w("\n Map kvmap = new HashMap();");
		w("\n public " + javaFileName + "() {");
			
		w("\n  }");
	}
	
	/**
	 * The generated code decodes byteMsg in the configured charset and re-encodes it as UTF-8, so
	 * later code can pass utf-8 to processKV. If the charset is unknown, the error is printed and
	 * the bytes are left as they were.
	 */
	private void transferEncoding() throws IOException{
		writer.write("\n try {");
		writer.write("\n byteMsg = new String(byteMsg,\"" + encoding + "\").getBytes(\"utf-8\");");
		writer.write("\n } catch (UnsupportedEncodingException e1) {");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n }");
	}
	
	/**
	 * Order matters: iterateNodes emits fixed reads that advance currentIndex, and
	 * generateProcessKV must follow so it sees only the bytes left after them. In the generated
	 * code an EsbException is logged and swallowed while vaildpacket stays false. Any other
	 * exception is rethrown as ParserException naming dealFieldName, and the finally block drops
	 * byteMsg and calls clear().
	 */
	private void generatorParserMethodBody() throws IOException, GenerationException{
		this.w("AtomicInteger currentIndex= new AtomicInteger(0);");
		this.w("String dealFieldName=null;");
		this.w("byte[] tempBytes=null;");
		this.w("//为true则如果上送报文长度不够，则抛异常");
		this.w("//为false则如果上送报文长度不够，则读取多少就处理多少");
		this.w("boolean vaildpacket = false;");
		this.w("IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		// Compared ignoring case, so utf-8, UTF-8 and utf8 all skip re-encoding.
		if(!(encoding.equalsIgnoreCase("utf-8")|| encoding.equalsIgnoreCase("utf8") )){
			transferEncoding();
		}	
		
		
		w("try{");
		w("/*******************the method start**********************/");
		iterateNodes(fixMetaStruct,"sdo","");
		generateProcessKV();			
		w("/********************the method end*********************/");

		w("}catch(EsbException e){");
		w("if(vaildpacket){");
		w("throw new com.dc.governance.metadata.interfaces.exception.ParserException(e);");
		w("}else{");
		w("log.error(e);");
		w("}");
		w("}");		
		w("catch(Exception e){");
		w("log.error(e,e);");
		w("throw new com.dc.governance.metadata.interfaces.exception.ParserException(e+\"parse field error:[\"+dealFieldName+\"]\");");
		w("}finally{");
		w("byteMsg = null;");
		w("clear();");
		w("}");
		w("finishOperation(sdo,context);");
		w("return sdo;");
	}
	
	/**
	 * Reads everything from currentIndex to the end: for a 100-byte message whose fixed fields
	 * took 20 bytes, 80 bytes go to processKV. The charset is fixed to utf-8 because
	 * transferEncoding has already converted other encodings.
	 */
	public void generateProcessKV() throws IOException{

		StringBuilder c = new StringBuilder();
		c.append("\n tempBytes = readBytes(byteMsg.length - currentIndex.get(),byteMsg, currentIndex);");
		c.append("\n processKV(sdo,kvmap,tempBytes,\"utf-8\");");
		w(c.toString());
	}
	
	private void iterateNodes(IMetaNode node, String sdoName, String xpath) throws IOException, GenerationException{
		checkNode(node);
		// Only a non-empty path is extended. generatorParserMethodBody passes an empty one and
		// children receive it unchanged, so every path reaching parseMetaNode from here is empty
		// and gets mapped from metadataid.
		if(xpath != null && xpath.trim().length()>0){
			xpath = xpath + "/" + node.getMetaNodeName();
		}
		Properties localAttrs = node.getAttributes();
		IMetaData metaData = node.getMetaData();
		String isSdoheader = localAttrs.getProperty("isSdoHeader","false");
		boolean sdoHeader = Boolean.parseBoolean(isSdoheader);
		String localNodeName = node.getMetaNodeName();
		if (metaData != null) {
			// Metadata arrays are not read here; they are registered like structs.
			if (isMetaArray(node)) {
				parseLocalStructNode(node);
			}else {
				parseMetaNode(node, xpath);
			}
		}else{
			if(log.isDebugEnabled()){
				log.debug("字段["+localNodeName+"]是非元数据字段");
			}
			if(sdoHeader){
				parseHeader(node, xpath);
				return;
			}else if("true".equals(localAttrs.get("is_struct"))){
				parseLocalStructNode(node);
				return;
			}else{
				List<IMetaNode> children = node.getChildren();
				for (IMetaNode child : children) {
					iterateNodes(child, sdoName, xpath);
				}
				return;
			}
		}
	}
	
	/**
	 * Emits a read that only moves currentIndex past the header; the bytes are not kept. A missing
	 * length reads 0 bytes.
	 */
	private void parseHeader(IMetaNode node, String xpath) throws IOException {
		w("readBytes("+node.getAttributes().getProperty(LENGTH, "0")+",byteMsg,currentIndex);");
	}

	
	private boolean isMetaArray(IMetaNode node) {
		return isArrayNode(node);
	}
	
	/**
	 * Emits a HashMap named after the node, so the name must be a valid Java identifier, then
	 * registers each child under its lower-cased name. Each child must have metadata, since its
	 * attributes are merged over it. Children only become entries for processKV and read no bytes
	 * here.
	 */
	private void parseLocalStructNode(IMetaNode node) throws IOException, GenerationException{
		String nodeName = node.getMetaNodeName();
		if(log.isDebugEnabled()){
			log.debug("开始处理struct："+nodeName);
		}
		
		List<IMetaNode> list = node.getChildren();
		w("\n Map "+nodeName+"=new HashMap();");
		// processKV looks keys up lower-cased, so the struct is registered under its lower-cased
		// name.
		w("\n kvmap.put(\""+nodeName.toLowerCase()+"\","+nodeName+");");
		for (IMetaNode tmp : list) {
			// Advanced per child so each attrs and Factor variable name is unique in the generated
			// method.
			count++;
			Properties localAttrs = tmp.getAttributes();
			String metaDataid = localAttrs.getProperty("metadataid");
			String xpath = mepToSDOXpath(metaDataid);
			
			String tmpNodeName = tmp.getMetaNodeName();
			code.copyProperties("attrs"+count,merge(localAttrs,tmp.getMetaData().getAttributes()));
			w("attrs"+count+".setProperty(\"xpath\",\""+xpath+"\");");
			w("OperationFactor "+tmpNodeName+"Factor"+count+" = new OperationFactor(\""+tmpNodeName+"\",attrs"+count+");");
			w(nodeName+".put(\""+tmpNodeName.toLowerCase()+"\", "+tmpNodeName + "Factor" + count+");");
		}
	}
	
	private void parseMetaNode(IMetaNode node,String xpath) throws IOException{
		checkMetaNode(node);
		// count is advanced once here and reused by procFixField, so the attrs variable in the
		// emitted processFixedField call is the copy made below.
		count++;
		Properties localAttrs = node.getAttributes() ;
		String nodeName = node.getMetaNodeName();
		
		String metaDataid = localAttrs.getProperty("metadataid");
		
		Properties metaAttrs = node.getMetaData().getAttributes();
		String localModeName = localAttrs.getProperty(STORE_MODE);
		localModeName = localModeName == null ? "string" : localModeName;
		if (xpath != null && xpath.trim().length() == 0) {
			xpath = mepToSDOXpath(metaDataid);
		}
		if(log.isDebugEnabled()){
			log.debug("处理元数据字段["+nodeName+"],meta.xpath:["+xpath+"]," +
					"localAttrs"+localAttrs+",metaAttrs:"+metaAttrs);
		}
		
		if (xpath == null) {
			throw new IOException("字段["+nodeName+"]对应的元数据["+metaDataid+"]缺少数据字典配置,或者服务定义文件中未配置！");
		}
		
		int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH, "-1"));
		int metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH, "-1"));
		// A non-negative node length wins over the metadata one: with no node length (-1) and a
		// metadata length of 8, 8 bytes are read. A non-numeric length throws
		// NumberFormatException.
		int usedLen = localLen >= 0 ? localLen : metaLen;

		String localType = localAttrs.getProperty("type");
		String metaType = metaAttrs.getProperty("type");
		// A node type, when set, overrides the metadata type.
		String usedType = localType == null? metaType: localType;
	
		String ftype = localAttrs.getProperty("ftype");
		// ftype marks a fixed-length field, read now at currentIndex. Without it the field is only
		// registered in kvmap for processKV, and its xpath is stored in attrs instead of being
		// passed as an argument.
		if(ftype != null){
			debug("\"******处理定长字段：元数据字段["+nodeName+"],storeMode["+localModeName+"],读取长度[固定长度:"+usedLen+"]******\"");

			code.copyProperties("attrs"+count,merge(localAttrs,node.getMetaData().getAttributes()));
			w("tempBytes = readBytes("+usedLen+",byteMsg,currentIndex);");
			procFixField(xpath,usedType,localModeName);
		}else{
			code.copyProperties("attrs"+count,merge(localAttrs,node.getMetaData().getAttributes()));
			w("attrs"+count+".setProperty(\"xpath\",\""+xpath+"\");");
			w("OperationFactor "+nodeName+"Factor"+count+" = new OperationFactor(\""+nodeName+"\",attrs"+count+");");
			w("kvmap.put(\""+nodeName.toLowerCase()+"\", "+nodeName + "Factor" + count+");");
			
		}
	}
	
	/**
	 * Rejects a node that names a metadataid but has no metadata; a node with neither passes.
	 */
	private void checkNode(IMetaNode node) throws IOException {
		IMetaData metaData = node.getMetaData();
		String  nodeName = node.getMetaNodeName();
		if(metaData==null){
			String metadataid = node.getAttributes().getProperty("metadataid");
			if(metadataid != null){
				throw new IOException("字段["+nodeName+"]对应的元数据["+metadataid+"]缺少数据字典配置,或者服务定义文件中未配置元数据["+metadataid+"]");
			}
		}
	}

	/**
	 * Same check as checkNode; in addition, an isSdoHeader attribute with any value is refused on
	 * a metadata field.
	 */
	private void checkMetaNode(IMetaNode node) throws IOException {
		IMetaData metaData = node.getMetaData();
		String  nodeName = node.getMetaNodeName();
		if(metaData==null){
			String metadataid = node.getAttributes().getProperty("metadataid");
			if(metadataid != null){
				throw new IOException("字段["+nodeName+"]对应的元数据["+metadataid+"]缺少数据字典配置,或者服务定义文件中未配置元数据["+metadataid+"]");
			}
		}
		
		String isSdoHeader = node.getAttributes().getProperty("isSdoHeader");
		if(isSdoHeader != null){
			throw new IOException("元数据字段["+nodeName+"]不能配置isSdoHeader属性");
		}
	}
	
	protected void patternOperate(IMetaNode arg0, String arg1)
			throws PatternOperationException, IOException, GenerationException {
	}
	/**
	 * Copies the node's own entries into metaAttrs, overwriting equal keys, and returns that same
	 * object, so node values win. A null nodeAttrs returns metaAttrs unchanged.
	 */
	public Properties merge(Properties nodeAttrs, Properties metaAttrs) {
		if(nodeAttrs != null){
			Set entrySet = nodeAttrs.entrySet();
			for (Object object : entrySet) {
				Map.Entry entry = (Map.Entry)object;
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put(key, value);
			}
		}
		return metaAttrs;
	}
	
	/**
	 * Each emitted line starts on a new line with one leading space.
	 */
	private void w(String line) throws IOException{
		writer.write("\n "+line);
	}
	private void w() throws IOException{
		writer.write("\n");
	}
	/**
	 * line is pasted in as a Java expression, so callers must pass a quoted string literal, as
	 * parseMetaNode does.
	 */
	private void debug(String line) throws IOException{
		w("if(log.isDebugEnabled()){");
		w("	log.debug("+line+");");
		w("}");
	}
	/**
	 * Must be called before count changes again, since it refers to the attrs variable of the
	 * current count.
	 */
	private void procFixField(String xpath, String type, String storemode) throws IOException{
		w( "processFixedField(sdo,tempBytes,"+"\"" + xpath + "\",\"" + type + "\",\"" + storemode+ "\",attrs"+count+");");	
	}
	
	private void error(String line) throws IOException{
		w("	log.error("+line+");");
	}
}
