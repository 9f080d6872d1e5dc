/*
 * Emits Java source text for a class that turns a service response bean into JSON bytes, or hands
 * the work to SeqJson2SDOGenerator when serialized mode is off. init stores the metadata trees and
 * picks the output file name, and generator then chooses a path based on isSerialized. In
 * serialized mode, generateSerializedMethod writes the class and method shell, and generateBody
 * walks the interface metadata recursively, writing one block of statements per field. A stack of
 * generated variable names is shared across the recursion: its top is the bean the current getters
 * are called on, and its entries joined with dots give the nested type name. seqIndex numbers the
 * loop variables so that nested arrays in the generated code do not clash.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.manager.JavaFileNameManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.manager.IJavaNameManager;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成 json 序列化类的代码
 */
public class SeqJson2SDOBeanGenerator extends BaseParserGenerator implements IParserGenerator {
    private static final MyLog log = MyLogHelper.getFactory().getLog(SeqJson2SDOBeanGenerator.class);
    /**
     * Source metadata tree walked by generateBody; its "encoding" attribute sets the charset used
     * by the generated code.
     */
    private IMetaNode interfaceMeta;
    /**
     * Passed on to SeqJson2SDOGenerator in the non-serialized path and not read otherwise.
     */
    private IMetaNode svcMeta;
    /**
     * Prefix of the generated class, bean and response-bean names, e.g. "sjson" gives
     * sjsonSerialized, sjsonBean and ResponsesjsonBean.
     */
    private String serviceName = "sjson";
    /**
     * Generated variable names from the response bean down to the field being written; each struct
     * or struct array pushes one entry and pops it once its closing brace is written.
     */
    private List<String> stack = new ArrayList<String>();
    /**
     * When true, generator writes the serializer itself and init renames the output file; when
     * false, the work is delegated.
     */
    private boolean isSerialized = false;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Suffix for the len/arrayIndex variables of generated loops; it is incremented before each
     * array and never reset, so each loop in one generated method gets its own number.
     */
    private int seqIndex = 0;

    public SeqJson2SDOBeanGenerator() {
        super();
    }


    /**
     * Only this constructor can turn on serialized mode; the no-argument one keeps "sjson" and
     * isSerialized false.
     */
    public SeqJson2SDOBeanGenerator(String serviceName, boolean isSerialized) {
        this.serviceName = serviceName;
        this.isSerialized = isSerialized;
    }

    /**
     * function : 生成代码
     *
     * @throws GenerationException
     * @return boolean
     */
    @Override
    public boolean generator() throws GenerationException {
        if (isSerialized)
            return generateSerializedMethod();

        // A fresh SeqJson2SDOGenerator gets the same metadata and file name that init stored here.
        SeqJson2SDOGenerator generator = new SeqJson2SDOGenerator();
        try {
            generator.init(interfaceMeta, svcMeta, this.javaFileName);
            generator.generator();
            return true;
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("SeqJson2SDOGenerator execute method generator failed!", e);
            }
            return false;
        }
    }

    private boolean generateSerializedMethod() throws GenerationException {
        try {
            generateCommonImportDeclare();
            writer.write("\r\n public class " + serviceName + "Serialized  implements ISerialized{");
            writer.write("\r\n public byte[] serialized(IServiceBean source) throws Exception{");
            // The charset comes from the interface metadata, defaulting to utf-8, and is written
            // into the generated code as a local named encoding, which every emitted
            // getBytes(encoding) call relies on.
            String encoding = interfaceMeta.getAttributes().getProperty("encoding", "utf-8");
            writer.write("\r\n String encoding = \"" + encoding + "\"; ");
            writer.write("\r\n " + serviceName + "Bean sourceBean = (" + serviceName + "Bean)source;");
            writer.write("\r\n  ByteArrayOutputStream out  = new ByteArrayOutputStream();");
            writer.write("\r\n Response" + serviceName + "Bean  Response" + serviceName + "Bean = sourceBean.getResponse();");
            // Seeds the stack with the response variable; its name is also the outer type name, so
            // a nested field Body is typed ResponsesjsonBean.Body.
            stack.add("Response" + serviceName + "Bean");
            writer.write("\r\n  out.write(\"{\".getBytes(encoding));");
            generatorMethod();
            // Trims a trailing comma left by the last top-level field before the closing brace.
            writer.write("\r\n delComma(out);");
            writer.write("\r\n  out.write(\"}\".getBytes(encoding));");
            writer.write("\r\n return  out.toByteArray();");
            writer.write("\r\n }");
            // The helpers are written after serialized closes but before the class brace, so they
            // become members of the generated class.
            delComma();
            writeJsonEscape();
            writer.write("\n}");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            String error = "SeqSDOBean2JsonGenerator execute method generator failed!";
            log.error(error);
            throw new GenerationException(e, error);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
            }
        }
        return true;

    }

    private void generatorMethod() throws IOException {
        generateBody(interfaceMeta, seqIndex, false);
    }

    private boolean isRequired(IMetaNode node) {
        // A missing "required" attribute counts as required. Boolean.valueOf is true only for
        // "true" in any case, so "false", "no" or "yes" all make the field optional.
        String required = node.getAttributes().getProperty("required", "true");
        return Boolean.valueOf(required);
    }

    /**
     * Writes, for each child of meta, the statements that emit its "key": value pair, recursing
     * into structs and struct arrays with the child's variable pushed on the stack. A leaf gets a
     * comma only when it is not the last child, while arrays and structs always get one. Example:
     * children name (string) and age (int) give {"name":"x","age":3}.
     */
    private void generateBody(IMetaNode meta, int parentArrayIndex, boolean isArray) throws IOException {
        List<IMetaNode> children = meta.getChildren();
        int arraySize = children.size();
        for (int index = 0; index < arraySize; index++) {
            IMetaNode node = children.get(index);
            String nodeType = getNodeType(node);
            String nodeName = node.getMetaNodeName();
            String is_struct = node.getAttributes().getProperty("is_struct", "true");

            // An optional field is wrapped in a null check on its getter, and the check is closed
            // at the end of the loop body, so a skipped field writes neither its key nor its
            // comma. For a non-struct array, the getter checked is named after its first child,
            // matching the list read below.
            if (!isRequired(node)) {
                if (nodeType.equalsIgnoreCase("array")) {
                    if (is_struct.equalsIgnoreCase("true")) {
                        writer.write("\r\n if(" + getParentBeanName() + ".get" + nodeName + "() != null){");
                    } else {
                        writer.write("\r\n if(" + getParentBeanName() + ".get" + node.getChildren().get(0).getMetaNodeName() + "() != null){");
                    }

                } else {
                    writer.write("\r\n if(" + getParentBeanName() + ".get" + nodeName + "() != null){");
                }
            }

            // A non-struct array is a plain list whose JSON key and getter come from its single
            // element node, not from the array node.
            if (nodeType != null && nodeType.equalsIgnoreCase("array") && is_struct.equalsIgnoreCase("false")) {
                String structNodeName = node.getChildren().get(0).getMetaNodeName();
                writer.write("\r\n  out.write(\"\\\"" + structNodeName + "\\\":\".getBytes(encoding));");
            } else {
                writer.write("\r\n  out.write(\"\\\"" + nodeName + "\\\":\".getBytes(encoding));");
            }

            if (nodeType != null && nodeType.equalsIgnoreCase("array")) {
                writer.write("\r\n  out.write(\"[\".getBytes(encoding));");
                if (is_struct != null && is_struct.equalsIgnoreCase("false")) {
                    IMetaNode metaNode = node.getChildren().get(0);
                    String childNodeName = metaNode.getMetaNodeName();
                    writer.write("\r\n List " + childNodeName + "_list = " + getParentBeanName()
                            + ".get" + childNodeName + "();");
                    writer.write("\r\n  int len" + (++seqIndex) + " = " + childNodeName
                            + "_list.size();");
                    writer.write("\r\n  for (int arrayIndex" + seqIndex + "=0;arrayIndex" + seqIndex + "<len"
                            + seqIndex + ";++arrayIndex" + seqIndex + ") {");
                    // Elements are cast to the boxed class from getValueTypeClass, e.g. type "int"
                    // gives Integer value =(Integer)..., and are written by setArrayValue.
                    writer.write("\r\n  " + getValueTypeClass(getNodeType(metaNode)).getSimpleName() + " value =(" + getValueTypeClass(getNodeType(metaNode)).getSimpleName() + ")"
                            + childNodeName + "_list.get(arrayIndex" + seqIndex + ");");
                    setArrayValue(getNodeType(metaNode));
                    // A comma goes only between elements: with len 3, indexes 0 and 1 get one and
                    // index 2 does not.
                    writer.write("\r\n if(arrayIndex" + seqIndex + " < len"
                            + seqIndex + " -1){   out.write(\",\".getBytes(encoding)); } ");

                    writer.write("\r\n }");
                } else {
                    writer.write("\r\n List " + nodeName + "_list = " + getParentBeanName()
                            + ".get" + nodeName + "();");
                    writer.write("\r\n  int len" + (++seqIndex) + " = " + nodeName
                            + "_list.size();");
                    writer.write("\r\n  for (int arrayIndex" + seqIndex + "=0;arrayIndex" + seqIndex + "<len"
                            + seqIndex + ";++arrayIndex" + seqIndex + ") {");
                    // The element variable is named after the array node and pushed so that
                    // getters in the recursion are called on it; it is popped after the element's
                    // closing brace.
                    stack.add(nodeName);
                    writer.write("\r\n  " + getFullClassPath() + " " + nodeName + " =(" + getFullClassPath() + ")"
                            + nodeName + "_list.get(arrayIndex" + seqIndex + ");");
                    writer.write("\r\n  out.write(\"{\".getBytes(encoding));");
                    int tempSeqIndex = seqIndex;
                    generateBody(node, seqIndex, true);
                    writer.write("\r\n delComma(out);");
                    writer.write("\r\n  out.write(\"}\".getBytes(encoding));");
                    stack.remove(stack.size() - 1);
                    // The separator test names this loop's own counter, saved before the recursion
                    // numbered the nested arrays.
                    writer.write("\r\n if(arrayIndex" + tempSeqIndex + " < len"
                            + tempSeqIndex + " -1){   out.write(\",\".getBytes(encoding)); } ");
                    writer.write("\r\n }");
                }

                writer.write("\r\n  out.write(\"]\".getBytes(encoding));");
                // Every array is followed by a comma, even the last field. The generated delComma,
                // run before each closing brace, turns such a trailing comma into a space.
                writer.write("\r\n  out.write(\",\".getBytes(encoding));");
            } else {
                List<IMetaNode> nodeList = node.getChildren();
                if (nodeList.size() > 0) {
                    // The parent name is read before the push, because afterwards the top of the
                    // stack is this node itself.
                    String parentName = getParentBeanName();
                    writer.write("\r\n  out.write(\"{\".getBytes(encoding));");
                    stack.add(nodeName);
                    writer.write("\r\n  " + getFullClassPath() + " " + nodeName + " =(" + getFullClassPath() + ")" + parentName
                            + ".get" + nodeName + "();");
                    generateBody(node, seqIndex, false);
                    writer.write("\r\n delComma(out);");
                    writer.write("\r\n  out.write(\"}\".getBytes(encoding));");
                    writer.write("\r\n  out.write(\",\".getBytes(encoding));");
                    stack.remove(stack.size() - 1);
                } else {
                    setValue(nodeType, nodeName);
                    // Leaf commas depend on position among all children, so when the last children
                    // are optional and null a comma remains; the generated delComma turns it into
                    // a space.
                    if (index < arraySize - 1) {
                        writer.write("\r\n  out.write(\",\".getBytes(encoding));");
                    }
                }
            }
            if (!isRequired(node)) {
                writer.write("\r\n }");
            }
        }

    }

    /**
     * Joins the stack with dots, e.g. [ResponsesjsonBean, Body, Item] gives
     * ResponsesjsonBean.Body.Item; the final substring drops the last dot, so the stack must not
     * be empty here.
     */
    private String getFullClassPath() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stack.size(); i++) {
            result.append(stack.get(i)).append(".");
        }
        return result.substring(0, result.length() - 1);
    }


    private void setValue(String nodeType, String nodeName) throws IOException {
        // Types "string" in any case, "date" and "char" are quoted and passed through the
        // generated jsonEscape; other types are written bare with String.valueOf, so numbers and
        // booleans stay unquoted.
        if (nodeType.equalsIgnoreCase("String") || "date".equals(nodeType) || "char".equals(nodeType)) {
            writer.write("\r\n out.write(\"\\\"\".getBytes(encoding));");
            writer.write("\r\n out.write(jsonEscape(" + getParentBeanName() + ".get" + nodeName + "()).getBytes(encoding));");
            writer.write("\r\n out.write(\"\\\"\".getBytes(encoding));");
        } else {
            writer.write("\r\n out.write(String.valueOf(" + getParentBeanName() + ".get" + nodeName + "()).getBytes(encoding));");
        }
    }

    private void setArrayValue(String nodeType) throws IOException {
        // Applies the same quoting rule as setValue, but to the loop-local value of a plain list.
        if (nodeType.equalsIgnoreCase("String") || "date".equals(nodeType) || "char".equals(nodeType)) {
            writer.write("\r\n out.write(\"\\\"\".getBytes(encoding));");
            writer.write("\r\n out.write(jsonEscape(value).getBytes(encoding));");
            writer.write("\r\n out.write(\"\\\"\".getBytes(encoding));");
        } else {
            writer.write("\r\n out.write(String.valueOf(value).getBytes(encoding));");
        }
    }


    private String getNodeType(IMetaNode iMetaNode) {
        // Falls back to the linked metadata's type only when the node's own attribute is missing
        // or blank; the result can still be null.
        String type = iMetaNode.getAttributes().getProperty("type");
        if (type == null || type.trim().length() == 0) {
            IMetaData metaData = iMetaNode.getMetaData();
            if (metaData != null)
                type = metaData.getAttribute("type");
        }
        return type;
    }

    private String getParentBeanName() {
        // Name of the generated variable whose getters the current field is read from.
        return stack.get(stack.size() - 1);
    }

    /**
     * function : 生成 公共的 导入包
     *
     * @throws IOException
     * @return void
     */
    @Override
    protected void generateCommonImportDeclare() throws IOException {
        // The generated class always goes into this fixed package; the wildcard imports cover the
        // ByteArrayOutputStream, IOException and List that the emitted code uses.
        String fullPackage = "com.dcits.saturn.runtime.impl.metadata.runtime";
        writer.write("\r\n package " + fullPackage + ";");
        writer.write("\r\n import java.io.*;");
        writer.write("\n import com.dc.esb.container.data.DataFactory;");
        writer.write("\r\n import java.util.*;");
        writer.write("\r\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.*;");
    }

    /**
     * Maps a type by its first character only, so for example "int" and "integer" both give
     * Integer; 's' gives Short only for "short", "string" gives String; 'b' gives Byte only for
     * "byte" and 'd' String (the text) for "date".
     */
    private Class getValueTypeClass(String type) {
        Class cls = String.class;
        // A null or blank type falls back to String.
        if (type == null || type.trim().length() <= 0) return cls;
        char typeChar = type.charAt(0);
        switch (typeChar) {
            case 's':
                return "short".equals(type) ? Short.class : cls;
            case 'i':
                return Integer.class;
            case 'l':
                return Long.class;
            case 'f':
                return Float.class;
            case 'd':
                return "date".equals(type) ? cls : Double.class;
            case 'b':
                return "byte".equals(type) ? Byte.class : Boolean.class;
            case 'c':
                return Character.class;
            default:
                return cls;
        }
    }

    @Override
    public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName) throws IOException {
        // These fields must be set here before generator is called.
        interfaceMeta = sourceStruct;
        svcMeta = desStruct;
        // In serialized mode the caller's file name is replaced with the generated class name,
        // because a public Java class must live in a file of the same name.
        if (isSerialized) {
            this.javaFileName = serviceName + "Serialized";
        } else
            this.javaFileName = javaFileName;
        super.init();
    }

    /**
     * Emits a helper that, when the buffer ends in ',', rewrites it with that byte turned into a
     * space, so {"a":1, becomes {"a":1 before the brace is added. Each generated call comes after
     * a written '{', so the buffer is not empty there.
     */
    private void delComma() throws IOException {
        writer.write("\n private void delComma(ByteArrayOutputStream out) throws IOException { ");
        writer.write("\n byte[] buf = out.toByteArray();");
        writer.write("\n if(buf[buf.length-1]==','){");
        writer.write("\n out.reset();");
        writer.write("\n buf[buf.length-1]=' ';");
        writer.write("\n out.write(buf);");
        writer.write("\n }}");
    }

    private void writeJsonEscape() throws IOException {
        writer.write("\n private static String jsonEscape(Object v) { ");
        writer.write("\n String s = String.valueOf(v);");
        writer.write("\n StringBuilder sb = new StringBuilder(s.length());");
        writer.write("\n for (int i = 0; i < s.length(); i++) {");
        writer.write("\n char c = s.charAt(i);");
        writer.write("\n switch (c) {");
        writer.write("\n case '\"': sb.append(\"\\\\\\\"\"); break;");
        writer.write("\n case '\\\\': sb.append(\"\\\\\\\\\"); break;");
        writer.write("\n case '\\n': sb.append(\"\\\\n\"); break;");
        writer.write("\n case '\\r': sb.append(\"\\\\r\"); break;");
        writer.write("\n case '\\t': sb.append(\"\\\\t\"); break;");
        writer.write("\n default:");
        writer.write("\n if (c < 0x20) { sb.append(String.format(\"\\\\u%04x\", (int) c)); } else { sb.append(c); }");
        writer.write("\n }}");
        writer.write("\n return sb.toString();");
        writer.write("\n }");
    }

    /**
     * Left empty, so no statements are written from here for this generator.
     */
    @Override
    protected void patternOperate(IMetaNode node, String model)
            throws PatternOperationException, IOException, GenerationException {
    }

    /**
     * A manual entry point that sets up a file-based data store, loads the channel metadata for
     * service BusiSubPolicyService of system SYS and writes its serializer.
     */
    public static void main(String[] args) throws GenerationException, LoadException, IOException {
        ESBConfig.setRoot("F:\\ESB\\server\\configs\\out_conf");
        ESBConfig config = com.dcfs.impls.esb.ESBConfig.getConfig();
        config.setPoperValue("data.store.type", "file");
        config.setPoperValue("node.type", "2");

        IJavaNameManager javaFileNameManage = JavaFileNameManagerImpl.getInstance();

        String channelParserFullName = javaFileNameManage.getChannelParserFullName("SYS", "BusiSubPolicyService");
        // The simple class name after the last dot is passed to init, though serialized mode
        // replaces it with BusiSubPolicyServiceSerialized.
        String javaFileName = channelParserFullName.substring(channelParserFullName.lastIndexOf(".") + 1);

        IMetaStructManager instance = MetaStructManagerImpl.getInstance();
        SeqJson2SDOBeanGenerator generator = new SeqJson2SDOBeanGenerator("BusiSubPolicyService", true);
        // No destination struct is given because the serialized path reads only interfaceMeta.
        generator.init(instance.getChannelMetaStruct("SYS", "BusiSubPolicyService"), null, javaFileName);
        generator.generator();
    }

}
