/*
 * Generates, then compiles, the Java source of a parser class that reads a SOP-style byte message
 * into an IServiceDataObject. init must run first: it stores the source and destination metadata
 * trees, reads encoding and vaildpacket from the source root's attributes, and wraps the writer in
 * a CodeTemplate. generator writes the class and its parse method, where parseNodes walks the
 * source tree and passes each node to a form, status-check, FORMLIST, public-config, local or
 * metadata handler. The emitted statements all advance one shared currentIndex over byteMsg. The
 * count field numbers each emitted attrsN Properties, so a handler's later calls name the same
 * attrsN.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SOP2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator {
	private static MyLog log = MyLogHelper.getFactory().getLog(SOP2SDOParserGenerator.class);
	/**
	 * Used when the source root has no encoding attribute; the chosen value is emitted as a string
	 * literal into the generated method.
	 */
	private String encoding = "GBK";//默认编码
	/**
	 * Taken from the root attribute of the same name, defaulting to "true"; emitted as a literal
	 * that decides whether an EsbException in generated code is rethrown or only logged.
	 */
	private boolean vaildpacket;//是否检查上送报文长度 
	/**
	 * Used only to emit the attrsN Properties declarations through copyProperties.
	 */
	protected CodeTemplate code;
	/**
	 * Root of the source tree; parsing starts here, and MetaStructHelper.getXpath resolves
	 * local-node paths relative to it.
	 */
	IMetaNode fixMetaStruct;
	
	/**
	 * Attribute keys and node names the tree walk matches against; SOP_STRING_STORE_MODE is the
	 * store mode a metadata field gets when it sets none.
	 */
	private static final String SOP_STATUS_CHECK = "STATUS_CHECK";
	private static final String PUB_CFG_ID = "pubcfgid";
	private static final String FORMLIST = "FORMLIST";
	private static final String STORE_MODE = "store-mode";
	private static final String SOP_STRING_STORE_MODE = "SopString";
	private static final String EXPRESSION = "expression";
	private static final String LENGTH = "length";
	private static final String BYTELENGTH = "bytelength";
	
	
	@Override
	public void init(IMetaNode sourceStruct,IMetaNode desStruct,String javaFileName) throws IOException {
		super.init();
		this.fixMetaStruct=sourceStruct;
		this.sdoRoot = desStruct;
		String property = this.fixMetaStruct.getAttributes().getProperty("encoding");
		this.encoding = property != null ? property : this.encoding;
		// Boolean.valueOf yields true only for "true" in any letter case, so any other configured
		// value turns length checking off.
		property = this.fixMetaStruct.getAttributes().getProperty("vaildpacket","true");
		this.vaildpacket=Boolean.valueOf(property);
		this.javaFileName=javaFileName;
		try {
			super.init();
		} catch (IOException e) {
			log.error(e, e);
		}
		// Built after the base init calls, so it wraps the writer field as it stands then.
		this.code = new CodeTemplate(this.writer);
	}
	
	/**
	 * The generated class uses MyLog for its static log field and EsbException in its catch
	 * clause, so both imports must be present.
	 */
	@Override
	public void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		this.w("import com.dc.esb.container.log.MyLog;");
		this.w("import com.dc.esb.container.exception.EsbException;");
	}
	
	/**
	 * Needs init first. The generated class extends Fix2SDOParser, and the two closing braces
	 * after the body close parse and then the class. Write failures and compile failures are both
	 * rethrown as GenerationException; otherwise the result is true.
	 */
	@Override
	public boolean generator() throws GenerationException {
		if(log.isDebugEnabled()){
			log.debug("SOP2SDOParserGenerator.generator");
		}
		try {
			this.generateCommonImportDeclare();
			this.w("@SuppressWarnings(\"unchecked\")");
			this.w("public class "+ this.javaFileName +" extends Fix2SDOParser implements IParser{");
			this.w("private static  MyLog log = MyLogHelper.getFactory().getLog("+ this.javaFileName +".class);");
			this.w("	public IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
			this.generatorParserMethodBody();
			this.w("}");
			this.w("}");
			// The buffered source must be fully written out before JavaCompiler runs below.
			this.writer.flush();
			this.writer.close();
		} catch (IOException e) {
			String string = "SOP2SDOParserGenerator execute method generator failed!";
			log.error(string,e);
			throw new GenerationException(e, string);
		} finally {
			// Repeats the close so the writer is also closed on the IOException path; errors from
			// this second close are ignored.
			try {
				this.writer.close();
			} catch (Exception ex) {
			}
		}
		try {
			JavaCompiler.compile(JAR_PATH, this.javaFileName);
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string,e);
			throw new GenerationException(e, string);
		}
		
		return true;
	}
	
	/**
	 * Every emitted fragment relies on the scratch locals declared here by name (tempBytes,
	 * formName, row, col, retCode, tempBoolean, tempObject), so a handler cannot use a new name
	 * without adding its declaration here.
	 */
	private void generatorParserMethodBody() throws IOException,
		GenerationException {
		this.w("AtomicInteger currentIndex= new AtomicInteger(0);");
		this.w("String dealFieldName=null;");
		this.w("byte[] tempBytes=null;");
		this.w("int tempInt=0;");
		this.w("int tempArraySize=0;");
		this.w("String tempString=null;");
		this.w("String tempxpath=null;");
		this.w("String encoding=null;");
		this.w("IDataStoreMode tempStoreMode=null;");
		this.w("MetaDataDataType tempDataType=null;");
		this.w("int formNameLength=0,row=0,col=0;");
		this.w("String formName = null;");
		this.w("boolean tempBoolean=false;");
		this.w("String retCode=null;");
		this.w("Object tempObject=null;");
		this.w("//为true则如果上送报文长度不够，则抛异常");
		this.w("//为false则如果上送报文长度不够，则读取多少就处理多少");
		this.w("boolean vaildpacket = "+this.vaildpacket+";");
		this.w("IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		this.w("try{");
		this.w("/*******************the method start**********************/");
		this.w("encoding="+"\""+this.encoding+"\";");
		// Starts with an empty path so each top-level metadata field takes its SDO path from its
		// metadata id.
		this.parseNodes(this.fixMetaStruct,"sdo","");
		this.w("/********************the method end*********************/");
		// In the generated code, a non-throwing EsbException path leaves sdo partly filled and
		// still reaches finishOperation and return; any other exception is wrapped with the name
		// held in dealFieldName.
		this.w("}catch(EsbException e){");
		this.w("if(vaildpacket){");
		this.w("throw new com.dc.governance.metadata.interfaces.exception.ParserException(e);");
		this.w("}else{");
		this.w("log.error(e);");
		this.w("}");
		this.w("}");
		this.w("catch(Exception e){");
		this.w("throw new com.dc.governance.metadata.interfaces.exception.ParserException(e+\"parse field error:[\"+dealFieldName+\"]\");");
		this.w("}finally{");
		this.w("byteMsg = null;");
		this.w("byteMsg =null;");
		this.w("clear();");
		this.w("}");
		this.w("finishOperation(sdo,context);");
		this.w("return sdo;");
	}
	
	/**
	 * Metadata nodes go to dealSopFormNode when typed sopform, else to parseMetaNode. Other nodes
	 * are checked in this order: the name STATUS_CHECK, the name FORMLIST, a pubcfgid attribute,
	 * then leaf versus group.
	 */
	private void parseNodes(IMetaNode node,String sdoName,String xpath) throws IOException, GenerationException{
		this.checkNode(node);//检查node的元数据
		// The path is only extended once it is non-empty. A top-level call with "" keeps it empty,
		// and parseMetaNode then resolves the path from the metadata id.
		if(xpath!=null && xpath.trim().length()>0){
			xpath+="/"+node.getMetaNodeName();
		}
		Properties localAttrs = node.getAttributes();
		IMetaData metaData = node.getMetaData();
		String localNodeName = node.getMetaNodeName();
		if(metaData != null){
			if(this.isMetaArray(node)){//元数组类型在简单报文格式中不处理
			}
			else{
				if(this.isSopFormNode(node)){
					this.dealSopFormNode(node,localAttrs);
				}
				else{
					this.parseMetaNode(node,xpath);
				}
			}
		}
		else{
			if(log.isDebugEnabled()){
				log.debug("字段["+localNodeName+"]是非元数据字段");
			}
			// Matched by node name before the pubcfgid test, so a STATUS_CHECK node carrying
			// pubcfgid is still handled as a status check.
			if(SOP_STATUS_CHECK.equals(node.getMetaNodeName())){
				this.debug("\"**进入交易状态检查逻辑**\"");
				this.parseStatusCheck(node,node.getAttributes());
			}
			else if(FORMLIST.equals(node.getMetaNodeName())){
				this.parseFormList(node,sdoName,xpath);
			}
			else if(node.getAttributes().get(PUB_CFG_ID) != null){
				this.parsePublicNode(node,sdoName,xpath);
			}
			else{//一般性的非元数据字段
				if(node.getChildren() == null || node.getChildren().size() == 0){
					this.parseLocalNode(node);
				}
				else{
					// A group node reads no bytes itself; its children are parsed in order with
					// the path already extended by this node's name when it was non-empty.
					for(IMetaNode child: node.getChildren()){
						this.parseNodes(child,sdoName,xpath);
					}
				}
			}
		}
		this.w("/**************************************************/");
	}
	
	
	/**
	 * Only type absent or "random" is accepted. The emitted loop runs until byteMsg is used up,
	 * reading a one-byte name length and the name each pass. Only the form whose name matches
	 * reads row and col bytes, and its children are parsed row times. col is only logged.
	 */
	@SuppressWarnings("unchecked")
	private void parseFormList(IMetaNode node, String sdoName,String xpath) throws IOException, GenerationException {
		if(log.isDebugEnabled()){
			log.debug("parse FORMLIST:"+node);
		}
		String type = node.getAttributes().getProperty("type");
		List formlist = node.getChildren();
		if(type == null || "random".equals(type)){
			this.w("while(currentIndex.get()<byteMsg.length){");
			this.w("formNameLength = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
			this.w("formName = new String(readBytes(formNameLength,byteMsg,currentIndex));");
			int size = formlist.size();
			for (int i = 0; i < size; i++) {
				this.w("/************************form begin***************************/");
				IMetaNode form = (IMetaNode)formlist.get(i);
				//form节点只处理children
				if ((form.getAttributes().getProperty("name") == null) || ("".equals(form.getAttributes().getProperty("name").trim())))
					throw new IOException("FORM需要配置name属性");
				
				this.w("if(\""+form.getAttributes().getProperty("name")+"\".equals(formName)){");
				this.w("row = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
				this.w("col = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
				this.debug("\">>读取到form数据,name:\"+formName+\",row:\"+row+\",col:\"+col");
				this.w("for (int i = 0; i < row; i++) {");
					Iterator it = form.getChildren().iterator();
					while(it.hasNext()){
						IMetaNode child = (IMetaNode)it.next();
						// Appends an index whose quotes close and reopen the generated string
						// literal: for xpath "a/b" the child path text is a/b["+i+"], which at run
						// time gives a/b[0], a/b[1] and so on.
						this.parseNodes(child, "sdo", xpath + "[" + "\"+i"+"+\"]");
					}
				this.w("}");
				this.w("}");
				this.w("/************************form end***************************/");
			}
			this.w("}");

		}else{
			   throw new IOException("当前FORMLIST的类型:"+type+"无法处理");
		}
		
	}
	
	/**
	 * pubcfgid names both the channel struct parsed here and the service struct grafted into
	 * sdoRoot. Any failure, including the self-reference check, is logged and rethrown as an
	 * IOException with a fixed message, so the logged cause holds the detail.
	 */
	private void parsePublicNode(IMetaNode node, String sdoName,String xpath) throws IOException {
		if(log.isDebugEnabled()){
			log.debug("load public parser:"+node.getMetaNodeName()+":"+node.getAttributes());
		}
		String pubcfgid = node.getAttributes().getProperty(PUB_CFG_ID);
		try {
			IMetaStructManager im = MetaStructManagerImpl.getInstance();
			IMetaNode pub = im.getChannelMetaStruct(pubcfgid, pubcfgid);
			//把公共配置的元数据树加入到总的元数据树中
			IMetaNode serviceMeta = im.getServiceMetaStruct(pubcfgid);
			this.addPubMetaToSerMeta(this.sdoRoot,serviceMeta);
			this.checkPubCfgNode(pub,pubcfgid);
			// The loaded tree is parsed in place of this node with the same sdoName and xpath, so
			// its fields read bytes at this point in the message.
			parseNodes(pub,sdoName,xpath);
		} catch (Exception e) {
			log.error("解析公共配置失败"+node,e);
			throw new IOException("解析公共配置失败");
		}
	}
	
	private void addPubMetaToSerMeta(IMetaNode sdoRoot, IMetaNode pub) {
		// Node type 1 grafts under the "request" child of sdoRoot and 2 under "response"; only the
		// first child with that name receives the public children.
		int nodeType = ESBConfig.getConfig().getNodeType();
		String rootName=null;
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		default:
			rootName = null;
			break;
		}
		List<IMetaNode> rootList = sdoRoot.getChildren();
		for(IMetaNode tmp:rootList){
			if (rootName.equals(tmp.getMetaNodeName())) {
				for (IMetaNode pubtmp : pub.getChildren()) {
					tmp.addChild(pubtmp);
				}
				break;
			}

		}
		if(log.isDebugEnabled()){
			this.debugIMetaNode(sdoRoot);
		}
	}
	
	/**
	 * Logs names of leaf nodes only, depth first.
	 */
	private void debugIMetaNode(IMetaNode node) {
		if(node.getChildren()!=null && node.getChildren().size()!=0){
			for(IMetaNode tmp:node.getChildren()){
				this.debugIMetaNode(tmp);
			}
		}else{
			log.debug(">>>>"+node.getMetaNodeName());
		}
	}

	//检查下公共配置中是否引用自身
	private void checkPubCfgNode(IMetaNode pubNode, String pubcfgid) throws IOException {
		// A null node or id, or a node without attributes, ends the check for that branch without
		// error; otherwise the root and every descendant are compared.
		if (pubNode == null || pubcfgid == null) {
			return;
		}
		Properties attrs = pubNode.getAttributes();
		if (attrs == null) {
			return;
		}
		String id = attrs.getProperty(PUB_CFG_ID);
		if (pubcfgid.equals(id)) {
			throw new IOException("公共拆组包配置不能再次引用自身配置");
		}
		List<IMetaNode> children = pubNode.getChildren();
		if (children != null && children.size() != 0) {
			for (IMetaNode child : children) {
				this.checkPubCfgNode(child, pubcfgid);
			}
		}
	}

	private boolean isMetaArray(IMetaNode node) {
		boolean isMetaArray=false;
		//元数组的情况在简单报文格式中不处理
		return isMetaArray;
	}


	@SuppressWarnings("unchecked")
	private void parseLocalNode(IMetaNode node)throws IOException, GenerationException{
		if( node.getChildren() != null && node.getChildren().size() > 0)
			throw new IOException("方法[parseNormalNode1]不处理含有子节点的字段!");
		Properties localAttrs = node.getAttributes();
		String nodeName = node.getMetaNodeName();
		boolean isSdoHeader =Boolean.valueOf(localAttrs.getProperty("isSdoHeader","false"));
		String xpath = MetaStructHelper.getXpath(node,this.fixMetaStruct);
		if(!isSdoHeader){
			if(log.isDebugEnabled()){
				log.debug("处理非元数据字段["+nodeName+"],local.xpath:["+xpath+"],localAttrs"+localAttrs);
			}
			if(localAttrs.getProperty("type") != null) 
				throw new IOException("非元数据字段["+nodeName+"]不能配置type属性");
			if(localAttrs.getProperty(STORE_MODE) != null) 
				throw new IOException("非元数据字段["+nodeName+"]不能配置"+STORE_MODE+"属性");
			if(localAttrs.getProperty(EXPRESSION) != null) 
				throw new IOException("非元数据字段["+nodeName+"]不能配置"+EXPRESSION+"属性");
			int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
			int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
			if(byteLen>0){
				this.debug("\"******非元数据字段["+nodeName+"],读取长度[可变长度:"+byteLen+"]******\"");
				this.w("processFlexField("+byteLen+",byteMsg,currentIndex);");
			}
			else{
				this.debug("\"******非元数据字段["+nodeName+"],读取长度[固定长度:"+localLen+"]******\"");
				this.w("tempBytes = readBytes("+localLen+",byteMsg,currentIndex);");
				this.w("debugHex(\"读取到的定长数据,长度:"+localLen+"\",tempBytes);");
			}
			this.w();
		}
		else{
			if(log.isDebugEnabled()){
				log.debug("处理SdoHeader字段["+nodeName+"],local.xpath:["+xpath+"],localAttrs"+localAttrs);
			}
			String usedType = localAttrs.getProperty("type");
			if(usedType == null)
				throw new IOException("SdoHeader字段["+nodeName+"]必须配置type属性");
			String expression = localAttrs.getProperty(EXPRESSION);
			// Raised before copyProperties so the attrsN declared here is the one named in the
			// processFlexField or procFixField call that follows.
			this.count++;
			this.code.copyProperties("attrs"+this.count,this.merge(localAttrs,new Properties()));
			if((expression == null )||("".equals(expression.trim()))){
				int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
				int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
				String localModeName=localAttrs.getProperty(STORE_MODE);
				if(byteLen>0){
					this.debug("\"******SdoHeader字段["+nodeName+"],读取长度[可变长度:"+byteLen+"]******\"");
					this.w("processFlexField(sdo,"+byteLen+",byteMsg,currentIndex,\""+xpath+"\",\""+usedType+"\",\""+localModeName+"\",attrs"+this.count+");");
				}
				else{
					this.debug("\"******SdoHeader字段["+nodeName+"],读取长度[固定长度:"+localLen+"]******\"");
					this.w("tempBytes = readBytes("+localLen+",byteMsg,currentIndex);");
					this.w("debugHex(\"读取到定长数据,长度:"+localLen+"\",tempBytes);");
					this.procFixField(xpath, usedType, localModeName);
				}
			}
			else{
				if(localAttrs.getProperty(LENGTH)!=null)throw new IOException("处理SdoHeader字段["+nodeName+"]异常:"+"不能同时存在"+EXPRESSION+"和"+LENGTH+"属性");
				this.countExpression(usedType,xpath,expression,localAttrs);
			}
		}
	}


	/**
	 * 处理定长字段
	 * @param xpath
	 * @param usedType
	 * @param storemode
	 * @throws IOException
	 */
	private void procFixField(String xpath, String usedType, String storemode) throws IOException {
		// Must follow the readBytes line that fills tempBytes and share its count, since the
		// emitted call names the current attrsN.
		this.w("processFixedField(sdo,tempBytes,\""+xpath+"\",\""+usedType+"\",\""+storemode+"\",attrs"+this.count+");");
	}

	/**
	 * Node attributes win over metadata ones: local type over metadata type, and local length when
	 * zero or more over metadata length. Example: no local length and metadata length 8 reads 8
	 * bytes; local length 0 reads nothing. bytelength above zero uses the variable-length read
	 * instead. An expression is emitted after any read, so its result is set at the same path
	 * last.
	 */
	private void parseMetaNode(IMetaNode node,String xpath) throws IOException{
		checkMetaNode(node);
		this.count++;
		Properties localAttrs = node.getAttributes();
		String nodeName = node.getMetaNodeName();
		String metaDataid=localAttrs.getProperty("metadataid");
		Properties metaAttrs = node.getMetaData().getAttributes();
		// Only an empty path is looked up by metadata id; a null path, or a lookup giving null,
		// ends in the IOException below.
		if(xpath!=null && xpath.trim().length()==0){
			xpath = this.mepToSDOXpath(metaDataid);
		}
		if(log.isDebugEnabled()){
			log.debug("处理元数据字段["+nodeName+"],meta.xpath:["+xpath+"],localAttrs"+localAttrs+",metaAttrs:"+metaAttrs);
		}
		if(xpath==null){
			throw new IOException("字段["+nodeName+"]对应的元数据["+metaDataid+"]缺少数据字典配置,或者服务定义文件中未配置！");
		}
		int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
		int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
		int metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH,"-1"));
		String localType = localAttrs.getProperty("type");
		String metaType = metaAttrs.getProperty("type");
		String localModeName=localAttrs.getProperty(STORE_MODE);
		localModeName = localModeName==null?SOP_STRING_STORE_MODE:localModeName;//默认为SopString类型
		String expression = localAttrs.getProperty(EXPRESSION);
		String usedType = (localType == null? metaType : localType);
		int usedLen = (localLen>=0? localLen : metaLen);
		if(byteLen>0){
			this.debug("\"******元数据字段["+nodeName+"],storeMode["+localModeName+"],读取长度[可变长度:"+byteLen+"]******\"");
		}
		else{
			this.debug("\"******元数据字段["+nodeName+"],storeMode["+localModeName+"],读取长度[固定长度:"+usedLen+"]******\"");
		}
		// merge lets node attributes overwrite metadata attributes of the same key; the run-time
		// encoding is then set on the emitted copy.
		this.code.copyProperties("attrs"+this.count,this.merge(localAttrs,node.getMetaData().getAttributes()));
		this.w("attrs"+this.count+".setProperty(\"encoding\",encoding);");
		if(byteLen>0){//bytelength
			this.w("processFlexField(sdo,"+byteLen+",byteMsg,currentIndex,\""+xpath+"\",\""+usedType+"\",\""+localModeName+"\",attrs"+this.count+");");
		}
		else{
			if(usedLen>0){//没有配置长度则不读取定长数据
				this.w("tempBytes = readBytes("+usedLen+",byteMsg,currentIndex);");
				this.procFixField(xpath, usedType, localModeName);
			}
		}
		if(expression != null && !"".equals(expression)){
			this.countExpression(usedType, xpath, expression, localAttrs);
		}
		
		this.w();
	}
	
	/**
	 * Fails only when a node has no metadata yet names a metadataid, meaning the id did not
	 * resolve; nodes with neither pass.
	 */
	private void checkNode(IMetaNode node) throws IOException {
		/**node没有关联元数据就看他属性上是否配置了元数据*/
		IMetaData metaData = node.getMetaData();
		String nodeName = node.getMetaNodeName();
		if(metaData == null){
			String metadataid=node.getAttributes().getProperty("metadataid");
			if(metadataid != null){//没有关联元数据，配置了元数据id
				throw new IOException("字段["+nodeName+"]对应的元数据["+metadataid+"]缺少数据字典配置,或者服务定义文件中未配置元数据["+metadataid+"]");
			}
		}
	}
	
	/**
	 * Adds one rule to checkNode: a metadata field may not carry isSdoHeader at all, even set to
	 * "false".
	 */
	private void checkMetaNode(IMetaNode node) throws IOException {
		/**1)node没有关联元数据就看他属性上是否配置了元数据  2)配置isSdoHeader属性的*/
		IMetaData metaData = node.getMetaData();
		String nodeName = node.getMetaNodeName();
		if(metaData == null){
			String metadataid=node.getAttributes().getProperty("metadataid");
			if(metadataid != null){//没有关联元数据，配置了元数据id
				throw new IOException("字段["+nodeName+"]对应的元数据["+metadataid+"]缺少数据字典配置,或者服务定义文件中未配置元数据["+metadataid+"]");
			}
		}
		String isSdoHeader=node.getAttributes().getProperty("isSdoHeader");
		if(isSdoHeader!=null){
			throw new IOException("元数据字段["+nodeName+"]不能配置isSdoHeader属性");
		}
	}

	/**
	 * A missing type attribute means not a form. A blank type falls through to the metadata's own
	 * type, and the result is compared to "sopform" ignoring case.
	 */
	private boolean isSopFormNode(IMetaNode node) {
		String localNodeType = node.getAttributes().getProperty("type");
		if(localNodeType == null) return false;//不是form节点
		localNodeType = localNodeType == null || localNodeType.trim().length() == 0 ? "" : localNodeType;
		switch(localNodeType.length())
		{
			case 0:
				IMetaData metaData = node.getMetaData();
				if(metaData == null) return false;//不是form节点
				localNodeType =  metaData.getAttribute("type");
			default:
				break;
		};
		return localNodeType.equalsIgnoreCase("sopform");
	}
	
	/**
	 * With an expression, single quotes become double quotes and the text is emitted as a Java
	 * boolean; when false, the children are parsed and sdo is returned early. Otherwise the string
	 * at searchField is compared to successValue, and a mismatch logs, parses the children and
	 * returns. The early return sits inside the generated try, so clear() still runs but
	 * finishOperation is skipped.
	 */
	private void parseStatusCheck(IMetaNode fieldNode, Properties fieldAttrs) throws IOException, GenerationException {
		this.w("/**************************************************************/");
		String expression = fieldAttrs.getProperty(EXPRESSION);
		if(expression != null && !"".equals(expression) ){//表达式计算出状态
			if(log.isDebugEnabled()){
				log.debug("交易状态检查判断逻辑："+expression);
			}
			expression = expression.replaceAll("'", "\"");
			this.w("tempBoolean = "+expression+";");
			this.w("if(!tempBoolean){");
			List<IMetaNode> list = fieldNode.getChildren();
			for(IMetaNode tmp:list){
				this.parseNodes(tmp, "sdo", "");
			}
			this.w("return sdo;");
			this.w("}");

		}else{//元数据字段计算出状态
			String searchField = fieldAttrs.getProperty("searchField");
			String successValue =fieldAttrs.getProperty("successValue");
			this.w("retCode = (String)sdo.get(\""+searchField+"\");");
			this.w("if(!\""+successValue+"\".equals(retCode)){");
			this.error("\"交易失败，retCode:\"+retCode");
			List<IMetaNode> list = fieldNode.getChildren();
			for(IMetaNode tmp:list){
				this.parseNodes(tmp, "sdo", "");
			}
			this.w("return sdo;");
			this.w("}");
			this.w("else {");
			this.debug("\"交易成功，retCode:\"+retCode");
			this.w("}");
		}
		
		this.w("/**************************************************************/");
		
	}

	@SuppressWarnings("unchecked")
	private void dealSopFormNode(IMetaNode node,Properties attributes) throws IOException, GenerationException {
		List children = node.getChildren();
		attributes.getProperty("name");
		String xpath = this.mepToSDOXpath(attributes.getProperty("metadataid"));
		//在service.xml中配置了meta属性,直接拿meta的内容,如果没有配置,就解析下本级的内容
		if(xpath==null || xpath.trim().length()==0){
			xpath = MetaStructHelper.getXpath(node,this.fixMetaStruct);
		}
		// Reads name length, name, row and col like parseFormList, but the name is not compared
		// with anything before the rows are read.
		this.w("formNameLength = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
		this.w("formName = new String(readBytes(formNameLength,byteMsg,currentIndex));");
		this.w("row = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
		this.w("col = hexByte2Int(readBytes(1,byteMsg,currentIndex));");
		this.debug("\">>读取到form数据,name:\"+formName+\",row:\"+row+\",col:\"+col");
		this.w("for (int i = 0; i < row; i++) {");
		Iterator it = children.iterator();
		while(it.hasNext()){
			IMetaNode child = (IMetaNode)it.next();
			this.parseNodes(child, "sdo", xpath + "[" + "\"+i"+"+\"]");
		}
		this.w("}");
	}

	@Override
	protected void patternOperate(IMetaNode parentNode, String parseString)
			throws PatternOperationException, IOException, GenerationException {
		
	}
	
	/**
	 * Each "[*]" in the expression takes the next bracketed segment of xpath. Example: expression
	 * x[*]/y with xpath list["+i+"]/amt becomes x["+i+"]/y. An expression starting with "com" is
	 * emitted as Java code, its value set at xpath. Any other is passed as a string to isMet,
	 * operate with dictmapping, or push, with missing dictionaries sent as "".
	 */
	private void countExpression(String type, String xpath, String expression, Properties nodeAttrs) throws IOException {
		int index=0,index1=0;
		String tmp=xpath;
		while((index=expression.indexOf("[*]",index))!=-1){
			index1=tmp.indexOf("[",index1);
			if(index1!=-1){
				expression =expression.substring(0,index)+tmp.substring(index1,tmp.indexOf("]",index1)+1)+expression.substring(index+3,expression.length());
			}
			index=index+3;
			index1=index1+3;
		}
		if(expression.startsWith("com")){
			expression = expression.replaceAll("'", "\"");
			this.w("tempObject = "+expression+";");
			this.w("sdo.set(\"" + xpath + "\",tempObject);");
		}
		else{
			String source_dict = nodeAttrs.getProperty("source_dict");
			String dest_dict = nodeAttrs.getProperty("dest_dict");
			source_dict=source_dict!=null?source_dict:"";
			dest_dict=dest_dict!=null?dest_dict:"";
			this.writer.write("\n if(isMet(\""+expression+"\")){");
			this.writer.write("\n sdo.set(\"" + xpath + "\",dictmapping(operate(\""+type+"\",\""+expression+"\"),\""+source_dict+"\",\""+dest_dict+"\"));");
			this.writer.write("\n } else{");
			this.writer.write("\n push(\""+type+"\",\""+xpath+"\",\""+expression+"\");");
			this.writer.write("\n}");
		}
	}
	
	/**
	 * 合并两个属性文件
	 * @param nodeAttrs node的属性
	 * @param metaAttrs meta的属性
	 * @return 合并了两个属性文件的属性
	 */
	public Properties merge(Properties nodeAttrs,Properties metaAttrs) {
		// Every node entry is put into metaAttrs, replacing equal keys, and metaAttrs itself is
		// returned, so it must not be null. Example: node length=4 with meta length=8, type=string
		// gives length=4, type=string. A null nodeAttrs returns metaAttrs unchanged.
		if(nodeAttrs!=null){
			Set entrySet = nodeAttrs.entrySet();
			for (Object _entry : entrySet) {
				Map.Entry entry = (Map.Entry) _entry;
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put(key, value);
			}
		}
		return metaAttrs;
	}
	
	/**
	 * Each emitted line starts on a new line after one space; no indentation is tracked.
	 */
	private void w(String line) throws IOException {
		this.writer.write("\n "+line);
	}
	private void w() throws IOException {
		this.writer.write("\n");
	}
	/**
	 * The argument is Java expression text, so callers pass string literals with their own quotes.
	 */
	private void debug(String line) throws IOException{
		this.w("if(log.isDebugEnabled()){");
		this.w("	log.debug("+line+");");
		this.w("}");
	}
	/**
	 * Emits an unguarded log.error; the caller supplies the surrounding block.
	 */
	private void error(String line) throws IOException{
		this.w("	log.error("+line+");");
	}
}
