/*
 * Generates and compiles Java source for a parser that reads a JSON byte array into a service data
 * object, walking the interface metadata tree in order and emitting scanner calls for each node.
 * init must run first to supply the metadata root, the target structure and the class name.
 * generator then writes the class through the inherited writer, closes it and compiles it.
 * generateUnpackBody recurses over the tree, building an xpath string per node, and calls setSDO
 * for each leaf. The emitted code moves a single scanner forward only, so JSON fields must arrive
 * in metadata order; the index field numbers the loop counters of array nodes.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.manager.JavaFileNameManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.List;

public class SeqJson2SDOGenerator extends BaseParserGenerator implements IParserGenerator {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SeqJson2SDOGenerator.class);
    /**
     * Root of the source structure whose children drive generateUnpackBody; set by init.
     */
    private IMetaNode interfaceMeta;
    /**
     * Shared across the whole recursive walk and never reset, so each array gets its own loop
     * variable (index1, index2 and so on), even when arrays are nested; a second generator() call
     * on the same instance keeps counting from where the first stopped.
     */
    private int index = 0;

    @Override
    public boolean generator() throws GenerationException {
        //生成解析器源码
        try {
            // Writes the base class's imports; the extra PropertyType import is needed by the
            // error-code and error-message lines that setSDO may write.
            super.generateCommonImportDeclare();
            //特殊包的引入
            writer.write("\n import com.dc.esb.container.core.sclite.trans.PropertyType;");
            writer.write("\r\n public class " + javaFileName + " implements IParser{");
            writer.write("\r\n    public IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
            // These locals are shared by every emitted snippet: content holds the last raw value,
            // key holds a field name read ahead but not yet matched, and jsonLen is the last valid
            // index, where optional lookups stop.
            writer.write("\r\n String content = null;");
            writer.write("\r\n byte ch  = ' ';");
            writer.write("\r\n String key = null;");
            writer.write("\r\n int jsonLen = byteMsg.length -1;");
            writer.write("\r\n  IServiceDataObject sdo = DataFactory.newServiceDataObject();");
            writer.write("\r\n JSONScanner scanner = new JSONScanner(byteMsg);");
            // The scanner starts on the opening brace; stepping past it lets the first emitted
            // skip reach the first key.
            writer.write("\r\n  scanner.incrementBufferPosition();//  跳过  {");
            writer.write("\r\n try{");
            // The empty parent path makes top-level leaves go through mepToSDOXpath or take a
            // leading '/'.
            generateUnpackBody(interfaceMeta.getChildren(), "");
            // Any failure inside the generated body, including the scanner running past the input,
            // is rethrown as a ParserException.
            writer.write("}catch(Exception e){ throw new ParserException(e);}");
            writer.write("\r\n return sdo;");
            writer.write("\r\n }");
            writer.write("\r\n }");

            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            String error = "SeqJson2SDOGenerator execute method generator failed!";
            log.error(error);
            throw new GenerationException(e, error);
        } finally {
            // The writer is closed whether or not writing failed; an IOException from close is
            // ignored.
            try {
                writer.close();
            } catch (IOException e) {
                //do nothing
            }
        }
        //load并实例class
        try {
            // Reached only when writing succeeded, because the first catch rethrows; a compile
            // failure is logged and rethrown as a GenerationException.
            JavaCompiler.compile(JAR_PATH, javaFileName);
            return true;
        } catch (Exception e) {
            String error = "load and instance class failed!";
            log.error(error);
            throw new GenerationException(e, error);
        }
    }

    /**
     * 递归解析json生成对应的java源码 ，子节点的对应的路径是相对与父节点的XPATH路径
     *
     * @param children    字节点请求
     * @param parentXpath 父节点相对路径，父节点的路径xpath+/子节点请求的路径名好
     * @throws IOException
     */
    private void generateUnpackBody(List<IMetaNode> children, String parentXpath) throws IOException {

        // Each node emits its code in list order, so the generated parser expects the JSON fields
        // in that same order.
        for (IMetaNode node : children) {
            String nodeType = getNodeType(node);
            boolean isRequired = isRequired(node);
            String nodeName = node.getMetaNodeName();
            // is_struct is only ever compared with "false", so a missing value treats an array as
            // an array of objects.
            String is_Struct = node.getAttributes().getProperty("is_struct");
            //errorCode和errormsg属性
            boolean is_ErrorCode = "true".equalsIgnoreCase(node.getAttributes().getProperty("is_errorcode"));
            boolean is_ErrorMsg = "true".equalsIgnoreCase(node.getAttributes().getProperty("is_errormsg"));


            // For an optional node the generated code first reads the next field name into key,
            // unless an earlier optional node left one unmatched; if the end of input is reached
            // while looking for a quote, the partly filled sdo is returned. The node's code then
            // runs only when key matches, so an absent optional field leaves key set for the next
            // optional node to test.
            if (!isRequired) {
                //解析是否存在
                writer.write("\r\n if(key == null){");
                writer.write("\r\n do{");
                writer.write("\r\n if(jsonLen == scanner.getCurrentIndex())");
                writer.write("\r\n    return sdo;");
                writer.write("\r\n  ch = scanner.incrementBufferPosition();");
                writer.write("\r\n }while(ch !='\"');");
                writer.write("\r\n scanner.skipWhitespace();");
                writer.write("\r\n scanner.decrementPosition();");

                writer.write("\r\n  key = scanner.getString(); ");
                writer.write("\r\n  scanner.decrementPosition();");
                writer.write("\r\n }");

                // A non-struct array is matched by the name of its single child, not by its own
                // name.
                if (nodeType != null && nodeType.equalsIgnoreCase("array") && "false".equalsIgnoreCase(is_Struct)) {
                    String structNodeName = node.getChildren().get(0).getMetaNodeName();
                    writer.write("\r\n if(\"" + structNodeName + "\".equals(key)){");
                } else {
                    writer.write("\r\n if(\"" + nodeName + "\".equals(key)){");
                }

                // Clearing key in the matched branch consumes the name, so the next optional node
                // reads a fresh one.
                writer.write("\r\n  key = null; ");
            }

            if (nodeType != null && nodeType.equalsIgnoreCase("array")) {
                index++;
                // Declared in the generated method just before the loop, so the counter starts at
                // zero for this array.
                writer.write("\r\n int index" + index + " = 0;");

                // The path is emitted as a Java string concatenation: with an empty parent,
                // metadata ID "list" and index 2, the generated literal is "/list["+index2+"]",
                // which gives "/list[0]", "/list[1]" and so on at runtime.
                String arrayXpath = parentXpath + "/" + getMetaDataName(node) + "[\"+index" + index + "+\"]";
                // Only an explicit "false" (any case) means a list of bare values; the element
                // type comes from the first child, which must exist.
                if (is_Struct != null && is_Struct.equalsIgnoreCase("false")) {
                    this.skipToPosition("[");
                    // The loop runs while the scanner sits on the opening '[' or on a ',' between
                    // elements; any other character ends it.
                    writer.write("\r\n while(scanner.getCurrent() == '[' || scanner.getCurrent()==','){");
                    writer.write("\r\n scanner.incrementBufferPosition(); ");
                    //只有一个字段的json
                    IMetaNode metaNode = node.getChildren().get(0);
                    // Each element is read as a scalar at the indexed path plus the child's
                    // metadata ID; error flags are never set for array elements.
                    this.setSDO(arrayXpath + "/" + getMetaDataName(metaNode), getNodeType(metaNode), false, false);
                    writer.write("\r\n 	scanner.skipWhitespace();");

                } else {
                    skipToPosition("[");
                    writer.write("\r\n while(scanner.getCurrent() == '[' || scanner.getCurrent()==','){");
                    // Children of a struct element are written under the indexed path, so every
                    // field of element n lands below [n].
                    generateUnpackBody(node.getChildren(), arrayXpath);
                    writer.write("\r\n scanner.skipWhitespace();");
                    // Steps one character further after the element so the loop test looks at the
                    // next character.
                    writer.write("\r\n scanner.incrementBufferPosition(); ");

                }

                // Incremented at the end of each pass so the next element gets the next index.
                writer.write("\r\n index" + index + "++;");
                writer.write("\r\n }");
            } else {
                // A non-array node first moves the scanner just past the colon after its key; for
                // an object node, the children's own skips then pass the opening brace.
                this.skipToColon();
                List<IMetaNode> nodeChildren = node.getChildren();
                String metaID = getMetaDataName(node);
                // A null child list is treated like an empty one, making the node a leaf.
                if (nodeChildren != null && nodeChildren.size() > 0) {
                    // A container without metadata adds no path step, so its children are placed
                    // directly under the parent path.
                    if (metaID == null) {
                        generateUnpackBody(nodeChildren, parentXpath);
                    } else {
                        generateUnpackBody(nodeChildren, parentXpath + "/" + metaID);
                    }
                } else {

                    if (metaID != null) {
                        // Top-level leaves with metadata take their path from mepToSDOXpath;
                        // deeper ones append the metadata ID.
                        if (parentXpath == null || parentXpath.trim().length() == 0) {
                            String sdoXpath = mepToSDOXpath(metaID);
                            this.setSDO(sdoXpath, nodeType, is_ErrorCode, is_ErrorMsg);
                        } else {
                            this.setSDO(parentXpath + "/" + metaID, nodeType, is_ErrorCode, is_ErrorMsg);
                        }
                    } else {
                        // Without metadata the node name is used; for example, a top-level "amt"
                        // becomes "/amt".
                        if (parentXpath == null || parentXpath.trim().length() == 0) {
                            this.setSDO("/" + nodeName, nodeType, is_ErrorCode, is_ErrorMsg);
                        } else {
                            this.setSDO(parentXpath + "/" + nodeName, nodeType, is_ErrorCode, is_ErrorMsg);
                        }

                    }


                }
            }

            // Closes the key-match block opened for an optional node.
            if (!isRequired) {
                //解析是否存在
                writer.write("\r\n }");
            }

        }
    }

    /**
     * The attribute defaults to "true"; Boolean.valueOf yields true only for "true" in any case,
     * so a value such as "yes" or "1" makes the node optional.
     */
    private boolean isRequired(IMetaNode node) {
        String required = node.getAttributes().getProperty("required", "true");
        return Boolean.valueOf(required);
    }

    /**
     * Emits code that reads one scalar value at the scanner position and stores it in the sdo. Any
     * type other than String, char, date or boolean is read as a number.
     */
    private void setSDO(String sdoXpath, String nodeType, boolean is_ErrorCode, boolean is_ErrorMsg) throws IOException {
        writer.write("\r\n scanner.skipWhitespace();");
        // The nodeType must not be null here, or the call throws a NullPointerException.
        // A char value and a date are JSON strings as well.
        if (nodeType.equalsIgnoreCase("String") || "date".equals(nodeType) || getValueTypeClass(nodeType) == Character.class) {
            writer.write("\r\n content = scanner.getString();");
        } else if (nodeType.equalsIgnoreCase("boolean")) {
            writer.write(" ch = scanner.getCurrent();");
            writer.write("\r\n if (ch == 't' || ch == 'T'){//true");
            writer.write("\r\n  content =  scanner.getTrue();");
            writer.write("\r\n }");
            writer.write("\r\n else if (ch == 'f' || ch == 'F'){//false");
            writer.write("\r\n  content =  scanner.getFalse();");
            writer.write("\r\n }");
        } else {
            writer.write("\r\n content = scanner.getNumber();");
        }
        // For example, an "int" node emits sdo.set(path, new java.lang.Integer(content)).
        writer.write("\r\n sdo.set(\"" + sdoXpath + "\"," + newValue(getValueTypeClass(nodeType)) + ");");

        //  根据属性把取到的值放入transferablecontext中
        // The generated code casts context to ITransferableContext in place (a local variable would
        // be declared twice by a second flag or field), so the parser fails at runtime when it
        // receives any other context.
        if (is_ErrorCode) {
            //用于存储错误码
            writer.write("\r\n ((ITransferableContext) context)." + "setDelocalizedValue(\"code\"," + "\"ESB-E-000002\", PropertyType.RGLOBALVAR);");
        }
        // The error-code branch above stores a fixed code string, while this branch stores the
        // value just read, built the same way as for sdo.set.
        if (is_ErrorMsg) {
            //用于存储错误信息
            writer.write("\r\n ((ITransferableContext) context)." + "setDelocalizedValue(\"message\"," + newValue(getValueTypeClass(nodeType)) + ", PropertyType.RGLOBALVAR);");
        }
        // Clearing key after each value makes the next optional node read a new field name.
        writer.write("\r\n key  = null;");
    }


    /**
     * The generated expression that turns the String content into a value of the class: new
     * X(content), or the first character for a Character, which has no String constructor.
     */
    static String newValue(Class cls) {
        if (cls == Character.class) {
            return "java.lang.Character.valueOf(content.charAt(0))";
        }
        // For example, Integer.class gives "new java.lang.Integer(content)".
        return "new " + cls.getName() + "(content)";
    }

    /**
     * The class is chosen by the first character only and is case-sensitive. For example "int"
     * gives Integer and "Integer" gives String. 's' gives Short only for "short", 'b' Byte only for
     * "byte" and 'd' String (the text) for "date".
     */
    private Class getValueTypeClass(String type) {
        Class cls = String.class;
        if (type == null || type.trim().length() <= 0) {
            return cls;
        }
        switch (type.charAt(0)) {
            case 'c':
                return Character.class;
            case 'b':
                return "byte".equals(type) ? Byte.class : Boolean.class;
            case 's':
                return "short".equals(type) ? Short.class : String.class;
            case 'i':
                return Integer.class;
            case 'f':
                return Float.class;
            case 'l':
                return Long.class;
            case 'd':
                return "date".equals(type) ? String.class : Double.class;
            default:
                return String.class;
        }
    }

    /**
     * The node's own "type" attribute wins; a blank one falls back to the metadata's type, and
     * null is returned when neither is present.
     */
    private String getNodeType(IMetaNode iMetaNode) {
        String type = iMetaNode.getAttributes().getProperty("type");
        if (type == null || type.trim().length() == 0) {
            IMetaData metaData = iMetaNode.getMetaData();
            if (metaData != null) {
                type = metaData.getAttribute("type");
            }
        }
        return type;
    }


    /**
     * The generated loop increments before it tests, so a target character at the current position
     * is not matched, and the loop has no end-of-input check. An empty array leaves the scanner on
     * its ']', so the array loop that follows is not entered.
     */
    private void skipToPosition(String ch) throws IOException {
        writer.write("\r\n do{\r\n   scanner.incrementBufferPosition();\r\n }while(scanner.getCurrent() !='" + ch + "');");
        writer.write("\r\n scanner.skipWhitespace();");
        writer.write("\r\n scanner.skipEmptyArray();");
    }

    private void skipToColon() throws IOException {
        writer.write("\r\n do{\r\n   scanner.incrementBufferPosition();\r\n }while(scanner.getCurrent() !=':');");
        // Leaves the scanner on the character after the colon; setSDO then skips any whitespace
        // before the value.
        writer.write("\r\n scanner.incrementBufferPosition();");
    }

    /**
     * Returns null for a node without metadata; callers then fall back to the node name or, for
     * containers, add no path step.
     */
    private String getMetaDataName(IMetaNode iMetaNode) {
        IMetaData metaData = iMetaNode.getMetaData();
        if (metaData != null)
            return metaData.getMetaDataID();
        return null;
    }


    @Override
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {

        // Must run before generator(); sdoRoot and javaFileName are inherited fields and are set
        // before the base init runs.
        interfaceMeta = sourceStruct;
        sdoRoot = desStruct;
        this.javaFileName = javaFileName;
        super.init();
    }

    /**
     * Empty: parsing code is produced by generateUnpackBody instead.
     */
    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException, GenerationException {

    }

    /**
     * Development entry point: loads configuration, builds the parser for channel "core" and
     * service "sjson", and compiles it.
     */
    public static void main(String[] args) throws LoadException, IOException, GenerationException {
        ESBConfig.setRoot("F:\\ESB\\server\\configs\\out_conf");
        ESBConfig.getConfig().reload();
        IMetaStructManager instance = MetaStructManagerImpl.getInstance();
        SeqJson2SDOGenerator generator = new SeqJson2SDOGenerator();


        String channelParserFullName = JavaFileNameManagerImpl.getInstance().getChannelParserFullName("core", "sjson");
        // Keeps the simple class name after the last dot, so "a.b.SjsonParser" gives
        // "SjsonParser"; a name without dots is kept whole, since lastIndexOf gives -1 and the
        // substring starts at 0.
        String javaFileName = channelParserFullName.substring(channelParserFullName.lastIndexOf(".") + 1);
        generator.init(instance.getChannelMetaStruct("core", "sjson"), instance.getServiceMetaStruct("sjson"), javaFileName);
        generator.generator();


    }

}
