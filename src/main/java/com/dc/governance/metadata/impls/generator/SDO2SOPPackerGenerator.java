/*
 * Generates Java source for a packer class whose pack method turns a service data object into an
 * SOP byte message, then compiles that source. init stores the SDO and target structures, the
 * encoding and the file name, and generator reads all of them, so init must run first. generator
 * writes the class shell and calls generatorPackMethod, which walks the target tree through
 * packNodes. packNodes dispatches each node to a form, metadata-field, status-check,
 * public-configuration or local-field emitter, and each appends generated statements through w.
 * The generated method fills a ByteArrayOutputStream, then patches the SOP header length and the
 * transaction length into the finished array.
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
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * sdo到fix协议的打包代码生成器
 */
public class SDO2SOPPackerGenerator extends BasePackerGenerator implements IPackerGenerator {
   private static MyLog log = MyLogHelper.getFactory().getLog(SDO2SOPPackerGenerator.class);
   /**
    * Target structure walked by packNodes; the order of its nodes fixes the order of writes in the
    * generated pack method.
    */
   protected IMetaNode fixRoot;
   /**
    * Default charset, replaced in init when the target structure carries an encoding attribute;
    * emitted as the generated class's encoding field and passed to the String conversions and
    * field writers in generated code.
    */
   protected String encoding="GB18030";
   private CodeTemplate code;
   /**
    * Name of a non-metadata node that packNodes turns into a transaction status check; matched
    * case-sensitively.
    */
   private final static String SOP_STATUS_CHECK="STATUS_CHECK";
   /**
    * Attribute naming a public configuration to inline; checkPubCfgNode also uses it to detect a
    * configuration that references itself.
    */
   private final static String PUB_CFG_ID="pubcfgid";
   private final static String STORE_MODE = "store-mode";          // store-mode属性
   private final static String SOP_STRING_STORE_MODE = "SopString";

   private final static String EXPRESSION = "expression";      //字段的表达式
   private final static String IS_SDO_HEADER = "isSdoHeader";             //是否是sdo的header字段
   private final static String LENGTH = "length";
   private final static String BYTELENGTH = "bytelength";

  /**
	* 初始化
	* @param sdoStruct sdo结构
	* @param fixStruct fix结构
	* @param javaFileName 生成的javafile文件名称
	*/
   @Override
   public void init(IMetaNode sdoStruct, IMetaNode fixStruct,String javaFileName) throws IOException {
      if(log.isDebugEnabled()){
         log.debug("SDO2SOPPackerGenerator.init");
      }
      this.sdoRoot=sdoStruct;
      this.fixRoot=fixStruct;
      // The encoding comes from the message structure, as the SOP parser reads it.
      String property = fixStruct.getAttributes().getProperty("encoding");
      // A missing encoding attribute keeps the current value, GB18030 on a fresh instance.
      encoding=(property!=null?property:encoding);
      this.javaFileName=javaFileName;
      super.init();
      code = new CodeTemplate(writer);
   }
   
   @Override
   protected void generateCommonImportDeclare() throws IOException {
      super.generateCommonImportDeclare();
      w("import java.util.*;");
      w("import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
      w("import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
	  w("import com.dc.governance.metadata.interfaces.expression.*;");
      w("import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;");
      w("import com.dc.governance.metadata.interfaces.pattern.OperationFactor;");
      w("import com.dc.governance.metadata.impls.storemode.*;");
      w("import com.dc.esb.container.log.MyLog;");
      w("import com.dc.esb.container.log.MyLogHelper;");
   }

   /**
	 * 核心生成方法
	 */
   @Override
   public boolean generator() throws GenerationException {
      // Output is flushed before the finally closes the writer, and compilation runs only after
      // the close, so the compiler sees the complete source; an exception from a failing close
      // replaces one thrown in the try.
      try {
    	 generateCommonImportDeclare();
    	  
    	 w("@SuppressWarnings(\"unchecked\")");
         w("public class " + javaFileName  + " extends AbstractPacker implements IPacker{");
         w("private static  MyLog log = MyLogHelper.getFactory().getLog("+javaFileName+".class);");
         w("private String encoding = \""+encoding+"\";");
         generatorPackMethod();
         w("}");
         writer.flush();
      } catch (IOException e) {
         e.printStackTrace();
         throw new GenerationException(e);
      } finally {
         try {
            this.writer.close();
         } catch (IOException e) {
            throw new GenerationException(e);
         } 
      }
      // Any compiler failure is wrapped in GenerationException; true is returned only when compile
      // returns normally.
      try {
         JavaCompiler.compile(JAR_PATH,javaFileName);
         return true;
      }catch(Exception e){
         e.printStackTrace();
         throw new GenerationException(e);
      }
   }
   
   /**
    * Emits pack(sdo): temporaries shared by all generated field blocks (tempObject carries an
    * expression or header value into the byte conversion that follows it), the output stream, the
    * tree body, then the two length fixes. Any exception in the generated body is rethrown as
    * PackerException, and the stream is closed in the generated finally.
    */
   protected void generatorPackMethod() throws IOException, GenerationException {
      w("public byte[] pack(IServiceDataObject sdo) throws PackerException{");
      w("byte[] msg = null;");
      w("int tempInt = 0;");                         // 临时变量
      w("Object tempObject = null;");                         // 临时变量
      w("String tempXpath = null;");                         // 临时变量
      w("byte[] tempBytes = null;");                         // 临时变量
      w("Object tempObj = null;");
      w("byte tempByte = 0x00;");   
      w("String tempValue = null;");
      w("boolean tempBoolean = false;");
      w("String retCode = null;");
      w("ByteArrayOutputStream out = new ByteArrayOutputStream();");
      w("try{");
      w("/*******************the method start********************/");
      packNodes(fixRoot);
      w("/********************the method end*********************/");
      w("msg = out.toByteArray();");
      // calcPacketLength reads msg after this call, so the transaction length is taken from the
      // array calcSOPHeadLen returns.
      w("msg = calcSOPHeadLen(msg);");
      calcPacketLength();
      w("out.flush();");
      w("}catch(Exception e){");
      w("e.printStackTrace();");
      w("throw new PackerException(e);");
      w("}");
      w("finally{");
      w("try{");
      w("out.close();");
      w("}catch(Exception e1){");
      w("e1.printStackTrace();");
      w("throw new PackerException(e1);");
      w("}");
      w("}");
      w("return msg;");
      w("}");
   }

   /**
    * Emits code that writes the transaction length, total minus 76 header bytes, big-endian into
    * bytes 87 and 88. Example: a 300-byte message gives 224 = 0x00E0, so msg[87]=0x00 and
    * msg[88]=0xE0. Values above 65535 keep only their low 16 bits, and a message under 89 bytes
    * makes the index throw, which becomes a PackerException.
    */
   private void calcPacketLength() throws IOException{
      w("//计算\"本交易包长度\"，该长度=总长度-系统头长度55-公共头长度21");
      w("int totalLength=msg.length;");
      w("int tranLen = totalLength-76;");
      w("//msg[87],msg[88]是本交易包长度的字段位置");
      w("msg[87]=(byte)(tranLen >> 8 & 0xff);");
      w("msg[88]=(byte)(tranLen & 0xff);");
   }

   /**
	 * 递归打包node及其子node
	 * @param node
	 * @throws IOException
	 * @throws GenerationException
	 */
   private void packNodes(IMetaNode node) throws IOException, GenerationException {
      // Rejects a node whose metadataid did not resolve before anything is emitted for it.
      checkNode(node);
      count++;
      List<IMetaNode> children = node.getChildren();
      Properties localAttrs=node.getAttributes();
      IMetaData metaData = node.getMetaData();
      String localNodeName=node.getMetaNodeName();
      // Metadata-backed nodes are either a repeating form or a single field; non-metadata nodes
      // are tested in order: the STATUS_CHECK name, then a pubcfgid reference, then children to
      // recurse into, and only a childless node is packed from its own attributes. A STATUS_CHECK
      // node that also has a pubcfgid is therefore still a status check.
      if(metaData!=null){
         if (isSopFormNode(node)) {
            dealSopFormNode(node, localAttrs);
         } else {
            packMetaNode(node);
         }	    
      } else {
         //otherNodes
         if(log.isDebugEnabled())
            log.debug("字段["+localNodeName+"]是非元数据字段");
         if(SOP_STATUS_CHECK.equals(node.getMetaNodeName())){
            debug("\"**进入交易状态检查逻辑**\"");
             packStatusCheck(node,node.getAttributes());
         }else if(node.getAttributes().get(PUB_CFG_ID) != null){
        	 // 加入public配置特殊逻辑
        	 packPublicNode(node);
         }else if(node.getChildren()!=null && node.getChildren().size()!=0){
            for(IMetaNode child:children) {
               packNodes(child);
            }	    	
         }else{
            packLocalNode(node);
         }
      }
      // A separator comment is emitted after each node, including grouping nodes and each
      // recursive child.
      w("/**************************************************/");
   }
  /**
	 * 
	 * 加入public配置特殊逻辑----递归处理公共配置
	 * @param node
	 * @throws IOException
	 */
   private void  packPublicNode(IMetaNode node) throws IOException{
	  if(log.isDebugEnabled())  log.debug("load public parser:"+node.getMetaNodeName()+":"+node.getAttributes());
	  String pubcfgid = node.getAttributes().getProperty(PUB_CFG_ID);
	  try{
		  // Both the system struct and the service struct are looked up by the pubcfgid alone; the
		  // service struct's children are grafted into sdoRoot before pub is packed, so the public
		  // fields exist in the SDO tree while their code is generated.
		  IMetaStructManager im = MetaStructManagerImpl.getInstance();
		  IMetaNode pub = im.getServiceSystemMetaStruct(pubcfgid, pubcfgid);
		  IMetaNode serviceMeta = im.getServiceMetaStruct(pubcfgid);
		  // A public configuration that names itself anywhere in its own tree would make
		  // packNodes recurse without end, so it is rejected before any code is generated for it.
		  checkPubCfgNode(pub,pubcfgid);	// 检查公共配置节点中是否有错误配置，递归引用自身
		  addPubMetaToSerMeta(this.sdoRoot,serviceMeta);
		  packNodes(pub);
	  }catch(Exception e){
		  // Any failure, including the self-reference check, is logged with its cause and surfaces
		  // as an IOException with a fixed message, which aborts generation.
		  log.error("解析公共配置失败"+node,e);
		  throw new IOException("解析公共配置失败");
	  }
   }
   /**
    * pub here is the service metadata struct from packPublicNode; its children are added under the
    * first child of sdoRoot whose name matches the side chosen below, and if none matches nothing
    * is added.
    */
   private void addPubMetaToSerMeta(IMetaNode sdoRoot, IMetaNode pub) {
	  // The packer maps the other half than the parser (mepToSDOXpath): node type 1 selects
	  // response and 2 selects request; any other value leaves rootName null and the first loop
	  // comparison throws.
	  int nodeType = ESBConfig.getConfig().getNodeType();
	  String rootName = null;
	  switch(nodeType){
		  case 1:
			  rootName = "response";
			  break;
		  case 2:
			  rootName = "request";
			  break;
	  }
	  List<IMetaNode> rootList  = sdoRoot.getChildren();
	  for(IMetaNode tmp :rootList){
		  if(!rootName.equals(tmp.getMetaNodeName()))continue;
		   for(IMetaNode pubtmp : pub.getChildren())
			   tmp.addChild(pubtmp);
		   break; 
	  }
	  if(log.isDebugEnabled()){
		  debugIMetaNode(this.sdoRoot);
	  }
   } 
   /**
    * Walks depth-first and logs only leaf names, so the merged tree can be checked in debug
    * output.
    */
   private void debugIMetaNode(IMetaNode node) {
	  if(node.getChildren()!= null && node.getChildren().size()!=0){
		  for(IMetaNode tmp :node.getChildren())
			  debugIMetaNode(tmp);
	  }else{
		  log.debug(">>>>"+node.getMetaNodeName());
	  }
   }
   /**
    * Checks the given node and each descendant; a node without attributes ends that branch, and a
    * null node or id skips the check. Example: for id A, a nested node with pubcfgid=A throws,
    * while pubcfgid=B passes here and is handled when packNodes reaches it.
    */
   private void checkPubCfgNode(IMetaNode pubNode,String pubcfgid) throws IOException {
      if(pubNode == null || pubcfgid == null) return;
      Properties attrs = pubNode.getAttributes();
      if(attrs == null)return;
      String id = attrs.getProperty(PUB_CFG_ID);
      if(pubcfgid.equals(id)){
        throw new IOException("公共拆组包配置不能再次引用自身配置");
      }
      List<IMetaNode> children = pubNode.getChildren();
      if(children == null || children.size() ==0) return;
      for(IMetaNode child : children){
    	  checkPubCfgNode( child,pubcfgid);
      }
   }
   /**
	 * form节点解析逻辑
	 * @param node
	 * @param localAttrs
	 * @throws IOException
	 * @throws GenerationException
	 */
   private void dealSopFormNode(IMetaNode node, Properties localAttrs)
   throws IOException, GenerationException {
      // The form's xpath comes from its metadata id; the generated block runs only when that value
      // is a non-empty LinkedList, so a missing or empty form writes nothing, not even its name.
      String xpath=mepToSDOXpath(node.getMetaData().getMetaDataID());
      w("tempObj = sdo.get(\""+xpath+"\");");
      log.debug("form node.xpath:"+xpath);
      w("/**进入form处理逻辑**/");
      w("if(tempObj!=null && tempObj instanceof LinkedList && ((LinkedList)tempObj).size()>0){");
      String localFormName = localAttrs.getProperty("name");
      w("//处理form名称:"+localFormName);
      w("writeFlexBytes(out,1,"+"\""+localFormName+"\""+".getBytes());");
      // count row
      w("LinkedList children= (LinkedList)tempObj;");
      w("//写入row");
      w("int row = children.size();");
      // Row count is written as a single byte, so counts above 255 wrap: 300 rows writes 44.
      w("out.write(new byte[]{(byte)(row & 0xff)});");
      // count col
      w("//写入col");
		 // Column count is fixed at generation time: when the first child is an "sdo" wrapper it
		 // is that wrapper's child count, otherwise the form's direct child count; a form whose
		 // first child is sdo with 4 fields writes col 4 in every message.
		 int col = 0;
		 List<IMetaNode> list = node.getChildren();
		 if(list!=null && "sdo".equals(list.get(0).getMetaNodeName())){
			 col = list.get(0).getChildren().size() ;
		 }else{
			 col = node.getChildren().size() ;
		 }
         w("out.write(new byte[]{(byte)("+col+" & 0xff)});");
      debug("\"row=\"+row+\",col=\"+"+col);
      // loop gen code
      w("for(int i=0;i<row;i++){");
      // Each row element is cast to IServiceDataObject, and each field is packed from ss with an
      // xpath relative to the row, "/sdo/name" for wrapped fields and "/name" otherwise.
      w("IServiceDataObject ss = (IServiceDataObject)children.get(i);");
  	  debug("\"ss:\"+ss");
      for (IMetaNode child : list) {
    	  if(log.isDebugEnabled())	 log.debug("处理sopform子节点:"+child);
    	  if("sdo".equals(child.getMetaNodeName())){
    		  List<IMetaNode> sdolist = child.getChildren();
    		  for(IMetaNode sdochild:sdolist){
    			  packMetaNode(sdochild,"ss", "/sdo/"+sdochild.getMetaNodeName());
    		  }
    	  }else{
    		  packMetaNode(child,"ss", "/"+child.getMetaNodeName());
    	  }
      }
      w("}");
      w("}");
      w("/**结束form处理逻辑**/");
   }
   /**
    * 判断节点是否是form节点
    * @param node
    * @return
    */
   private boolean isSopFormNode(IMetaNode node) {
       // The type attribute must be present; a blank one defers to the metadata's type, so type="
       // " with metadata type "SopForm" gives true. A non-blank local type wins over the metadata.
       String localNodeType = node.getAttributes().getProperty("type");
       if(localNodeType==null)return false;
       localNodeType = (localNodeType!=null&&localNodeType.trim().length()!=0)?localNodeType:"";
       // case 0 falls through into the empty default, so the metadata lookup runs only for a blank
       // type.
       switch(localNodeType.length()){
       case 0:{
          IMetaData metaData = node.getMetaData();
          if(metaData==null)return false;
          localNodeType=metaData.getAttribute("type");
       }
       default:
      	 //do nothing...
       }
       return localNodeType.equalsIgnoreCase("sopform");
    }
   /**
	 * 打包非元数据拆组包配置，这些字段采用自身的配置信息进行存取操作
	 * @param node
	 * @throws IOException
	 */
   private void packLocalNode(IMetaNode node)throws IOException {
      // Only childless local fields are accepted, and store-mode is refused for them.
      if(node.getChildren()!=null && node.getChildren().size()>0){
         throw new IOException("方法[parseNormalNode1]不处理含有子节点的字段!");
      }
      Properties localAttrs=node.getAttributes();
      String nodeName = node.getMetaNodeName(); //esb node name
      boolean isSdoHeader=Boolean.valueOf(localAttrs.getProperty(IS_SDO_HEADER,"false")); 
      if(localAttrs.getProperty(STORE_MODE)!=null){
         throw new IOException("非元数据字段["+nodeName+"]不能配置store-mode属性");
      }
 	  String localType=localAttrs.getProperty("type");//type
 	  String expression = localAttrs.getProperty(EXPRESSION);//expression
 	  // The node's path in the target structure, used as the SDO key for header fields.
 	  String xpath=MetaStructHelper.getXpath(node, fixRoot);
 	  boolean useExp = false;	// 是否使用了表达式
 	  // The value source is the expression when present, else the SDO header value at xpath; with
 	  // neither, tempObject is not set here.
 	  if(expression !=null && !"".equals(expression)){
 		  countExpression(localType,expression);
 		  useExp = true;
 	  }else if(isSdoHeader){
 		  w("tempObject = sdo.get(\""+xpath+"\");");
 	  }
      // At most one of length and bytelength may be positive; when neither is, the field emits
      // only a blank line.
      int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
      int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
      if(localLen>0 && byteLen>0){
         throw new IOException("非元数据字段["+nodeName+"]不能同时配置length和bytelenth属性");
      }else if(byteLen>0){
         //变长
         if((!useExp || localType ==null)  && !isSdoHeader){
            throw new IOException("非元数据字段["+nodeName+"]进行变长处理必须包含:bytelenth,"+EXPRESSION+",type属性,且type=\"string\"");
         }
         //default handle.
	     w("if(tempObject==null){");
	     w("tempBytes = null;");
	     w("}else{");
	     w("tempBytes = ((String)tempObject).getBytes(encoding);");
	     w("}"); 
         w("debugHex(\"******非元数据字段,写入长度[固定长度:"+localLen+"],写入数据:\",tempBytes);");
         w("writeFlexBytes(out,"+1+",tempBytes);");
      }else if(localLen>0){
         //定长
         if(useExp || isSdoHeader){
             //default handle.
    	     w("if(tempObject==null){");
    	     w("tempBytes = null;");
    	     // byte[] values are used as is; any other non-null value is cast to String.
    	     w("}else if(tempObject instanceof byte[]){");
    	     w("tempBytes = (byte[])tempObject;");
    	     w("}else{");
    	     w("tempBytes = ((String)tempObject).getBytes(encoding);");
    	     w("}");
             w("debugHex(\"******非元数据字段,写入长度[固定长度:"+localLen+"],写入数据:\",tempBytes);");
             w("writeFixedBytes(out,tempBytes,"+localLen+");");
         }else{
             // A fixed-length field with no value source is filled with localLen zero bytes.
             w("writeZero(out,"+localLen+");");
         }
      }
      w();
   }

   /**
    * 动态解析交易状态检查逻辑
    *  一个SOP报文的返回值是否表示交易成功，是通过检索配置文件中searchField
    *  指定的字段的返回值是否等于successValue指定的值来判断。
    * 
    * 用户请注意，STATUS_CHECK逻辑标签，以及searchField和successValue属性，必须区分大小写
    * @param fieldNode 节点为必须有子节点的接节点
    * @param fieldAttrs
    * @throws IOException 
    * @throws GenerationException 
    */
   private void packStatusCheck(IMetaNode fieldNode, Properties fieldAttrs)
   throws IOException, GenerationException {
      // Two modes: an expression is pasted in as a Java boolean, with single quotes turned into
      // double quotes so string literals can be written in the configuration; otherwise retCode
      // read from searchField is compared with successValue.
      String expression = fieldAttrs.getProperty(EXPRESSION);
      if(expression!=null&&!"".equals(expression)){
    	  if(log.isDebugEnabled()) {
    		  log.debug("交易状态检查判断逻辑："+expression);
    	  }
    	  expression = expression.replaceAll("'", "\"");
    	  w("tempBoolean = "+expression+";");
    	  w("if(!tempBoolean){");
          List<IMetaNode> list = fieldNode.getChildren();
          // Children are packed only inside the failure branch, so a failed transaction's message
          // is what was written so far plus these nodes, and pack returns there; on success
          // packing continues with the next sibling.
          for(IMetaNode tmp:list) {
        	  packNodes(tmp);
          }
          // This early return runs calcSOPHeadLen but skips the transaction length patch, like the
          // searchField branch below.
          w("msg = out.toByteArray();");
          w("return calcSOPHeadLen(msg);");
          w("}");
      }else{
	      String searchField = fieldAttrs.getProperty("searchField");
	      String successValue =fieldAttrs.getProperty("successValue");
	      w("retCode = (String)sdo.get(\""+searchField+"\");");
	      // successValue is the receiver of equals, so a null retCode counts as failure.
	      w("if(!\""+successValue+"\".equals(retCode)){");
    	  error("\"交易失败，retCode:\"+retCode");
          List<IMetaNode> list = fieldNode.getChildren();
          for(IMetaNode tmp:list) {
        	  packNodes(tmp);
          }
          w("msg = out.toByteArray();");
          w("return calcSOPHeadLen(msg);");
          w("}");
          w("else {");
    	  debug("\"交易成功，retCode:\"+retCode");
    	  w("}");
      }	      
   }
 
   
   /**
  	 * 打包元数据拆组包配置
  	 * @param node
  	 * @throws IOException
  	 */
   private void packMetaNode(IMetaNode node)throws IOException {
  	  // Lengths are parsed at generation time; a non-numeric length or bytelength throws
  	  // NumberFormatException out of generator.
  	  checkNode(node);
   	  Properties localAttrs=node.getAttributes();
	  Properties metaAttrs = node.getMetaData().getAttributes();
      int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
      int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
      int metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH,"-1"));
      String localNodeName=node.getMetaNodeName();
      String localType = localAttrs.getProperty("type");
      String metaType = metaAttrs.getProperty("type");
      String localStoreMode =localAttrs.getProperty(STORE_MODE);          
      String expression = localAttrs.getProperty(EXPRESSION);      
      String usedType = (localType==null?metaType:localType);			//最终使用的type   
      // A local length of 0 or more overrides the metadata length: absent local (-1) with metadata
      // 8 gives 8, but local 0 gives 0 and the field is skipped. A positive bytelength takes
      // precedence over both.
      int usedLen = (localLen>=0?localLen:metaLen);								//最终使用的长度，元数据中的长度为本地长度的默认值
      String xpath = mepToSDOXpath(node.getMetaData().getMetaDataID()); 
      boolean usedExp = false;
      // The expression leaves its result in the generated tempObject, which the next block
      // converts instead of reading the SDO.
      if(expression!=null &&!"".equals(expression)){
    	  countExpression(usedType,expression);
    	  usedExp = true;
      }
      if(byteLen>0){
         //元数据定义变长场合
         debug("\"******["+localNodeName+"]元数据字段,写入长度[可变长度:"+byteLen+"]******\"");
         if(usedExp){
      	     w("if(tempObject==null){");
    	     w("tempBytes = null;");
    	     w("}else{");
    	     w("tempBytes = ((String)tempObject).getBytes(encoding);");
    	     w("}"); 
        	 // byteLen is passed as the second argument here, where packLocalNode passes 1.
        	 w("writeFlexBytes(out,"+byteLen+",tempBytes);");
         }
         else
        	 w("writeFlexField(out,sdo,\""+xpath+"\",encoding);");
      }else if(usedLen>0){
    	 //元数据定义定长场合
         debug("\"******["+localNodeName+"]元数据字段,写入长度[固定长度:"+usedLen+"]******\"");
    	 if(usedExp){
      	     w("if(tempObject==null){");
    	     w("tempBytes = null;");
    	     w("}else if(tempObject instanceof byte[]){");
    	     w("tempBytes = (byte[])tempObject;");
    	     w("}else{");
    	     w("tempBytes = ((String)tempObject).getBytes(encoding);");
    	     w("}");
             w("writeFixedBytes(out,tempBytes,"+usedLen+");");
    	 }
         else
        	 w("writeFixedField(out,sdo,\""+xpath+"\",\""+localStoreMode+"\",\""+usedType+"\","+usedLen+",encoding);");
      }
      w();
   }
   /**
  	 * 打包元数据拆组包配置
  	 * @param node
  	 * @param sdoName 生成代码中sdo变量名称
  	 * @param xpath
  	 * @throws IOException
  	 */
   private void packMetaNode(IMetaNode node,String sdoName, String xpath)throws IOException {
	  if(log.isDebugEnabled()){
	      log.debug("	>>处理节点node:"+node.getMetaData());
	      log.debug("	>>处理节点sdoName:"+sdoName);
	      log.debug("	>>处理节点xpath:"+xpath);
	  }
	  checkNode(node);
      Properties localAttrs=node.getAttributes();
      Properties metaAttrs = node.getMetaData().getAttributes();
      int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH,"-1"));
      int byteLen = Integer.parseInt(localAttrs.getProperty(BYTELENGTH,"-1"));
      int metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH,"-1"));
      String localNodeName=node.getMetaNodeName();
      String localType = localAttrs.getProperty("type");
      String metaType = metaAttrs.getProperty("type");
      String localStoreMode =localAttrs.getProperty(STORE_MODE);          
      String expression = localAttrs.getProperty(EXPRESSION);      
      String usedType = (localType==null?metaType:localType);			//最终使用的type   
      int usedLen = (localLen>=0?localLen:metaLen);								//最终使用的长度，元数据中的长度为本地长度的默认值
      boolean usedExp = false;
      if(expression!=null &&!"".equals(expression)){
    	  // The expression result is written back into the row SDO at xpath, so the writeFlexField
    	  // and writeFixedField calls below, which read from sdoName, pack the computed value
    	  // without a tempBytes block.
    	  countExpression(sdoName,usedType,xpath,expression,localAttrs);
    	  usedExp = true;
      }
      if(byteLen>0){
         //元数据定义变长场合
         debug("\"******["+localNodeName+"]元数据字段,写入长度[可变长度:"+byteLen+"]******\"");
    	 w("writeFlexField(out,"+sdoName+",\""+xpath+"\",encoding);");
      }else if(usedLen>0){
    	 //元数据定义定长场合
    	  debug("\"******["+localNodeName+"]元数据字段,写入长度[固定长度:"+usedLen+"]******\"");
    	  w("writeFixedField(out,"+sdoName+",\""+xpath+"\",\""+localStoreMode+"\",\""+usedType+"\","+usedLen+",encoding);");
      }
      w();
   }

   /*
   *代码校验
   */
  private void checkNode(IMetaNode node) throws IOException{
	  // Only a node with no metadata but a metadataid attribute fails; nodes with neither are
	  // allowed as local fields.
	  IMetaData metaData = node.getMetaData();
	  if(metaData==null){
		 String metadataid = node.getAttributes().getProperty("metadataid");
		 String nodeName=node.getMetaNodeName();
		 if (metadataid != null) {
		    throw new IOException("字段["+ nodeName+ "]对应的元数据["+metadataid+"]缺少数据字典配置,"
		    		+ "或者服务定义文件中未配置元数据["+metadataid+"]");
		}
	 }
  }
   
   @Override
   protected void patternOperate(IMetaNode arg0, String arg1)
         throws PatternOperationException, IOException, GenerationException {
   }

   /**
    * Each generated line is preceded by a newline and a space, so the output starts with a newline
    * and ends without one.
    */
   private void w(String line) throws IOException {
      writer.write("\n "+line);
   }
   private void w() throws IOException {
      writer.write("\n");
   }

   private void countExpression(String sdoName, String type, String xpath, String expression,Properties nodeAttrs) throws IOException {
	   	if(expression!=null&& expression.trim().length() > 0){
	   		// Expressions starting with "com" are inserted as Java code with single quotes made
	   		// double; anything else is passed as a string, with the SDO variable and type, to the
	   		// generated class's operate helper.
	   		if(expression.startsWith("com")){
		 		expression = expression.replaceAll("'", "\"");
		 		w("tempObject = "+expression+";");
		 	}
	   		else
	   			w("tempObject = operate("+sdoName+",\""+type+"\",\""+expression+"\");");
	   		w(sdoName+".set(\""+xpath+"\",tempObject);");
	   	}
   }
   
   /**
    * Same two forms, evaluated against sdo, but the result stays only in tempObject for the
    * caller's following byte conversion.
    */
   private void countExpression(String type, String expression) throws IOException {
	   	if(expression!=null&& expression.trim().length() > 0){
	   		if(expression.startsWith("com")){
		 		expression = expression.replaceAll("'", "\"");
		 		w("tempObject = "+expression+";");
	   		}else
	   			w("tempObject = operate(sdo,\""+type+"\",\""+expression+"\");");
	   		debug("\"tempObject:\"+tempObject");
	   	}
}
   
   /**
    * line must be a Java expression, so callers pass quoted text such as "\"row=\"+row"; the
    * emitted call is wrapped in an isDebugEnabled check.
    */
   private void debug(String line) throws IOException {
	      w("if(log.isDebugEnabled()){");
	      w("	log.debug("+line+");");
	      w("}");
   }
   
   /**
    * Unlike debug, the emitted log.error call is not guarded by a level check.
    */
   private void error(String line) throws IOException {
	      w("	log.error("+line+");");
   }
}
