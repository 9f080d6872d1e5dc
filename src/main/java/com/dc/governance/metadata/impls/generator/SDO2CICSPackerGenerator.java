/*
 * Generates and compiles the Java source of a packer for messages made of a fixed-format header
 * followed by an XML body. init must run first: it stores the SDO and message structures, picks
 * the encoding and, after super.init(), builds a buffered code template on the writer. generator
 * then writes the imports, the class header and fields, and a private getBody method built by an
 * XMLPackerGeneratorHelper over the xml child. It next writes a pack method whose header code
 * comes from a FixPackerGeneratorHelper over the fix child. Last, it closes the writer and
 * compiles the result with JavaCompiler.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.helper.FixPackerGeneratorHelper;
import com.dc.governance.metadata.impls.generator.helper.XMLPackerGeneratorHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class SDO2CICSPackerGenerator extends BasePackerGenerator implements IPackerGenerator {
    /**
     * Message structure given to init; its children carry a type attribute of fix or xml, which
     * selects the header part and the body part.
     */
    private IMetaNode struct = null;
    /**
     * Buffered template made in init and handed to the XML helper; the fix helper gets its own
     * unbuffered one in generateFix.
     */
    private CodeTemplate code = null;
    /**
     * Default encoding of the generated packer; init replaces it with the structure's store-mode
     * attribute when that is present.
     */
    private String encoding = "UTF-8";
    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2CICSPackerGenerator.class);
    private FixPackerGeneratorHelper fixg = null;

    /**
     * Must be written first, since Java requires the package declaration and imports before the
     * class declaration that generator writes next; the repeated on-demand import is accepted by
     * the compiler.
     */
    @Override
    protected void generateCommonImportDeclare() throws IOException {
        String fullPackage = "com.dc.governance.metadata.impls.runtime";
        writer.write("package " + fullPackage + ";");
        writer.write("\n import java.io.*;");
        writer.write("\n import com.dc.governance.metadata.interfaces.runtime.*;");
        writer.write("\n import com.dc.governance.metadata.interfaces.exception.*;");
        writer.write("\n import com.dc.esb.container.core.data.*;");
        writer.write("\n import com.dc.governance.metadata.impls.*;");
        writer.write("\n import com.dc.esb.container.core.data.*;");
        writer.write("\n import java.util.*;");
        writer.write("\n import com.dc.governance.metadata.interfaces.pattern.*;");
        writer.write("\n import java.util.Map.Entry;");
        writer.write("\n import com.dc.esb.container.core.sclite.*;");
        writer.write("\n import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
        writer.write("\n import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
        writer.write("\n import com.dc.governance.metadata.interfaces.expression.*;");
        writer.write("\n import java.util.concurrent.atomic.AtomicInteger;");
        writer.write("\n import com.dc.governance.metadata.impls.storemode.*;");
        writer.write("\n import com.dc.esb.MD5Validate;");
        writer.write("\n import com.dc.esb.MD5Util;");
        writer.write("\n import java.text.SimpleDateFormat;");
        writer.write("\n import com.dc.esb.container.log.*;");
    }

    @Override
    public boolean generator() throws GenerationException {
        // The writer is closed in finally whether or not writing failed, so the source is finished
        // before compilation; an IOException becomes a GenerationException.
        try {
            this.generateCommonImportDeclare();
            writer.write("\n public class " + javaFileName + " extends AbstractPacker implements IPacker{");
            writer.write("\n private String encoding = \"" + this.encoding + "\";");
            writer.write("\n private static MyLog log = MyLogHelper.getFactory().getLog(" + javaFileName + ".class);");
            this.generatorPackMethod();
            writer.write("\n }");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new GenerationException(e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                throw new GenerationException(e);
            }
        }

        // Compilation runs only after the source is complete and closed; any failure becomes a
        // GenerationException, so the method either returns true or throws, never false.
        try {
            JavaCompiler.compile(JAR_PATH, javaFileName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new GenerationException(e);
        }
    }

    private void generatorPackMethod() throws IOException, GenerationException {
        // Children are sorted by their type attribute, compared case-insensitively; when several
        // share a type the last one wins, and other types are ignored.
        List<IMetaNode> children = this.struct.getChildren();
        IMetaNode xmlRoot = null;
        IMetaNode fixRoot = null;
        for (int i = 0; i < children.size(); i++) {
            IMetaNode child = children.get(i);
            String type = child.getAttributes().getProperty("type");
            if (type.equalsIgnoreCase("fix")) {
                fixRoot = child;
            } else if (type.equalsIgnoreCase("xml")) {
                xmlRoot = child;
            }
        }

        // getBody is emitted first as a method of its own, so pack is written after it at class
        // level and can call it.
        generateSml(xmlRoot);
        writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
        writer.write("\n byte[] msg = null;");
        writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
        writer.write("\n try{");
        // The header code written here writes into the same out stream before the body bytes, so
        // the header comes before the body in the packed message.
        generateFix(fixRoot);

        writer.write("\n out.write(getBody(sdo));");

        writer.write("\n msg = out.toByteArray();");
        // The length argument is fixed at generation time from the header's totallength child;
        // with no such child it is 0.
        writer.write("\n msg = FixHelper.addLengthProfix(msg," + getTotalBytesLength(fixRoot) + ",\"" + encoding
                + "\");");
        writer.write("\n out.flush();");
        writer.write("\n }catch(Exception e){");
        writer.write("\n e.printStackTrace();");
        writer.write("\n throw new PackerException(e);");
        writer.write("\n }");
        writer.write("\n finally{");
        writer.write("\n try{");
        writer.write("\n out.close();");
        writer.write("\n }catch(Exception e1){");
        writer.write("\n e1.printStackTrace();");
        writer.write("\n throw new PackerException(e1);");
        writer.write("\n }");
        writer.write("\n }\r\n");

        // 转为utf-8编码
        writer.write("try{\r\n"); // 把转为utf-8的错误隔离，不影响原流程
        // For example, with encoding GBK the bytes are decoded as GBK and re-encoded as UTF-8, so
        // the returned message is UTF-8 unless the conversion throws.
        writer.write("msg = new String(msg,encoding).getBytes(\"utf-8\");\r\n");
        writer.write("}catch(Exception e)\r\n");
        writer.write("{e.printStackTrace();}\r\n");

        writer.write("\n return msg;");
        writer.write("\n }");
    }

    /**
     * Returns the length attribute of the first child whose totallength attribute is true in any
     * case, trimmed and parsed; a child with totallength TRUE and length " 8 " gives 8. Returns 0
     * when no child is marked, and a non-numeric length throws NumberFormatException.
     */
    private int getTotalBytesLength(IMetaNode node) {
        int len = 0;
        List<IMetaNode> children = node.getChildren();
        for (IMetaNode child : children) {
            Properties attributes = child.getAttributes();
            String totalLength = attributes.getProperty("totallength", "false");
            if (totalLength.equalsIgnoreCase("true")) {
                String length = attributes.getProperty("length");
                len = Integer.parseInt(length.trim());
                break;
            }
        }
        return len;
    }

    private void generateFix(IMetaNode fixRoot) throws IOException, GenerationException {
        // A new helper is made on every call and kept in fixg, sharing this generator's writer and
        // encoding. The helper writes unbuffered, so it gets an unbuffered template.
        fixg = new FixPackerGeneratorHelper(new CodeTemplate(writer), fixRoot, sdoRoot, encoding, javaFileName, writer);
        // Traversal starts at the fix root with an empty path prefix and writes the header code
        // straight into pack's try block.
        fixg._traversalFixStruct(fixRoot, "");

    }

    /**
     * Emits the private getBody method, which builds the XML body in its own local out stream and
     * returns it as bytes, separate from the out stream of pack.
     */
    private void generateSml(IMetaNode smlRoot) throws PatternOperationException, IOException {
        writer.write("\n private byte[] getBody(IServiceDataObject sdo) throws UnsupportedEncodingException,\r\n"
                + "\t\t\tIOException, PackerException{");
        String xmlout = "out";
        writer.write("\n ByteArrayOutputStream " + xmlout + " = new ByteArrayOutputStream();");
        XMLPackerGeneratorHelper xg = new XMLPackerGeneratorHelper(smlRoot, sdoRoot, code, xmlout, writer);
        xg.addFiltNodeName("body");

        // 输出<?xml version="1.0" encoding="utf-8"?>等内容
        String xmlhead = smlRoot.getAttributes().getProperty("createXmlHead");
        // Only the exact value true enables the XML declaration; xmlencoding defaults to utf-8 and
        // only fills the declaration text, while the bytes are still encoded with the packer's
        // encoding field.
        if (xmlhead != null && xmlhead.equals("true")) {
            String xmlencoding = smlRoot.getAttributes().getProperty("xmlencoding");
            if (xmlencoding == null)
                xmlencoding = "utf-8";
            ((MySelfWriter) writer).writeBuffer("\n out.write(\"<?xml version=\\\"1.0\\\" encoding=\\\"" + xmlencoding
                    + "\\\"?>\".getBytes(encoding));");
        }

        // The declaration went through writeBuffer, and flushBuffer runs after this traversal;
        // both casts require the writer from init to be a MySelfWriter.
        xg._travalNormalNode(smlRoot, "");
        ((MySelfWriter) writer).flushBuffer();
        writer.write("\n " + xmlout + ".flush();");
        writer.write("\n byte[] smlbytes = " + xmlout + ".toByteArray();");
        writer.write("\n " + xmlout + ".close();");
        writer.write("\n return smlbytes;");
        writer.write("\n }");
        // Runs after getBody's closing brace, so whatever it writes lands at class level, outside
        // getBody.
        xg.flushRefactMethod();
    }

    /**
     * Left empty: the two helpers write all field code, so this base-class hook adds nothing here.
     */
    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException,
            GenerationException {
    }

    @Override
    public void init(IMetaNode sdoStruct, IMetaNode fixStruct, String javaFileName) throws IOException {
        this.sdoRoot = sdoStruct;
        this.struct = fixStruct;
        // When present, store-mode becomes the encoding used both in the generated encoding field
        // and by the helpers.
        String property = fixStruct.getAttributes().getProperty("store-mode");
        encoding = property == null ? this.encoding : property;
        this.javaFileName = javaFileName;
        super.init();
        // Made after super.init() so it wraps the writer as it stands after that call; generator
        // and both helpers depend on init having run.
        this.code = new CodeTemplate(this.writer, true);
    }
}
