/*
 * Generates the Java source of a parser that turns a byte message into an IServiceDataObject,
 * driven by a tree of IMetaNode metadata, and then compiles that source. init records the source
 * tree, its encoding and the output file name. generator writes the class header and the parse
 * method. The method body comes from a recursive walk through parseMetaDataNode, _readMetaNode and
 * the field, array, switch, header and pattern handlers; the code it emits reads byteMsg through a
 * shared currentIndex cursor and sets each decoded value on the SDO. During that walk,
 * copyPropertiesToBuffer gathers static field declarations and constructor code in two buffers, so
 * generateConstructor must run after the body is written. The counters count, flag, switchCount
 * and arrayvariableIndex are built into emitted variable names so that those names stay distinct
 * within the one generated method.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.pattern.IPatternCodeGenerator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * None of the methods here reset the counters or the two code buffers, so state from one
 * generation carries into the next if an instance is reused.
 */
public class Fix2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator{

	/**
     * 日志工具
     */
    private static MyLog log =
            MyLogHelper.getFactory().getLog(Fix2SDOParserGenerator.class);

    /**
     * Root of the source metadata tree, set in init. The walk starts here, getSwitchFieldValue
     * looks switch fields up in it, and structure-position xpaths and warning messages are
     * computed against it.
     */
    protected IMetaNode fixMetaStruct;
    
    /**
     * Charset name used by the emitted new String calls and written into the generated parse
     * method. It stays UTF-8 unless the root node has a store-mode attribute, whose text then
     * replaces it.
     */
    protected String encoding = "UTF-8";
    
    /**
     * Incremented once per array node so that each emitted loop gets its own arraysizeN and iN
     * names. For example, the second array in a structure yields arraysize2 and i2.
     */
    private int arrayvariableIndex;

    protected CodeTemplate code = null;

    /**
     * @see com.dc.governance.metadata.interfaces.generator.IParserGenerator#init(IMetaNode,
     *      IMetaNode, String)
     */
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName)  {
        this.fixMetaStruct = sourceStruct;
        this.sdoRoot = desStruct;
        
        String property = fixMetaStruct.getAttributes().getProperty("store-mode");
		
		// A missing store-mode attribute keeps the UTF-8 default. Any value that is present, even
		// an empty one, replaces it.
		encoding = property == null ? encoding : property;
		
        this.javaFileName = javaFileName;
        
        // An IOException from the base initialisation is only printed, so init carries on and
        // still builds the template and sets the flag.
        try {
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Created after super.init, so it wraps the writer as it stands once the base
        // initialisation has run.
        code = new CodeTemplate(writer); 
        
        this.isParse =true;
    }
    
    /**
	 * 抽象类中的模板方法，子类实现，规范构建接口的方法
	 * @throws IOException io异常
	 */
    protected void generateInterfaceMethodDeclare() throws IOException {
		// Opens the parse method. The brace is closed by generator once generatorParseMethodBody
		// has written the body.
		writer.write("\n \tpublic IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}
    
    /**
     * 解析生成器
     */
    public boolean generator() throws GenerationException {
        // Writes one class into writer in a fixed order: imports, class header, log field, parse
        // method, then static fields and constructor. Any failure is logged and rethrown as
        // GenerationException, and compilation is then skipped.
        try {           
            generateCommonImportDeclare();
   
            writer.write("\n public class " + this.javaFileName
                    + " extends Fix2SDOParser implements IParser{");
            writer.write("\n private static  MyLog log = MyLogHelper.getFactory().getLog("
                    + this.javaFileName + ".class);");
            //重写构成接口的方法
            generateInterfaceMethodDeclare();
            
            // Becomes the first statement of the parse method, for example encoding = "UTF-8";.
            // The emitted split-pattern code decodes with this variable.
            writer.write("\n encoding = \""+ encoding +"\";");
            //重写解析的方法体
            generatorParseMethodBody();
            // Closes the parse method opened by generateInterfaceMethodDeclare.
            writer.write("\n}");
            //生产构造函数
            generateConstructor();
            writer.write("\n }");//类结束标签
            writer.flush();
        }
        catch (Exception e) {
        	e.printStackTrace();
            String string = "Fix2SDOParserGenerator execute method generator failed!";
            log.error(string);
            throw new GenerationException(e, string);
        }finally{
        	// The writer is closed on success and on failure alike. A failure while closing is
        	// ignored, so it does not replace the exception already being thrown.
        	try {
				writer.close();
			} catch (IOException e) {}
        }
        //编译
		try {
			// Runs only if the source was written without error. A compile failure surfaces as
			// GenerationException, and true is returned only after both steps succeed.
			JavaCompiler.compile(JAR_PATH, this.javaFileName);
			
		} catch (Exception e) {
			String string = "load and instance class failed!";
            log.error(string);
            throw new GenerationException(e,string);
		}
		return true;
    }
    
    /**
     * Emits the body of parse: a cursor starting at byte 0, a fresh SDO, and a try block holding
     * the code for the whole metadata tree. On any exception the generated code prints it and
     * rethrows it as ParserException. Its finally block clears byteMsg and calls clear() whether
     * parsing succeeded or not.
     */
    protected void generatorParseMethodBody() throws IOException,GenerationException{
		writer.write("\n AtomicInteger currentIndex= new AtomicInteger(0);");
		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		writer.write("\n try{");
		// An empty xpath marks top-level processing. _readMetaNode appends nothing to it, and
		// parseFieldNode then derives each field's target path from its metadataid.
		parseMetaDataNode(fixMetaStruct,"sdo","");
		// Placed after all field code, so it runs only once every node has been read.
		writer.write("\n finishOperation(sdo,context);");
		
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("throw new ParserException(e);");
		
		writer.write("\n}finally{");
		writer.write("\n byteMsg = null;");
		writer.write("\nbyteMsg =null;");
		writer.write("\n clear();");
		writer.write("\n }");
		
		// Sits after the try/finally, so a parse that succeeds returns the filled SDO.
		writer.write("\n return sdo;");
		
	}
    /**
     * 根据元数据生成解析代码
     * 
     * @param node 元数据
     * @param sdoName sdo的名字
     * @throws IOException 输入/输出异常
     * @throws GenerationException  生成异常
     */
    private int switchCount=0;
    /**
     * Emits a switch on a runtime key when the node has a switch field name; otherwise the node
     * goes to _readMetaNode. The key comes from the parse context, or failing that from fixed byte
     * positions in the message. A missing key makes the generated parser throw. The switchCount
     * field numbers the retValueObjN and retValueInContextN variables.
     */
    protected void parseMetaDataNode(IMetaNode node, String sdoName,String xpath)
            throws IOException,GenerationException {
    	// A null or blank switch field name means an ordinary node.
    	String switchField = SwitchFieldHelper.getSwitchFieldName(node);
    	// 如果switchField不是空的，那么证明是switch
    	if(switchField!=null && switchField.trim().length()!=0){
    		switchCount++;
    		// Kept in a local because handling a case recurses into parseMetaDataNode, which can
    		// raise switchCount for nested switches. The branch heads must still test this
    		// switch's variable.
    		int _switchCount = switchCount;
    		writer.write("\n Object retValueObj"+_switchCount+" = null;");
    		writer.write("\n if(context != null)");
    		writer.write("\n retValueObj"+_switchCount+" = context.getLocalizedValue(\""+switchField+"\");");
    		writer.write("\n if(retValueObj"+_switchCount+" == null){");
    		// Emitted inside the null check, so the byte-position fallback runs only when the
    		// context gives no value. getSwitchFieldValue reads the switchCount field, which still
    		// equals _switchCount here because no nested node has been processed yet.
    		getSwitchFieldValue(switchField);
    		writer.write("\n }");
    		writer.write("\n if(retValueObj"+_switchCount+" == null){");
    		writer.write("\n throw new ParserException(\"there is no switch key with name "+switchField+" in context\");");
    		writer.write("\n }");
    		writer.write("\n String retValueInContext"+_switchCount+" =(String)retValueObj"+switchCount+";");
    		
    		// Each key of the returned map is a case value, mapped to the node to parse when the
    		// key matches.
    		Map<String,IMetaNode> modes = SwitchFieldHelper.getModes(node);
    		Set<Entry<String, IMetaNode>> entrySet = modes.entrySet();
    		
    		boolean hasDefault = false;
        	String defaultValue = "other";
        	IMetaNode defaultSwitchNode = null;
        	// Counts the non-default branches already written. The first becomes an if and each
        	// later one an else if, in the order the entry set yields them.
        	int times = 0;
    		for(Entry<String, IMetaNode> entry:entrySet){
    			String fieldValue = entry.getKey();
    			IMetaNode switchNode = entry.getValue();  
    			// The default case is the key other, compared after trimming and ignoring case, so
    			// " Other " also counts. If several keys match, the last one seen is used.
    			boolean b = fieldValue!=null && fieldValue.trim().equalsIgnoreCase("other");
    			if(!b){
    				dealIf(sdoName, xpath, fieldValue, switchNode, times,_switchCount);
    				times++;
    			}else{
    				hasDefault = true;
    				defaultSwitchNode = switchNode;
    			}
   	    		
    		}
    		
    		// The default branch is held back and written after all the others, so the emitted
    		// else closes the chain. Its times argument has no effect for other.
    		if(hasDefault){
    			dealIf(sdoName, xpath, defaultValue, defaultSwitchNode, times, _switchCount);
    		}
    	}else{
    		_readMetaNode(node, sdoName, xpath);
    	} 
    }
    
	/**
	 * Writes one branch head of the switch chain, then the case node's code via _readMetaNode,
	 * then the closing brace. A leading ! negates the test: with _switchCount 2 and times 1, the
	 * value !01 emits else if(!retValueInContext2.equals("01")){. The case value goes into the
	 * string literal as given.
	 */
	private void dealIf(String sdoName, String xpath, String fieldValue,
			IMetaNode switchNode, int times,	int _switchCount) throws GenerationException, IOException {
		// 判断是不是other
		List<IMetaNode> children = switchNode.getChildren();
		// A case node may hold at most one child. More than one fails generation with
		// GenerationException.
		if(children.size()>1){
			String string = "node named "+switchNode.getMetaNodeName()+" must have only one child named fixmessage";
			log.error(string);
			throw new GenerationException(string);
		}
		
		boolean other = (fieldValue!=null && fieldValue.trim().equalsIgnoreCase("other"));
		if(other){
			writer.write("\n else{");
		}
		else {
			boolean not = (fieldValue!=null && fieldValue.trim().startsWith("!"));
			if(!not){ // 正相关判断
				if(times == 0){
					writer.write("\n if(retValueInContext"+_switchCount+".equals(\""+fieldValue+"\")){");
				}
				else{
					writer.write("\n else if(retValueInContext"+_switchCount+".equals(\""+fieldValue+"\")){");
				}
				
			}else{ // 反相关判断
				// Only the first character is removed, so the comparison uses the value after the
				// !.
				fieldValue = fieldValue.substring(1);
				if(times == 0){
					writer.write("\n if(!retValueInContext"+_switchCount+".equals(\""+fieldValue+"\")){");
				}
				else{
					writer.write("\n else if(!retValueInContext"+_switchCount+".equals(\""+fieldValue+"\")){");
				}
			} 
		}
		
		// The case node itself is passed on, so its pattern, array type or single child is handled
		// like any other node.
		_readMetaNode(switchNode,sdoName,xpath);
		writer.write("\n }");
	}
    
    private void getSwitchFieldValue(String xpath) throws IOException{
    	IMetaNode switchNode = MetaStructHelper.findNode(xpath, fixMetaStruct);
    	Properties attrs = switchNode.getAttributes();
    	String beginIndexAttr = attrs.getProperty("begin_index");
    	String endIndexAttr = attrs.getProperty("end_index");
    	if(beginIndexAttr==null || beginIndexAttr.trim().length()<=0 || endIndexAttr==null || endIndexAttr.trim().length()<=0){
    		return;
    	}
    	// Both indexes must be integer text; otherwise Integer.parseInt fails at generation time.
    	// They are passed to readByIndex as absolute positions together with byteMsg, without the
    	// currentIndex cursor.
    	int beginIndex = Integer.parseInt(beginIndexAttr);
    	int endIndex = Integer.parseInt(endIndexAttr);
    	// retValueObjBytes has no numeric suffix. It sits inside the emitted if block, so each
    	// switch gets its own scope for it.
    	writer.write("\n byte[] retValueObjBytes = readByIndex("+beginIndex+","+endIndex+","+"byteMsg"+");");
		writer.write("\n  retValueObj"+switchCount+" = new String(retValueObjBytes,\""+encoding+"\");");
    }
    
    /**
     * 读取显示的元数据信息
     * 
     * @param node 元数据节点
     * @param sdoName sdo的名字
     * @throws IOException 输入/输出异常
     * @throws GenerationException 生成异常
     */
    protected void _readMetaNode(IMetaNode node, String sdoName,String xpath)
            throws IOException,GenerationException {
    	
    	
        
    	// A non-blank xpath only reaches this point from inside an array loop, and the node's
    	// metadataid is then appended. For example, list["+i1+"] becomes list["+i1+"]/amt for
    	// metadataid amt.
    	if(xpath!=null && xpath.trim().length()>0){
    		String meta = node.getAttributes().getProperty("metadataid");
    		if(meta!=null){
    			xpath = xpath+"/"+meta;
    		}
    		
    	}
        List<IMetaNode> children = node.getChildren();
        Properties attributes = node.getAttributes();
        // 换成pattern 处理方式
        String pattern = attributes.getProperty("pattern", "");
        // A pattern attribute takes precedence over all other handling, and the node's children
        // are then left to patternOperate.
        if (pattern.length() > 0) {
            patternOperate(node, pattern);
        }
        else {
            IMetaData metaData = node.getMetaData();
            if (metaData != null) { 
                // Nodes with metadata are treated as leaves: arrays loop over their children and
                // anything else becomes one field. Their children are not walked here.
                if (isArrayNode(node)) {
                    dealArrayNode(node, attributes);
                }
                else {
                    parseFieldNode(node, sdoName,xpath);
                }
            }
            else {   
                // Structural arrays return early because dealArrayNode already emits code for each
                // child inside its loop.
                if(isArrayNode(node)){ // 序列化sdo中的数组
                	dealArrayNode(node, attributes);
                	return;
                }
                String beSdoheader = attributes.getProperty("isSdoHeader");
                if(beSdoheader!=null && beSdoheader.equalsIgnoreCase("true")){
                	// 写SDOHEADER的解析方式
                	_parsesdoHeader(node,sdoName);
                }else{
                	parseMiddleNode(node);
                }
                
                // Children go back through parseMetaDataNode, so a switch child is recognised.
                // They keep this node's sdoName and xpath.
                for (IMetaNode iMetaNode : children) {
                    parseMetaDataNode(iMetaNode, sdoName,xpath);
                }
            }
        }

    }
    
    /**
     * 构建数组节点的对象
     * 
     * @param arrayNode 数组节点
     * @param attributes 元数据属性
     * @throws IOException 输入/输出异常
     * @throws GenerationException  生成异常
     */
    protected void dealArrayNode(IMetaNode arrayNode, Properties attributes)
    throws IOException,GenerationException {
         // Emits a for loop whose bound is read at run time from getValue, using the size
         // attribute as the key (the text 0 when absent). Each child's code is generated inside
         // the loop with the loop index spliced into the xpath.
         List<IMetaNode> children = arrayNode.getChildren();
         attributes.getProperty("name");
         String size = attributes.getProperty("size","0");
         
         String xpath = mepToSDOXpath(attributes.getProperty("metadataid"));
         // 没有metadataid属性时，按节点在结构中的位置取xpath
         if(xpath == null || xpath.trim().length()==0){
        	 xpath = MetaStructHelper.getXpath(arrayNode, fixMetaStruct);
         }
         arrayvariableIndex++;
         // Captured before the children are generated, because a nested array increments the field
         // and the children's xpath must name this loop's variable. The two writes below still
         // read the field, which equals this copy because no child has been generated yet.
         int _arrayvariableIndex = arrayvariableIndex;
         writer.write("\n int arraysize"+arrayvariableIndex+" =((Integer)getValue(\""+size+"\")).intValue();");
         writer.write("\n for (int i"+arrayvariableIndex+" = 0; i"+arrayvariableIndex+" < arraysize"+arrayvariableIndex+"; i"+arrayvariableIndex+"++) {");
         
         for (IMetaNode iMetaNode : children) {
        	 // The suffix closes the emitted string literal, adds the loop variable and reopens
        	 // the literal. For base path list and index 1 the generated code holds
        	 // "list["+i1+"]", which evaluates to list[0], list[1] and so on. Children go straight
        	 // to _readMetaNode, so switch detection is not applied to them.
        	 _readMetaNode(iMetaNode, "sdo",xpath+"[\"+i"+_arrayvariableIndex+"+\"]");
         }
         writer.write("\n }");
         
    }
    
    /**
     * 判断给定的节点是否是数组
     * 
     * @param node 元数据节点
     * @return 是否是数组
     */
    protected boolean isArrayNode(IMetaNode node){
		// The node's own type attribute wins. Only when it is missing or blank is the metadata's
		// type consulted, and a node with neither returns false. The comparison ignores case, so
		// Array counts.
		String nodeType = node.getAttributes().getProperty("type");
		nodeType = nodeType!=null && nodeType.trim().length()!=0?nodeType:"";
		// Switching on the length serves as an empty-string test: only length 0 falls back to the
		// metadata.
		switch(nodeType.length()){
		case 0:
			IMetaData metaData = node.getMetaData();
			if(metaData == null){
				return false;
			}else{
				nodeType = metaData.getAttribute("type");
				break;
			}
		}
		if(nodeType.equalsIgnoreCase("array")){
			return true;
		}
		return false;
	}

    /**
     * 构建中间节点数据
     * 
     * @param node 元数据节点
     * @throws IOException 输入/输出异常
     * @throws GenerationException 生成异常
     */
    protected void parseMiddleNode(IMetaNode node) throws IOException,GenerationException {
    	// Nodes named fixmap, in any case, emit nothing. Other structural nodes with a length
    	// attribute emit a read on byteMsg and currentIndex whose result is discarded. Without a
    	// length they emit nothing.
    	String metaNodeName = node.getMetaNodeName();
    	if(metaNodeName.equalsIgnoreCase("fixmap")){
    		return;
    	}
    	Properties attributes = node.getAttributes();
    	String variableFlag = attributes.getProperty("variable_flag","0");
    	String lengthSeq = attributes.getProperty("length");
    	String type = attributes.getProperty("type");
    	// The length is emitted verbatim, so it may be a literal or any Java expression valid in
    	// the generated method.
    	if(lengthSeq!=null && lengthSeq.length()>0){
    		// count is raised even though no numbered variable is emitted, so later names skip a
    		// number.
    		count++;
    		/* 为特殊层次节点添加变长属性处理 */
    		if(variableFlag.equals("2")) {
    			// 按是否ascii类型区分读取方式
    			if(type!=null && type.equalsIgnoreCase("ascii")){
    				writer.write("\n readLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
        			
        		
        		}else{
        			writer.write("\n readLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
        		
        			
        		}
    		}
    		else if(variableFlag.equals("3")) {
    			// 按是否ascii类型区分读取方式
    			if(type!=null && type.equalsIgnoreCase("ascii")){
    				writer.write("\n readLLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
        			
        		
        		}else{
        			writer.write("\n readLLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
        		
        			
        		}
    		}
    		else{
    			// 按是否ascii类型区分读取方式
    			if(type!=null && type.equalsIgnoreCase("ascii")){
    				writer.write("\n readBytes("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
        			
        		
        		}else{
        			writer.write("\n readBytes("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
        		
        			
        		}
    		}
    	}
    }

    /**
     * Emits the code for one leaf field: read its bytes, convert them through a store mode and
     * data type, record the value with setValue, apply dictionary mapping and set it on the SDO.
     * count numbers all the variables for this field, and copyPropertiesToBuffer must see the same
     * count so that dataTypeN matches.
     */
    protected void parseFieldNode(IMetaNode fieldNode, String sdoName,String xpath)
            throws IOException,
            GenerationException {
    	count++;
        Properties attributes = fieldNode.getAttributes();
        String metaDataid = attributes.getProperty("metadataid");
        IMetaData metaData = fieldNode.getMetaData();
		String type = attributes.getProperty("type");
		// The node's type attribute overrides the metadata type. The node must have metadata,
		// which _readMetaNode checks before calling here.
		type = (type != null && type.trim().length() != 0) ? type : metaData
				.getAttribute("type");
		// Only the top-level empty xpath is derived from metadataid; inside arrays the xpath built
		// by _readMetaNode is kept. A null result is emitted as the literal text null, which the
		// generated guard below treats as having no SDO target.
		if(xpath!=null && xpath.trim().length()==0){
			xpath = mepToSDOXpath(metaDataid);
			String indexAttr = attributes.getProperty("arraymappingindex");
			if(indexAttr!=null){
				xpath =  MetaStructHelper.mepToSDOWithIndex(xpath, indexAttr);
			}
		}
		
		// With an array xpath, the literal embeds the loop variable, for example String xpath5 =
		// "list["+i1+"]/amt";.
		writer.write("\n String xpath"+count+" = \""+xpath+"\";");
		
		writer.write("\n byte[] totalbytes"+count+"= null;");
		
		String expression = attributes.getProperty("expression");
		
		//虚拟字段的处理
		String virtual = attributes.getProperty("bevirtual","false");
		boolean isVirtual = virtual.equalsIgnoreCase("true");
		// A virtual field emits no read call, so totalbytesN stays null and toValue receives null.
		if(!isVirtual){
			String variableFlag = attributes.getProperty("variable_flag","0");
			String lengthSeq = attributes.getProperty("length");
			// The length falls back from the node attribute to the metadata's length attribute.
			lengthSeq  = (lengthSeq!=null && lengthSeq.trim().length()!=0) ?lengthSeq : 
				metaData.getAttribute("length");

			// 未配置长度时读取剩余全部字节
			if(lengthSeq == null || lengthSeq.trim().length() ==0){
				// The fallback is an expression evaluated at run time. With a 100-byte message and
				// currentIndex at 60, it covers the last 40 bytes.
				lengthSeq = "(byteMsg.length - currentIndex.get())";
				log.warn("metastruct warn, attribute named length of node "+fieldNode+" in struct "+fixMetaStruct+" missed. ");
			}

			// 对变长字段处理
			if(variableFlag.equals("2")) {
				// 按是否ascii类型区分读取方式
				if(type!=null && type.equalsIgnoreCase("ascii")){
					// For ascii fields the raw bytes pass through asciiHex2char before conversion.
					// variable_flag 2 selects readLLvar, 3 selects readLLLvar, and any other value
					// selects readBytes.
					writer.write("\n byte[] temp"+count+" = readLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp"+count+");");
				}else{
					writer.write("\n totalbytes"+count+" = readLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
			else if(variableFlag.equals("3")) {
				if(type!=null && type.equalsIgnoreCase("ascii")){
					writer.write("\n byte[] temp"+count+" = readLLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp"+count+");");
					
				}else{
					writer.write("\n totalbytes"+count+" = readLLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
			else{
				if(type!=null && type.equalsIgnoreCase("ascii")){
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(readBytes("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+"));");
				}else{
					writer.write("\n totalbytes"+count+" = readBytes("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
		}
		// A missing store-mode attribute is emitted as the string "null" passed to geMetadataMode.
		String modeName = attributes.getProperty("store-mode"); 
		String  medatatype =metaData.getAttribute("type");
		
		writer.write("\n IDataStoreMode storeMode"+count+"=null;");
		writer.write("\n storeMode"+count+"= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+modeName+"\");");
		//元数据属性生成
		copyPropertiesToBuffer(merge(attributes, metaData.getAttributes()),medatatype);
		writer.write("\n Object value"+count+" = null;");
		// dataTypeN is the static field that the generated constructor initialises from the code
		// collected in copyPropertiesToBuffer.
		writer.write("value"+count+"=storeMode"+count+".toValue(totalbytes"+count+",dataType"+count+");");
		writer.write("\n if(value"+count+" != null){");
		// setValue receives the value before dictionary mapping, while the SDO receives the mapped
		// value.
		writer.write("\n setValue(xpath"+count+",value"+count+");");
		writer.write("\n if(xpath"+count+"!= null && !xpath"+count+".equals(\"null\")){");
		dictMapping(fieldNode, "value"+count);
		writer.write("\n "+sdoName+".set(xpath"+count+",value"+count+");");
		writer.write("\n }");
		writer.write("\n }");
		
		// 对expression的处理
		if(expression!=null && expression.trim().length()>0){
			// Any [* in the expression is filled with this field's array index before the
			// expression is emitted.
			expression = arrayExpressionFillIndex(expression,xpath);
			countExpression(type, xpath, expression,attributes);
		}
    }
    
    /**
     * 注意表达式中如果有数组时，修改数组
     * @param expression 表达式
     * @param xpathInInter 当前处理节点在SDO上的XPATH
     * @return 表达式
     */
    protected String arrayExpressionFillIndex(String expression,String xpathInInter){
    	// Only when the expression contains [* does this replace each * with the text between the
    	// last [ and ] of the xpath. For xpath items[3]/amt, sum(items[*]/amt) becomes
    	// sum(items[3]/amt). For list["+i1+"]/amt, the inserted text splices the runtime loop
    	// variable into the emitted literal. The xpath must then contain both brackets, or
    	// substring throws.
    	if(expression!=null && expression.length()>0 && expression.indexOf("[*")!=-1){
			// 取到当前节点的xpath的最后一个[]号内容
			int right = xpathInInter.lastIndexOf("]");
			int left = xpathInInter.lastIndexOf("[");
			//左右夹到的数字就是当是xpath的索引值
			String index = xpathInInter.substring(left+1,right);
			// 对操作数分拆整理
			// 假如有","，那么解析了
			if(expression.indexOf(",")!=-1){
				StringBuilder builder = new StringBuilder();
				String[] exps = expression.split(",");
				for(String exp:exps){
					exp = exp.replace("*", index);
					builder.append(exp).append(",");
				}
				expression = builder.substring(0,builder.length()-1);
			}else{
				expression = expression.replace("*", index);
			}
		}
    	return expression;
    }
    
    /**
     * Emits a reassignment of the named generated variable through dictmapping. A missing
     * source_dict or dest_dict is passed as an empty string.
     */
    protected void dictMapping(IMetaNode node,String valueVariableName)throws IOException{
    	Properties nodeAttrs = node.getAttributes();
        // 字典映射支持
        String source_dict = nodeAttrs.getProperty("source_dict");
        String dest_dict = nodeAttrs.getProperty("dest_dict");
        source_dict = (source_dict == null) ? "" : source_dict;
        dest_dict = (dest_dict == null) ? "" : dest_dict;
        
        writer.write("\n "+valueVariableName+"= dictmapping("+valueVariableName+", \""+source_dict+"\", \""+dest_dict+"\");");
    }
    
    /**
     * Copies each node attribute into metaAttrs and returns that same object, so node values win
     * on equal keys and metaAttrs is changed in place. A null nodeAttrs returns metaAttrs
     * untouched; metaAttrs itself must not be null.
     */
    protected Properties merge(Properties nodeAttrs,Properties metaAttrs){
    	/*
    	 * 把结点属性合并到元数据属性中，结点上的属性覆盖元数据上的属性
    	 */
    	if(nodeAttrs!=null){
    		Set<Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
        	for(Entry<Object, Object> entry:entrySet){
        		Object key = entry.getKey();
        		Object value = entry.getValue();
        		
        		metaAttrs.put(key, value);
        	}
    	}
    	
    	return metaAttrs;
    }

	public void _parsesdoHeader(IMetaNode fieldNode, String sdoName) throws IOException{
		count++;
		Properties attributes = fieldNode.getAttributes();
        // 序列化配置的xpath
        String xpath = MetaStructHelper.getXpath(fieldNode, fixMetaStruct);
        
        String cbrField = attributes.getProperty("cbrfield");
        String cbrMode = attributes.getProperty("cbrmode");
        if(cbrField!=null && cbrField.trim().length()>0 && cbrMode!=null && cbrMode.trim().length()>0){
        	// 设置cbr参数
        	writer.write("\n setCBRInfo(\""+cbrField+"\",\""+cbrMode+"\",\""+xpath+"\");");
        	// count has already been raised, so that number is simply skipped for this node.
        	return;
        }
        
        // 基于byte的解析
        String type = attributes.getProperty("type");
        
		writer.write("\n String xpath"+count+" = \""+xpath+"\";");
		writer.write("\n byte[] totalbytes"+count+"= null;");
		
		String expression = attributes.getProperty("expression");
		
		//虚拟字段的处理
		String virtual = attributes.getProperty("bevirtual","false");
		boolean isVirtual = virtual.equalsIgnoreCase("true");
		if(!isVirtual){
			String variableFlag = attributes.getProperty("variable_flag","0");
			String lengthSeq = attributes.getProperty("length");
			// Without a length the read takes all remaining bytes, as in parseFieldNode.
			if(lengthSeq == null || lengthSeq.trim().length() ==0){
				lengthSeq = "(byteMsg.length - currentIndex.get())";
				log.warn("metastruct warn, attribute named length of node "+fieldNode+" in struct "+fixMetaStruct+" missed. ");
			}
			// 对变长字段处理
			if(variableFlag.equals("2")) {
				// 按是否ascii类型区分读取方式
				if(type!=null && type.equalsIgnoreCase("ascii")){
					writer.write("\n byte[] temp"+count+" = readLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp"+count+");");
				}else{
					writer.write("\n totalbytes"+count+" = readLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
			else if(variableFlag.equals("3")) {
				if(type!=null && type.equalsIgnoreCase("ascii")){
					writer.write("\n byte[] temp"+count+" = readLLLvar("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+");");
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp"+count+");");
					
				}else{
					writer.write("\n totalbytes"+count+" = readLLLvar("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
			else{
				if(type!=null && type.equalsIgnoreCase("ascii")){
					writer.write("\n totalbytes"+count+" = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(readBytes("+lengthSeq+",true,"+"byteMsg"+","+"currentIndex"+"));");
				}else{
					writer.write("\n totalbytes"+count+" = readBytes("+lengthSeq+","+"byteMsg"+","+"currentIndex"+");");
				}
			}
		}
		String modeName = attributes.getProperty("store-mode"); 
		
		String  medatatype =attributes.getProperty("type");
		// A type is required here. A missing type aborts generation with IOException after the
		// read code has already been written.
		if(medatatype == null || medatatype.trim().length() ==0){
			throw new IOException("metastruct error,because attribute named type of node "+fieldNode+" in struct "+fixMetaStruct+" missed.");
		}
		// The node attributes alone become attrsN.
		copyPropertiesToBuffer(attributes, medatatype);
		writer.write("IDataStoreMode storeMode"+count+"=null;");
		writer.write("\n storeMode"+count+"= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+modeName+"\");");
		
		writer.write("\n Object value"+count+" = null;");
		writer.write("value"+count+"=storeMode"+count+".toValue(totalbytes"+count+",dataType"+count+");");
		writer.write("\n if(value"+count+" != null){");
		// This emitted if has no braces, so it guards only the dictmapping line. The set and
		// setValue below run for any non-null value, and setValue gets the mapped value.
		writer.write("\n if(xpath"+count+"!= null && !xpath"+count+".equals(\"null\"))");
		dictMapping(fieldNode, "value"+count);
		writer.write("\n "+sdoName+".set(xpath"+count+",value"+count+");");
		writer.write("\n setValue(\""+xpath+"\",value"+count+");");
		writer.write("\n}");
				
		// 对expression的处理
		if(expression!=null && expression.trim().length()>0){
			// The expression is used as written, with no array index filled in.
			countExpression(type, xpath, expression,attributes);
		}
      
	}
	/**
	 * Emits a branch on isMet for the expression. The true side computes operate with the field
	 * type, maps the result through the node's dictionaries, and stores it at the fixed xpath on
	 * sdo and through setValue. The false side pushes the type, xpath and expression.
	 */
	protected void countExpression(String type,String xpath,String expression,Properties nodeAttrs)throws IOException{
		
		// 字典映射支持
        String source_dict = nodeAttrs.getProperty("source_dict");
        String dest_dict = nodeAttrs.getProperty("dest_dict");
        source_dict = (source_dict == null) ? "" : source_dict;
        dest_dict = (dest_dict == null) ? "" : dest_dict;
		
		// 表达式条件满足时直接运算，否则入栈待后续处理
		writer.write("\n if(isMet(\""+expression+"\")){");
		// 运算结果做字典映射
		writer.write("\n Object expressionValue = dictmapping(operate(\""+type+"\",\""+expression+"\"),\""+source_dict+"\",\""+dest_dict+"\");");
		writer.write("\n sdo.set(\""+xpath+"\", expressionValue);");
		writer.write("\n setValue(\""+xpath+"\", expressionValue);");
		writer.write("\n } else{");
		writer.write("\n push(\""+type+"\",\""+xpath+"\",\""+expression+"\");");
		writer.write("\n}");
	}
	
    /**
     * 根据不同的模式定义抽象解释,复合和拆分操作的基本模式一般有这两种
     */
    protected void patternOperate(IMetaNode node, String model) throws IOException,
            GenerationException {
        // Needs either pattern_algorithmic_impl or pattern_code_generator_impl. The code generator
        // class is loaded by reflection only when the algorithmic class is empty; if loading
        // fails, the error is ignored and a null generator goes to generateOperation. With neither
        // attribute set, PatternOperationException is thrown before anything is written.
        Properties attributes = node.getAttributes();
        Properties attr = attributes;
        String operationClazz = attr.getProperty("pattern_algorithmic_impl", "");
        String codeGeneratorImplStr = attr.getProperty("pattern_code_generator_impl", "");
        IPatternCodeGenerator codeGenerator = null;
        if (operationClazz.length() <= 0) {
            if (codeGeneratorImplStr.length() <= 0) {
                throw new PatternOperationException(
                        "there is no code generator or algorithmic implemention...");
            }
            try {
                codeGenerator = (IPatternCodeGenerator)Class.forName(codeGeneratorImplStr)
                        .newInstance();
            }
            catch (Exception e) {
            }
        }
        // One count number serves all the variables of this pattern, including the xpathsN table
        // that writeXpath fills.
        count++;
        writer.write("\n String parent"+count+" = null;");
        writer.write("\n Object "+ getParentOperationFacotrValueName()+count+"=null; ");
        writer.write("\n List "+getChildrenOperationFactorSetName()+count+"= new ArrayList();");

        IMetaData metaData = node.getMetaData();
        // combination reads each child's bytes in order and decodes them with the configured
        // encoding into the children list. generateOperation then combines them, and the result
        // entry keyed by the node's metadata id is set on the SDO. The node must have metadata
        // here.
        if (model.equals("combination")) {
            List<IMetaNode> children = node.getChildren();
            String metadataid = metaData.getMetaDataID();
            writer.write("\n parent"+count+" = \""+metadataid+"\";");
            for (IMetaNode child: children) {
            	// flag numbers the per-child byte arrays, separately from count, because a
            	// combination has many children under one count.
            	flag++;
                Properties childAttrs = child.getAttributes();
                String variableFlag = childAttrs.getProperty("variable_flag","0");
                String lengthStr = childAttrs.getProperty("length");
                lengthStr = (lengthStr != null && lengthStr.trim().length()!=0)?lengthStr:
                    child.getMetaData().getAttribute("length");
                // Child lengths are parsed as integers at generation time, so unlike field lengths
                // they must be numeric literals. A missing or non-numeric length fails with
                // NumberFormatException.
                int length = Integer.parseInt(lengthStr);
                writer.write("\n byte[] childtotalbytes"+flag+" = null;");
                if(variableFlag.equals("2")) {
                	writer.write("\n childtotalbytes"+flag+" = readLLvar("+length+","+"byteMsg"+","+"currentIndex"+");");
                }
                else if(variableFlag.equals("3")) {
                	writer.write("\n childtotalbytes"+flag+"= readLLLvar("+length+","+"byteMsg"+","+"currentIndex"+");");
                }
                else{
                	writer.write("\n childtotalbytes"+flag+" = readBytes("+length+","+"byteMsg"+","+"currentIndex"+");");
                }
                writer.write("\n "+getChildrenOperationFactorSetName()+count+".add(new String(childtotalbytes"+flag+",\""+encoding+"\"));");
            }
            writer.write("\n Object parenttotalbytes"+count+" = "+getParentOperationFacotrValueName()+count+";");
            generateOperation(node, operationClazz, codeGenerator, children, "byteMsg");
            String xpath = mepToSDOXpath(metadataid);
            writer.write("\n sdo.set(\""+xpath+"\","+getPatternOperationReturnHashtableName()+count+".get(\""+metadataid+"\"));");
        }
        else if (model.equals("split")) {
        	writer.write("\n Hashtable<String,String> xpaths"+count+" = new Hashtable<String,String>();");
            String lengthExpression = attributes.getProperty("length_expr");
            String lengthStr = "";
            String length = "";
            if(lengthExpression!=null && lengthExpression.trim().length()!=0){
            	// length_expr wins and is evaluated by operate at run time. Otherwise the length
            	// attribute is used, then the metadata length, then all remaining bytes.
            	length = "Integer.parseInt(operate(\"int\",\""+lengthExpression+"\").toString())";
            }else{
                lengthStr = attributes.getProperty("length");
                // Only a null attribute falls back to metadata. An empty attribute skips it and
                // goes straight to the remaining-bytes default.
                lengthStr = (lengthStr == null) && (metaData != null) ? metaData
                        .getAttribute("length") : lengthStr;
                length = lengthStr;
                if(length == null || length.length() ==0){
                	length = "(byteMsg.length - currentIndex.get())";
                }
            }
            String variableFlag = attributes.getProperty("variable_flag","0");
            
            writer.write("\n byte[] parenttotalbytes"+count+" = null;");
            if(variableFlag.equals("2")) {
            	writer.write("\n parenttotalbytes"+count+" = readLLvar("+length+","+"byteMsg"+","+"currentIndex"+");");
            }
            else if(variableFlag.equals("3")) {
            	writer.write("\n parenttotalbytes"+count+"= readLLLvar("+length+","+"byteMsg"+","+"currentIndex"+");");
            	
            }
            else{
            	writer.write("\n parenttotalbytes"+count+" = readBytes("+length+","+"byteMsg"+","+"currentIndex"+");");
            }
            // The block is re-encoded from the configured encoding to UTF-8 before the operation
            // sees it.
            writer.write("\n parenttotalbytes"+count+" = new String(parenttotalbytes"+count+",encoding).getBytes(\"utf-8\");");
            List<IMetaNode> children = node.getChildren();

       
			for(IMetaNode child :children){
			    // Registers the key-to-xpath entries for all children before the operation runs.
			    // The emitted loop below looks keys up in this table.
			    writeXpath(child);
            }
            generateOperation(node, operationClazz, codeGenerator, children, "byteMsg");
	        
            
            writer.write("\n if("+getPatternOperationReturnHashtableName()+count+"!= null){");
            writer.write("\n Set<Entry<String,Object>> entrySet"+count+" = "+getPatternOperationReturnHashtableName()+count+".entrySet();");
            writer.write("\n for(Entry<String,Object> entry"+count+":entrySet"+count+"){");
            writer.write("\n String key"+count+" = entry"+count+".getKey();");
            writer.write("\n Object value"+count+" = entry"+count+".getValue();");
            // A key with no registered xpath yields null here, and that null is then passed on to
            // setValue and sdo.set.
            writer.write("\n String sdoXpath"+count+" = xpaths"+count+".get(key"+count+");");
            writer.write("\n setValue(sdoXpath"+count+",value"+count+");");
            // List results fill an array path: each # in the template from compileArrayXpath is
            // replaced by the element index. A template such as rows[#]/amt gives rows[0]/amt,
            // rows[1]/amt and so on. Other values are set once at sdoXpathN.
            writer.write("\n if(value"+count+" instanceof LinkedList){");
            writer.write("\n value"+count+" = (LinkedList)value"+count+";");
            
            // 列表值按索引逐个写入数组xpath
            writer.write("String sdoXpathTemp"+count+" = compileArrayXpath(sdoXpath"+count+");");
            writer.write("\n for(int i = 0; i< ((LinkedList)value"+count+").size();i++){");
            writer.write("\n sdoXpath"+count+"= sdoXpathTemp"+count+".replace(\"#\",String.valueOf(i));");
            writer.write("\n sdo.set(sdoXpath"+count+",((LinkedList)value"+count+").get(i));");
            writer.write("\n }");
            writer.write("\n }");
            writer.write("else{");
            writer.write("\n sdo.set(sdoXpath"+count+",value"+count+");");
            writer.write("\n}");
            writer.write("\n}");
            writer.write("\n}");
        }
        else {
            String string = "unspport pattern !";
            log.error(string);
            throw new PatternOperationException(string);
        }
    }

	/**
	 * Emits xpathsN.put entries that map a result key to an SDO path, using the current count,
	 * which must be the one patternOperate just raised. Array children (type exactly array,
	 * case-sensitive) and multSplit children register each column. Switch children register the
	 * fields of all their cases. Any other child registers itself.
	 */
	private void writeXpath( IMetaNode child)
			throws IOException {
		IMetaData metaData = child.getMetaData();
        String metaDataID = null;
        if(metaData!=null){
        	metaDataID = metaData.getMetaDataID();
        }
	    Properties attributes = child.getAttributes();	
        String type = attributes.getProperty("type");
        String multSplit = attributes.getProperty("multSplit");
        String nodename = child.getMetaNodeName();
        String switchField = SwitchFieldHelper.getSwitchFieldName(child);
        if ("array".equals(type)||"true".equalsIgnoreCase(multSplit)) {
        	List<IMetaNode> columns = child.getChildren();
            for(int i = 0 ;i < columns.size();i++){
			    IMetaNode column = columns.get(i);
			    String columnMetaDataID = column.getMetaData() == null? null:column.getMetaData().getMetaDataID();
			    String columnName = column.getMetaNodeName();
			    String xpath = MetaStructHelper.getXpath(column, fixMetaStruct);
			    // A column with metadata is keyed by its metadata id with a mapped path; otherwise
			    // it is keyed by node name with its structure-position path.
			    if(columnMetaDataID != null){
			    	columnName = columnMetaDataID;
			    	xpath = mepToSDOXpath(columnName);
			    }
			    writer.write("\n xpaths"+count+".put(\""+columnName+"\",\""+xpath+"\");");
            }
            
        }
        else if(switchField != null && switchField.trim().length()!=0){
        	
        	List<IMetaNode> switchNodes = child.getChildren();
        	for(int i=0;i<switchNodes.size();i++){
        		IMetaNode caseNodes = switchNodes.get(i);
        		List<IMetaNode> nodeChilds = caseNodes.getChildren();
        		// Recursion covers the grandchildren of each case, so a column group or switch
        		// nested there is expanded the same way.
        		for(IMetaNode nodeCh:nodeChilds){
        			writeXpath(nodeCh);
        		}
        		
	        }
        }
        else{
        	String xpath = MetaStructHelper.getXpath(child, fixMetaStruct);
            // With metadata, the key is the metadata id and the path comes from mepToSDOXpath plus
            // any arraymappingindex. Without metadata, the node name and structure path are used
            // and the index attribute is ignored.
            if(metaDataID != null){
            	nodename = metaDataID;
            	xpath = mepToSDOXpath(nodename);
            	
            	String index = child.getAttributes().getProperty("arraymappingindex");
            	if(index!=null && index.trim().length()>0){
            		// 把索引放入xpath中
            		xpath = MetaStructHelper.mepToSDOWithIndex(xpath, index);
            	}
            }
            writer.write("\n xpaths"+count+".put(\""+nodename+"\",\""+xpath+"\");");
        }
	   
	}

    /**
     * Static field declarations collected for the generated class and written by
     * generateConstructor ahead of the constructor.
     */
    private  StringBuilder staticBlockDeclare = new StringBuilder();
    /**
     * Constructor body collected for the generated class. Each block initialises one attrsN and
     * dataTypeN pair.
     */
    private StringBuilder propCodeBuffer = new StringBuilder();
    /**
     * 拷贝元数据属性到此缓冲中 
     * @param src 源
     * @param medatatype 元数据类型
     */
    protected void copyPropertiesToBuffer(Properties src,String medatatype){
        // Reads count without raising it, so the caller's count names the pair. With count 7, an
        // attribute length=8 and type string, it adds static attrs7 and dataType7, plus
        // constructor code attrs7.setProperty("length","8"); and dataType7 = new
        // MetaDataDataType("string",attrs7);.
        String propName = "attrs"+count;
        String metaDataTypename = "dataType"+count;
        String templateStr =  " private static Properties "+propName+" = null ; \n"; 
        String templateStr2 =  " private static MetaDataDataType "+metaDataTypename+" = null ; \n"; 
        staticBlockDeclare.append(templateStr);
        staticBlockDeclare.append(templateStr2);

        // Because of the null guard, the first instance constructed fills the static fields and
        // later instances skip the block.
        propCodeBuffer.append("\n if("+propName+" ==null || "+metaDataTypename+" == null){");
        propCodeBuffer.append("\n "+propName+"= new Properties();");
        
        Set<Entry<Object, Object>> entrySet = src.entrySet();
        for(Entry entry:entrySet){
            // Each key and value is cast to String, so a non-String entry fails here with
            // ClassCastException.
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            String code = "\n "+"@propname.setProperty(\"@key\",\"@value\");".replace("@propname", propName )
                     .replace("@key", key).replace("@value", value);
            propCodeBuffer.append(code);
        }
         
        propCodeBuffer.append("\n "+metaDataTypename+" = new MetaDataDataType(\""+medatatype+"\","+propName+");");
        propCodeBuffer.append("\n }");
    }
    
    /**
     * 生成静态属性声明和构造函数
     * 
     * @throws IOException 输入/输出异常
     */
    protected void generateConstructor() throws IOException {
        // Static fields come first, then a public no-argument constructor named after the
        // generated file that holds the collected initialisation code.
        writer.write("\n"+staticBlockDeclare.toString());
        writer.write("\n public " + this.javaFileName + "() {");
        writer.write(propCodeBuffer.toString());
        writer.write("\n  }");
    }


}
