/*
 * Generates and compiles the Java source of a packer that turns a service data object into a
 * message with a fixed-width part and a key-value part. generator writes the class shell and calls
 * generatorPackMethod, which walks the node tree from fixRoot through iterateNodes. iterateNodes
 * hands each node to packMetaNode, dealArrayNode or packStructNode, and these emit the
 * field-writing statements into the shared writer. The inherited counters count and
 * arrayVariableIndex keep generated variable names unique. packMetaNode adds to fixLength, which
 * generatorPackMethod reads only after the walk, to emit the key-value length prefix; the finished
 * source is then closed and compiled.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * 功能：实现 由sdo到键值对报文 的代码生成实现类
 */
public class SDO2KVPackerGenerator extends SDO2FixPackerGenerator implements IPackerGenerator {
    
    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2KVPackerGenerator.class); 
    /**
     * Keys looked up in a node's own attributes or in its metadata's attributes.
     */
    private static final String STORE_MODE = "store-mode";
    private static final String EXPRESSION = "expression";
    private static final String IS_SDO_HEADER = "isSdoHeader";
    private static final String LENGTH = "length";
    private static final String BYTELENGTH = "bytelength";    //字节长度属性
    
    /*
     * 记录报文固定长度部分总的定长
     */
    private int fixLength = 0;
    
    /**
     * 初始化
     * 
     */
    @Override
    public void init(IMetaNode sdoStruct, IMetaNode fixStruct, String javaFileName) throws IOException {
        super.init(sdoStruct, fixStruct, javaFileName);
    }
    
    /**
     * 生成logger及包等导入声明
     * @throws IOException
     */
    @Override
    protected void generateCommonImportDeclare() throws IOException {
        // The extra imports cover the store-mode, expression and pattern types and
        // ASCII2CharHelper, so emitted statements can name those types directly.
        super.generateCommonImportDeclare();
        w("import java.util.*;");
        w("import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
        w("import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
        w("import com.dc.governance.metadata.interfaces.expression.*;");
        w("import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;");
        w("import com.dc.governance.metadata.interfaces.pattern.OperationFactor;");
        w("import com.dc.governance.metadata.impls.storemode.*;");
        w("import com.dc.governance.metadata.impls.util.ASCII2CharHelper;");
    }
    
    /**
     * 
     * 功能：开始生成代码
     * @see IGenerator#generator()
     */
    @Override
    public boolean generator() throws GenerationException {
        try { 
            generateCommonImportDeclare();
            // The emitted code uses raw List values (arrayListN from getList), so unchecked
            // warnings are suppressed on the generated class.
            w("@SuppressWarnings(\"unchecked\")");
            w("public class " + javaFileName + " extends AbstractPacker implements IPacker{");
            
            w("private static MyLog log = MyLogHelper.getFactory().getLog(" + javaFileName + ".class);");
            // The generator's encoding is baked in as a literal, and every emitted writeKVField
            // call passes this field.
            w("private String encoding = \"" + encoding + "\";");
            
            //生成pack方法
            generatorPackMethod();
    
            w("}");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new GenerationException(e);
        } finally {
             try {
                // Runs even when writing failed, so the file handle is released. A failure here
                // throws from finally and replaces any earlier exception.
                writer.close();
            } catch (IOException e) {
                throw new GenerationException(e);
            }
        }
        
        try {
            // Compiling happens only after the source has been fully written and closed. Any
            // failure, including one from the IOException thrown by checkNode during the walk,
            // stops before this point.
            JavaCompiler.compile(JAR_PATH, javaFileName);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            throw new GenerationException(e);
        }
    }
    
    /**
     * 
     * 功能：重载父类方法，拼接定长报文与键值对报文
     * @see com.dc.governance.metadata.impls.generator.SDO2FixPackerGenerator#generatorPackMethod()
     */
    @Override
    protected void generatorPackMethod() throws IOException, GenerationException {
        w("public byte[] pack(IServiceDataObject sdo) throws PackerException{");
        w("byte[] msg = null;");
        w("int tempInt = 0;");
        // Both flags stay false unless the walk meets a node named messagelength or kvlength;
        // those nodes set the flags and their space-filled buffers.
        w("boolean msglen = false;");
        w("boolean kvlen = false;");
        w("byte[] msglengthbytes = null;");
        w("byte[] kvlengthbytes = null;");
        w("Object tempObject = null;");
        w("String tempXpath = null;");
        w("byte[] tempBytes = null;");
        w("Object tempObj = null;");
        w("byte tempByte = 0x00;");
        w("String tempValue = null;");
        w("ByteArrayOutputStream out = new ByteArrayOutputStream();");
        w("Object expressionTemp = null;");
        w("try{");
        w("/*******************the method start********************/");
        
        // Must run before the prefix code below is emitted: it fills fixLength, and that value is
        // inlined as a constant at the kvlen step.
        iterateNodes(fixRoot); //传入rootNode
        
        w("/********************the method end*********************/");
        w("msg = out.toByteArray();");
        //键值对部分长度：报文长度减去定长部分长度，写在报文前
        w("if(kvlen){");
        w("		byte[] resultMsg = new byte[msg.length + kvlengthbytes.length];");
        // The key-value length is the body length minus the summed fixed-field widths. Its digits
        // overwrite the space-filled buffer from the left. Example: fixLength 20, body 50, width 6
        // gives "30    " and a 56-byte message. A digit string longer than the buffer makes
        // arraycopy throw, and the generated catch wraps that in PackerException.
        w("		byte[] lengthTemp= String.valueOf(msg.length - "+fixLength+").getBytes();");
        w("		System.arraycopy(lengthTemp, 0, kvlengthbytes, 0, lengthTemp.length);");
        w("		System.arraycopy(kvlengthbytes, 0, resultMsg, 0, kvlengthbytes.length);");
        w("		System.arraycopy(msg, 0, resultMsg, kvlengthbytes.length, msg.length);");
        w("		msg = resultMsg;");
        w("}");
        //(总长)
        w("if(msglen){");
        w("		byte[] resultMsg = new byte[msg.length + msglengthbytes.length];");
        w("		byte[] lengthTemp= String.valueOf(msg.length).getBytes();");
        w("		System.arraycopy(lengthTemp, 0, msglengthbytes, 0, lengthTemp.length);");
        w("		System.arraycopy(msglengthbytes, 0, resultMsg, 0, msglengthbytes.length);");
        w("		System.arraycopy(msg, 0, resultMsg, msglengthbytes.length, msg.length);");
        w("		msg = resultMsg;");
        w("}");
        w("out.flush();"); //及时冲洗所有缓冲流
        w("}catch(Exception e){");
        w("e.printStackTrace();");
        w("throw new PackerException(e);");
        w("}");
        w("finally{");
        w("try{");
        w("out.close();");  //关闭字节数组流：数据临时流受gc管理
        w("}catch(Exception e1){");
        w("e1.printStackTrace();");
        w("throw new PackerException(e1);");
        w("}");
        w("}");
        w("return msg;");
        w("}");
    }


    /**
    * 遍历元数据节点,然后生成拼装报文【业务数据字段】的方法
     * 
     */
    private void iterateNodes(IMetaNode node) throws IOException, GenerationException {
        checkNode(node);
        // Every visited node raises count, even one that emits nothing. Emitted names such as
        // valueN and valueBytesN take this number as their suffix.
        count++;
        List<IMetaNode> children = node.getChildren();
        Properties localAttrs = node.getAttributes();
        IMetaData metaData = node.getMetaData();
        String localNodeName = node.getMetaNodeName();

        //是否为报文头
        String isSdoheader = localAttrs.getProperty(IS_SDO_HEADER, "false");
        boolean sdoHeader = Boolean.parseBoolean(isSdoheader);

        // Node names are compared without regard to case. The length node itself writes no bytes;
        // only its flag and buffer matter, and the prefix is added after the whole body is built.
        if ("messagelength".equalsIgnoreCase(localNodeName)) {
        //标签节点[标签长度:默认为6]
            w("msglen = true;");
            String lengthtemp = localAttrs.getProperty(LENGTH, "6");
            // A missing length means 6 spaces; a non-numeric one throws NumberFormatException,
            // which is not caught by generator.
            int length = Integer.valueOf(lengthtemp);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++)   builder.append(" ");
            w("msglengthbytes = \"" + builder.toString() + "\".getBytes();");
        } else if ("kvlength".equalsIgnoreCase(localNodeName)) {
        //键值对报文定长部分长度标签[标签长度:默认为6]
            w("kvlen = true;");
            String lengthtemp = localAttrs.getProperty(LENGTH, "6");
            int length = Integer.valueOf(lengthtemp);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++)   builder.append(" ");
            w("kvlengthbytes = \"" + builder.toString() + "\".getBytes();");
        } else if (metaData != null) {
        //1.metaData为非空，即有元素字段
            if (isArrayNode(node)) {
            //处理数组
                dealArrayNode(node);
            } else {
            //处理非数组的非自定义元数据节点
                packMetaNode(node, null);
            }
        } else if (sdoHeader) {
        //2.metaData为空，元素字段为空:指示为报文头
          packMetaNode(node, null);
        } else {
        //3.元素字段为空，非报文头:非元素的自定义字段或类似复杂类型字段
            if (log.isDebugEnabled()) {
                log.debug("字段[" + localNodeName + "]是非元数据字段");
            }
            if (isArrayNode(node)) {
            //处理数组
                dealArrayNode(node);
            } else if ("true".equalsIgnoreCase(localAttrs.getProperty("is_struct", "false"))) {
            //结构字段
                packStructNode(node);
            } else {
            //非数组非结构：继续迭代子节点
                for (IMetaNode child : children) {
                    // Plain grouping nodes emit nothing themselves; the walk simply goes down to
                    // their children in order.
                    iterateNodes(child);
                }
            }
        }

    }

    /**
     * 生成结构字段的打包逻辑
     * 
     * @param node
     * @throws IOException
     */
    private void packStructNode(IMetaNode node) throws IOException {
        List<IMetaNode> childrens = node.getChildren();
        String parentName = node.getMetaNodeName();
        String startTag = parentName + "=";	//键值对的标签名称变为"字段名="
        // The struct opens with "name=". The emitted variable name is built from the node name
        // alone.
        writer.write("\n byte[] " + parentName + "bytes = \"" + startTag + "\".getBytes();");
        writer.write("\n out.write(" + parentName + "bytes, 0, " + parentName + "bytes.length);");
        for (IMetaNode children : childrens) {
            checkNode(children);
            count++;
            Properties localAttrs = children.getAttributes();
            //获取属性
            IMetaData metaData = children.getMetaData();
            // A member without metadata has no metadata attributes and no xpath, so
            // writeStructKVField writes its expression result.
            Properties metaAttrs = metaData == null ? new Properties() : metaData.getAttributes();
            
            // -1 stands for unset. A local length of 0 or more, including 0, takes priority over
            // the metadata length.
            int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH, "-1"));
            int metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH, "-1"));

            String localNodeName = children.getMetaNodeName();
            String localType = localAttrs.getProperty("type");
            String metaType = metaAttrs.getProperty("type");
            String localModeName = localAttrs.getProperty(STORE_MODE);

            // 优先使用本地配置，否则使用元数据的配置
            String usedType = localType == null ? metaType : localType; //类型
            int usedLen = localLen >= 0 ? localLen : metaLen;	//字段长度
            //获取数据
            String xpath = metaData == null ? null : mepToSDOXpath(metaData.getMetaDataID());
            w("Object value" + count + " = sdo.get(\""+xpath+"\");");
            //空值处理为空字符串
            w("value" + count + " = value" + count + " != null && !value" + count + ".equals(\"null\") ? value" + count + ":\"\";");
            //获取表达式
            String expression = localAttrs.getProperty(EXPRESSION);
            if (expression != null && !"".equals(expression)) {
                // An expression beginning with "com" is inlined as Java code, with single quotes
                // turned into double quotes. Any other expression is evaluated at run time by
                // operate with the chosen type.
                if (expression.startsWith("com")) {
                    expression = expression.replaceAll("'", "\"");
                    w("expressionTemp = " + expression + ";");
                } else {
                    w("expressionTemp = operate(sdo,\"" + usedType + "\",\"" + expression + "\");");
                }
            }
            //将键值对写入输出流
            w("writeStructKVField(out,sdo,\"" + localNodeName + "\",\"" + xpath + "\",expressionTemp,\"" + localModeName + "\",\"" + usedType + "\"," + usedLen + ",encoding);");
            // Resets the shared temp so that the next field without an expression does not reuse
            // this result.
            w("expressionTemp = null;");
        }
        // Closes the struct with byte 124, the ASCII '|' also used after an array's element count.
        writer.write("\n out.write(124);");
    }
 
    /**
     * 生成数组的打包逻辑
     * @param node
     * @throws IOException 
     */
    private void dealArrayNode(IMetaNode node) throws IOException {
        
        List<IMetaNode> childrens = node.getChildren();
        IMetaData parentmetaData = node.getMetaData();
        String parentName = node.getMetaNodeName();
        // An array without metadata takes its list from its own path in this structure.
        String parentxpath = parentmetaData == null ? MetaStructHelper.getXpath(node, fixRoot) : mepToSDOXpath(parentmetaData.getMetaDataID());
        String startTag = parentName + "=";	//键值对的标签名称变为"字段名="
        writer.write("\n byte[] " + parentName + "bytes = \"" + startTag + "\".getBytes();");
        writer.write("\n out.write(" + parentName + "bytes, 0, " + parentName + "bytes.length);");
        
        //记录路径下sdo的list
        writer.write("\n int size" + arrayVariableIndex + " = 0;");
        // A missing list leaves size at 0, so the emitted text becomes "name=0|" with no rows.
        writer.write("\n List arrayList" + arrayVariableIndex + " = " + "sdo" + ".getList(\"" + parentxpath + "\");");
        writer.write("\n if( arrayList" + arrayVariableIndex + "!= null){");
        writer.write("\n size" + arrayVariableIndex + "=arrayList" + arrayVariableIndex + ".size();}");
        
        //写入当前节点的list的长度信息
        writer.write("\n  byte[] lengthBs" + arrayVariableIndex + " = (String.valueOf(size" + arrayVariableIndex + ") + \"|\") .getBytes();");
        writer.write("\n out.write(lengthBs" + arrayVariableIndex + ", 0, lengthBs" + arrayVariableIndex + ".length);");
        //遍历list
        writer.write("\n for (int i" + arrayVariableIndex + " = 0; i" + arrayVariableIndex + " < size" + arrayVariableIndex + "; i" + arrayVariableIndex + "++) {");
        //每个节点的开始标志
        writer.write("\n  byte[] rowTag = \"1:=|2:\".getBytes(); ");
        writer.write("\n out.write(rowTag, 0, rowTag.length);");
        for (IMetaNode iMetaNode : childrens) {
            // The suffix breaks out of the generated string literal to add the loop index.
            // Example: index variable 0 and path /a/list give the literal "/a/list[" + i0 + "]".
            packMetaNode(iMetaNode, parentxpath+ "[\" + i"+ arrayVariableIndex + "+\"]");  //针对第i个节点进行打包指定字段
        } 
        
        //list循环结束
        writer.write("\n}");

        // Raised only after the loop is closed, so the next array gets fresh sizeN, arrayListN and
        // iN names.
        arrayVariableIndex++;
    }
    
    
    /**
     * 处理单个业务字段的封装，数组元素及非数组字段均使用本方法
     * @param node 元数据节点
     * @param xpath  能够确定该元数据业务字段的sdo路径：处理数组时一般使用数组下标
     * @throws IOException
     */
    private void packMetaNode(IMetaNode node, String xpath)  throws IOException {
        checkNode(node); //校验为正常的元数据节点
        count++;
        Properties localAttrs = node.getAttributes();
        IMetaData metadata = node.getMetaData();
        Properties metaAttrs = null;
        // Without metadata, the metadata length stays 0, so a node with no local length gets a
        // width of 0.
        int metaLen = 0;
        String metaType = null;
        
        int localLen = Integer.parseInt(localAttrs.getProperty(LENGTH, "-1"));
        String localNodeName = node.getMetaNodeName();
        String localType = localAttrs.getProperty("type");
        String localModeName = localAttrs.getProperty(STORE_MODE);

        if (metadata != null) { //获取元数据的数据字典类型等
            metaAttrs = metadata.getAttributes();
            metaLen = Integer.parseInt(metaAttrs.getProperty(LENGTH, "-1"));
            metaType = metaAttrs.getProperty("type");
        }
        // Header nodes without metadata have no metadata attributes.
        if(metaAttrs == null) metaAttrs = new Properties();
        // 优先使用本地配置，否则使用元数据的配置
        String usedType = localType == null ? metaType : localType; //优先使用解析配置的类型
        int usedLen = localLen >= 0 ? localLen : metaLen;	//字段长度

        //获取数据
        w("Object" + " value" + count + " = null;");
        if (metadata != null) {  //针对自定义节点暂不加载数据
            String metaId = metadata.getMetaDataID();
            if(xpath != null && xpath.trim().length() >0){
                String pathWithIndex = xpath;
                xpath = mepToSDOXpath(metaId);
                // For an array element, the last segment of the field's own path is appended to
                // the indexed path. Example: /a/list[" + i0 + "] and /a/list/name give /a/list[" +
                // i0 + "]/name. A null path appends nothing.
                String tempXpath = xpath == null ? "" : xpath.substring(xpath.lastIndexOf("/")); 
                xpath = pathWithIndex + tempXpath;
            } else {
                xpath = mepToSDOXpath(metaId);
            }
            // Only metadata fields read the data object; for other nodes valueN stays null unless
            // an expression supplies it.
            w("value" + count + " = sdo.get(\"" + xpath + "\");");
        }
        // 表达式处理
        String expression = localAttrs.getProperty(EXPRESSION);
        String ftype = localAttrs.getProperty("ftype");
        // 定长字段：累计定长部分长度
        if ("fix".equals(ftype)) {
            // Every "fix" field adds the width it writes: an ascii field writes twice its configured
            // length. A length of -1 from missing config lowers the total.
            fixLength += "ascii".equalsIgnoreCase(usedType) ? usedLen * 2 : usedLen;
          //1.存在表达式的进行计算出结果
            if (expression != null && expression.trim().length() > 0) {
                // The field's current path is passed in, so an expression inside an array row can
                // refer to the current index.
                expression = arrayExpressionFillIndex(expression, xpath);
                writer.write("\n value" + count + "= operate(sdo,\"" + usedType + "\",\"" + expression + "\");");
            }
            
            // The valueBytes and allbytes names share this node's count suffix. allbytesN is
            // referenced but never declared here, so the object2bytes call must emit it.
            w("byte[] valueBytes" + count + " = new byte[0];");
                String lowerCase = usedType.toLowerCase();
                if (lowerCase.equalsIgnoreCase("binary")) {
                    w("valueBytes" + count + " = (byte[])value" + count + ";");
                    writer.write("\n out.write(valueBytes" + count + ",0,valueBytes" + count + ".length);");
                } else {
                    // An ascii field is written as two hex characters per byte, so its width doubles.
                    if (lowerCase.equalsIgnoreCase("ascii")) usedLen = usedLen * 2;
                    // 其它类型格式化成byte数组
                    boolean formatAgain = object2bytes(lowerCase, localAttrs, metaAttrs);

                    if(formatAgain) {
                        // When object2bytes asks for a second pass, the local and metadata
                        // attributes are merged. They are emitted as a Properties variable and
                        // then passed to the runtime format.
                        Properties pro = merge(localAttrs, metaAttrs); 
                        String proName = "mergeProperties"+count;
                        new CodeTemplate(writer).copyProperties(proName,pro);
                        w("valueBytes" + count + "= format(allbytes" + count + ","+ proName + ");");
                    } else {
                        w("valueBytes" + count + "= allbytes" + count + ";");
                    }

                    // A width of 0 or -1 means no fixed width, and all formatted bytes are
                    // written.
                    if (usedLen != -1 && usedLen > 0) {
                        String _align = localAttrs.getProperty("align"); // 对齐方式，不写默认左对齐
                        boolean _alignLeft = _align == null || !_align.trim().equalsIgnoreCase("right");
                        if (_alignLeft) {
                            writer.write("\n out.write(valueBytes" + count + ",0," + usedLen + ");");
                        } else {
                            // 右对齐：从末尾反向取长度
                            writer.write("\n int ll" + count + " = valueBytes" + count + ".length;");
                            // Right alignment writes the last usedLen bytes. Example: 10 bytes at
                            // width 4 writes bytes 6 to 9, while left alignment writes bytes 0 to
                            // 3.
                            writer.write("\n out.write(valueBytes" + count + ",ll" + count + " - " + usedLen + "," + usedLen + ");");
                        }
                    } else {
                        writer.write("\n out.write(valueBytes" + count + ",0,valueBytes" + count + ".length);");
                    }
                }
        } else {
            if (expression != null && !"".equals(expression)) {
                if (expression.startsWith("com")) {
                    expression = expression.replaceAll("'", "\"");
                    w("expressionTemp = " + expression + ";");
                } else {
                    w("expressionTemp = operate(sdo,\"" + usedType + "\",\"" + expression + "\");");
                }
                // Dictionary mapping is applied to the expression result, not to the value read
                // from the path.
                dictMapping(node, "expressionTemp");
                
                    w(new StringBuilder().append("writeKVField(out,\"").append(localNodeName).append("\",").append("expressionTemp").append(",\"").append(localModeName).append("\",\"").append(usedType).append("\",").append(usedLen).append(",encoding);").toString());
            } else {
                // Emits the node and metadata attributes as Properties variables suffixed with
                // count, before the dictionary mapping of valueN.
                code.copyProperties("nodeAttributes_" + count, localAttrs);
                code.copyProperties("metaAttributes_" + count, metaAttrs);
                dictMapping(node, "value" + count);
                
                w(new StringBuilder().append("writeKVField(out,\"").append(localNodeName ).append("\",").append("value").append(count).append(",\"").append(localModeName).append("\",\"").append(usedType).append("\",").append(usedLen).append(",encoding);").toString());
            }
            // Cleared after every key-value field, whether or not this field set it.
            w("expressionTemp = null;");
        }
    }
    
   
    /**
     * 校验该元数据节点的元数据类型是否为空
     * @param node
     * @throws IOException 元数据节点的元数据类型为空，则抛出错误提示
     */
    private void checkNode(IMetaNode node) throws IOException {
        IMetaData metaData = node.getMetaData();
        // A node with neither metadata nor a metadataid attribute passes, as headers and grouping
        // nodes do. A node that names an ID which did not resolve to metadata stops generation.
        if(metaData == null){
            String metadataid = node.getAttributes().getProperty("metadataid");
            String nodeName = node.getMetaNodeName();
            if(metadataid != null){
                throw new IOException("字段["+nodeName+"]对应的元数据["+metadataid+"]缺少数据字典配置,或者服务定义文件中未配置元数据["+metadataid+"]");
            }
        }
    }
    
    private void w(String line) throws IOException{
        // Every emitted statement starts on its own line, indented by one space.
        writer.write("\n " + line);
    }
    
    private void w() throws IOException{
        writer.write("\n" );
    }

}
