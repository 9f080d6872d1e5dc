/*
 * Either writes Java source that turns a JSON request into service bean objects or hands
 * generation to an SDO2JSONPackerGenerator, depending on the isDeserialized flag set by the
 * constructor. In deserialized mode, serializeMethod writes a class named after the service whose
 * deserialized method scans the JSON with a JSONScanner in metadata order. generateMethod recurses
 * over the interface metadata, keeping in stack the chain of bean names from the request bean down
 * to the current node. The top of that stack is the variable receiving setter calls, and the
 * joined stack is the nested class name of each new object. init must run before generator.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.manager.JavaFileNameManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SeqSDOBean2JsonGenerator extends BasePackerGenerator implements IPackerGenerator {

    private static final MyLog log = MyLogHelper.getFactory().getLog(SeqSDOBean2JsonGenerator.class);

    /**
     * Root whose children generateMethod walks; set by init.
     */
    private IMetaNode interfaceMeta;
    /**
     * Passed on to the delegate in packer mode only.
     */
    private IMetaNode svcMeta;//服务元数据
    /**
     * Prefix for the generated class, bean and request-bean names; null after the no-arg
     * constructor, which leaves the generator in packer mode.
     */
    private String serviceName;

    /**
     * The first entry, " Request<service>Bean", is pushed by serializeMethod and stays; each
     * object or array level pushes its node name and pops it when done.
     */
    private List<String> stack = new ArrayList<String>(); //用于存储类名

    /**
     * Chooses between writing the deserializer here and delegating; init also uses it to pick the
     * file name.
     */
    private boolean isDeserialized = false; //是否是解序列化，默认false

    public SeqSDOBean2JsonGenerator(String serviceName, boolean isDeserialized) {
        this.isDeserialized = isDeserialized;
        this.serviceName = serviceName;
    }

    /**
     * Leaves isDeserialized false, so generator delegates to SDO2JSONPackerGenerator.
     */
    public SeqSDOBean2JsonGenerator() {

    }


    @Override
    public boolean generator() throws GenerationException {
        if (isDeserialized) {
            return serializeMethod();
        } else {
            // The delegate gets the same metadata and file name; an IOException from it is logged
            // and reported as false, while a GenerationException passes through.
            SDO2JSONPackerGenerator generator = new SDO2JSONPackerGenerator();
            try {
                generator.init(interfaceMeta, svcMeta, javaFileName);
                generator.generator();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("SDO2JSONPackerGenerator execute method generator failed!", e);
                }
                return false;
            }
            return true;
        }
    }

    private boolean serializeMethod() throws GenerationException {

        try {
            // Uses this class's own import list, overridden below.
            generateCommonImportDeclare();
            // The class name matches the file name that init chose in this mode.
            writer.write("\r\n public class " + serviceName + "Deserialized  implements IDeserialized{");
            /************deserialized****************************************************************/
            //生成解析器源码
            writer.write("\r\n public IServiceBean deserialized(byte[] json) throws Exception{");
            // As in the parser generator, key carries a field name read ahead for optional nodes,
            // and jsonLen is the last index, where the optional lookup returns the bean.
            writer.write("\r\n String content = null;");
            writer.write("\r\n byte ch ;");
            writer.write("\r\n int jsonLen = json.length-1;");
            writer.write("\r\n  String key  = null;");
            writer.write("\r\n JSONScanner scanner = new JSONScanner(json);");
            writer.write("\r\n  scanner.incrementBufferPosition();//  跳过  {");


            // The leading space lets the declaration below work: for service "Acct" it emits "
            // RequestAcctBean  RequestAcctBean= new RequestAcctBean();", using the class name as
            // the variable name too.
            stack.add(" Request" + serviceName + "Bean");

            writer.write("\r\n " + serviceName + "Bean  bean = new " + serviceName + "Bean();");
            String parentName = getParentBeanName();
            writer.write("\r\n" + parentName + "  " + parentName + "= new" + parentName + "();");
            // The request object is attached to the outer bean before any of its fields are
            // filled.
            writer.write("\r\n bean.setRequest(" + parentName + ");");

            generateMethod();


            writer.write("\r\n return bean;");
            writer.write("\r\n }");

            writer.write("\n}");

            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            String error = "SeqSDOBean2JsonGenerator execute method generator failed!";
            log.error(error);
            throw new GenerationException(e, error);
        } finally {
            try {
                // Closed whether or not writing failed; an IOException from close is ignored.
                writer.close();
            } catch (IOException e) {
                //do nothing
            }
        }
        return true;
    }

    /**
     * Top of the stack, the variable that currently receives setter calls; it needs at least the
     * request entry pushed by serializeMethod.
     */
    private String getParentBeanName() {
        return stack.get(stack.size() - 1);

    }

    private void generateMethod() throws IOException {
        List<IMetaNode> children = interfaceMeta.getChildren();

        generateMethod(children);

    }

    /**
     * Defaults to "true"; Boolean.valueOf yields true only for "true" in any case, so any other
     * value makes the node optional.
     */
    private boolean isRequired(IMetaNode node) {
        String required = node.getAttributes().getProperty("required", "true");
        return Boolean.valueOf(required);
    }

    private void generateMethod(List<IMetaNode> children) throws IOException {
        for (IMetaNode iMetaNode : children) {
            String nodeName = iMetaNode.getMetaNodeName();
            String nodeType = getNodeType(iMetaNode);
            boolean isRequired = isRequired(iMetaNode);

            String is_Struct = iMetaNode.getAttributes().getProperty("is_struct");


            // An optional node reads the next field name into key unless one is pending, and
            // returns the bean if the input ends first. It runs its code only when key matches, so
            // an absent field leaves key for the next optional node.
            if (!isRequired) {
                //解析是否存在
                writer.write("\r\n if(key == null){");
                writer.write("\r\n do{");
                writer.write("\r\n if(jsonLen == scanner.getCurrentIndex())");
                writer.write("\r\n    return bean;");
                writer.write("\r\n  ch = scanner.incrementBufferPosition();");
                writer.write("\r\n }while(ch !='\"');");
                writer.write("\r\n scanner.skipWhitespace();");
                writer.write("\r\n scanner.decrementPosition();");
                writer.write("\r\n  key = scanner.getString(); ");
                writer.write("\r\n  scanner.decrementPosition();");
                writer.write("\r\n }");
                // A non-struct array is matched by its single child's name.
                if (nodeType != null && nodeType.equalsIgnoreCase("array") && "false".equalsIgnoreCase(is_Struct)) {
                    String structNodeName = iMetaNode.getChildren().get(0).getMetaNodeName();
                    writer.write("\r\n if(\"" + structNodeName + "\".equals(key)){");
                } else {
                    writer.write("\r\n if(\"" + nodeName + "\".equals(key)){");
                }
            }
            // Written for required nodes too, so any pending name is dropped before the node reads
            // its value.
            writer.write("\r\n key= null;");

            if (nodeType != null && nodeType.equalsIgnoreCase("array")) {
                String parentName = getParentBeanName();
                // For an array of bare values, the first child gives the element name and type;
                // the list is set through "set" plus the child name as is, so child "acctNo" gives
                // setacctNo.
                if (is_Struct != null && is_Struct.equalsIgnoreCase("false")) {
                    stack.add(nodeName);
                    IMetaNode childNode = iMetaNode.getChildren().get(0);
                    String childNodeName = childNode.getMetaNodeName();
                    writer.write("\r\n List " + childNodeName + "_list = new ArrayList();");

                    String type = getNodeType(childNode);

                    // The list is attached to the parent before the loop below fills it.
                    writer.write("\r\n " + parentName + ".set" + childNodeName + "(" + childNodeName + "_list);");
                    this.skipToPosition("[");
                    writer.write("\r\n while(scanner.getCurrent() == '[' || scanner.getCurrent()==','){");
                    writer.write("\r\n List " + childNodeName + " = new ArrayList();");

                    // Steps past the '[' or ',' before each value; the value is then boxed with
                    // the same expression the parser generator uses.
                    writer.write("\r\n scanner.incrementBufferPosition(); ");
                    // 设置值
                    setValue(childNode.getMetaNodeName(), type);
                    // For example, child "acctNo" of type "int" emits acctNo_list.add((new
                    // java.lang.Integer(content)));
                    writer.write("\r\n " + childNodeName + "_list.add(" + "(" + SeqJson2SDOGenerator.newValue(getValueTypeClass(type)) + "));");
                    // 结束设置值
                    writer.write("\r\n 	scanner.skipWhitespace();");
                    stack.remove(stack.size() - 1);
                } else {
                    // Pushing the node name makes each element an instance of the nested class
                    // under the current path, e.g. stack [" RequestAcctBean", "items"] gives "
                    // RequestAcctBean.items".
                    stack.add(nodeName);

                    writer.write("\r\n List " + nodeName + "_list = new ArrayList();");
                    writer.write("\r\n " + parentName + ".set" + nodeName + "(" + nodeName + "_list);");

                    this.skipToPosition("[");
                    writer.write("\r\n while(scanner.getCurrent() == '[' || scanner.getCurrent()==','){");
                    // Each pass creates a new element and adds it to the list; as the top of the
                    // stack, that element receives the setter calls from the recursive call.
                    writer.write("\r\n " + getFullClassPath() + " " + nodeName + " = new " + getFullClassPath() + "();");
                    writer.write("\r\n " + nodeName + "_list.add(" + nodeName + ");");
                    generateMethod(iMetaNode.getChildren());
                    writer.write("\r\n scanner.skipWhitespace();");
                    // Steps one character further after the element so the loop test looks at the
                    // next character.
                    writer.write("\r\n scanner.incrementBufferPosition(); ");

                    // Popping restores the parent as top for the following siblings.
                    stack.remove(stack.size() - 1);
                }
                writer.write("\r\n }");
            } else {
                //不是Array
                this.skipToColon();
                List<IMetaNode> child = iMetaNode.getChildren();
                // getChildren must return a list here, not null; a leaf reads its value and passes
                // the boxed value to the parent's setter.
                if (child.size() < 1) {
                    setValue(nodeName, nodeType);
                    // For example, leaf "amt" of type "double" under the request emits "
                    // RequestAcctBean.setamt(new java.lang.Double(content));".
                    writer.write("\r\n " + getParentBeanName() + ".set" + nodeName + "(" + SeqJson2SDOGenerator.newValue(getValueTypeClass(nodeType)) + ");");
                } else {
                    //复杂类型
                    String parentName = getParentBeanName();
                    // An object node becomes the top of the stack, is created as a nested class
                    // instance, attached to its parent, filled by recursion and then popped.
                    stack.add(nodeName);

                    writer.write("\r\n " + getFullClassPath() + " " + nodeName + " = new " + getFullClassPath() + "();");
                    writer.write("\r\n " + parentName + ".set" + nodeName + "(" + nodeName + ");");
                    generateMethod(child);
                    stack.remove(stack.size() - 1);
                }

            }
            // Clears key again after the node so the next optional node reads a fresh name.
            writer.write("\r\n  key  = null;");
            if (!isRequired) {
                writer.write("\r\n }");
            }
        }
    }


    /**
     * Emits only the read into content; the caller wraps content with newValue. nodeType must be
     * non-null. Only the exact text "char" is read as a quoted string here, so any other type
     * starting with 'c' is read with getNumber, though getValueTypeClass maps it to Character.
     */
    private void setValue(String nodeName, String nodeType) throws IOException {
        writer.write("\r\n scanner.skipWhitespace();");
        if (nodeType.equalsIgnoreCase("String") || "date".equals(nodeType) || "char".equals(nodeType)) {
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
    }

    /**
     * The class is chosen by the first character only and is case-sensitive. For example "long"
     * gives Long and "Long" gives String; 's' gives Short only for "short", "string" gives String;
     * 'b' gives Byte only for "byte" and 'd' String (the text) for "date".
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
     * Joins all stack entries with dots, e.g. [" RequestAcctBean", "items", "addr"] gives "
     * RequestAcctBean.items.addr"; the stack must not be empty, or the substring bounds are
     * invalid.
     */
    private String getFullClassPath() {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < stack.size(); i++) {
            result.append(stack.get(i)).append(".");
        }
        return result.substring(0, result.length() - 1);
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
     * The generated loop increments before it tests, and it has no end-of-input guard. An empty
     * array leaves the scanner on its ']', so the array loop that follows is not entered.
     */
    private void skipToPosition(String ch) throws IOException {
        // Increments before it tests, so a target at the current position is skipped; an empty
        // array leaves the scanner on ']', so the loop that follows is not entered.
        writer.write("\r\n do{\r\n   scanner.incrementBufferPosition();\r\n }while(scanner.getCurrent() !='" + ch + "');");
        writer.write("\r\n scanner.skipWhitespace();");
        writer.write("\r\n scanner.skipEmptyArray();");
    }

    private void skipToColon() throws IOException {
        // Leaves the scanner on the character after the colon; setValue then skips whitespace
        // before the value.
        writer.write("\r\n do{\r\n   scanner.incrementBufferPosition();\r\n }while(scanner.getCurrent() !=':');");
        writer.write("\r\n scanner.incrementBufferPosition();");
    }

    @Override
    protected void generateCommonImportDeclare() throws IOException {
        //写入公共的包和引入包
        String fullPackage = "com.dcits.saturn.runtime.impl.metadata.runtime";
        writer.write("\r\n package " + fullPackage + ";");
        writer.write("\r\n import java.io.*;");
        writer.write("\r\n import com.dc.governance.metadata.impls.runtime.JSONScanner;");
        writer.write("\r\n import java.util.*;");
        writer.write("\r\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.*;");


    }

    @Override
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {
        this.interfaceMeta = sourceStruct;
        // In deserialized mode the javaFileName argument is ignored and the name comes from
        // serviceName, matching the class declared by serializeMethod.
        if (isDeserialized) {
            this.javaFileName = serviceName + "Deserialized";
        } else {
            this.javaFileName = javaFileName;
        }

        // Used only by the delegate in packer mode.
        this.svcMeta = desStruct;
        super.init();
    }

    /**
     * Empty: source is produced by generateMethod or by the delegate.
     */
    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException, GenerationException {

    }

    /**
     * Development entry point: sets configuration values, derives the packer class name for "core"
     * and "sjson", and runs the no-arg generator, which delegates.
     */
    public static void main(String[] args) throws IOException, LoadException, GenerationException {
        ESBConfig.setRoot("F:\\ESB\\server\\configs\\out_conf");
        ESBConfig config = ESBConfig.getConfig();
        config.setPoperValue("data.store.type", "file");
        config.setPoperValue("node.type", "2");

        String packerFullName = JavaFileNameManagerImpl.getInstance().getSystemServicePackerFullName("core", "sjson");
        String javaFileName = packerFullName.substring(packerFullName.lastIndexOf(".") + 1);
        IMetaStructManager instance = MetaStructManagerImpl.getInstance();
        SeqSDOBean2JsonGenerator generator = new SeqSDOBean2JsonGenerator();


        generator.init(instance.getServiceSystemMetaStruct("sjson", "core"), instance.getServiceMetaStruct("sjson"), javaFileName);
        generator.generator();

    }
}
