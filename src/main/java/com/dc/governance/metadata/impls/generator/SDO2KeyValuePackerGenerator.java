/*
 * Writes and compiles the Java source of a packer that turns a service data object into bytes: a
 * fixed-width part produced by the fix helper, then a key-value body, and finally a call to
 * FixHelper.addLengthProfix. init must run first, because it records both meta trees, resolves the
 * encoding and builds the CodeTemplate and FixPackerGeneratorHelper over the shared writer.
 * generator then writes the imports, the class header, the private getBody method and the pack
 * method through that one writer, in that order. It then closes the writer and passes the file
 * name to JavaCompiler.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.helper.FixPackerGeneratorHelper;
import com.dc.governance.metadata.impls.generator.helper.KeyValuePackerGeneratorHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class SDO2KeyValuePackerGenerator extends BasePackerGenerator implements IPackerGenerator {
    /**
     * Meta tree passed to init as fixStruct; among its direct children, the one typed fix and the
     * one typed keyvalue drive the generated code.
     */
    private IMetaNode struct = null;
    private CodeTemplate code = null;
    /**
     * Default used when fixStruct has no store-mode attribute; the chosen value is written into
     * the generated class and into its getBytes calls.
     */
    private String encoding = "UTF-8";
    private static MyLog log = MyLogHelper.getFactory().getLog(SDO2KeyValuePackerGenerator.class);
    private FixPackerGeneratorHelper fixg = null;

    @Override
    protected void generateCommonImportDeclare() throws IOException{
        // The generated packer is always placed in the runtime package, and this override writes
        // its own import list without calling the inherited one.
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
        
        writer.write("\n import com.dc.esb.container.log.MyLog;");
        writer.write("\n import com.dc.esb.container.log.MyLogHelper;");
    }

    @Override
    public boolean generator() throws GenerationException {
        try{
            this.generateCommonImportDeclare();
            
            writer.write("\n public class " + javaFileName + " extends AbstractPacker implements IPacker{");
            writer.write("\n private String encoding = \"" + encoding + "\";");
            writer.write("\n private static  MyLog log = MyLogHelper.getFactory().getLog(" + javaFileName + ".class);");
           
            //pack
            generatorPackMethod();

            writer.write("\n }");

            writer.flush();

        } catch(IOException e){
            e.printStackTrace();
            throw new GenerationException(e);
        } finally{
            // The writer is closed even when writing fails, and compilation is reached only after
            // a successful flush and close.
            try{
                writer.close();
            } catch(IOException e){
                throw new GenerationException(e);
            }
        }
        try{
            JavaCompiler.compile(JAR_PATH, javaFileName);
        } catch(Exception e){
            e.printStackTrace();
            throw new GenerationException(e);
        }
        return true;
    }

    private void generatorPackMethod() throws IOException, GenerationException {
        List<IMetaNode> children = struct.getChildren();

        IMetaNode keyValueRoot = null;
        IMetaNode fixRoot = null;
        // Children are matched on their type attribute, ignoring case. When several children share
        // a type, the last one wins, and children of other types are ignored.
        for (int i = 0; i < children.size(); i++) {
        	IMetaNode child = children.get(i);
        	 String type = child.getAttributes().getProperty("type"); 
        	 if (type.equalsIgnoreCase("fix")) {
        		 fixRoot = child;
        	 }else if (type.equalsIgnoreCase("keyvalue")) {
        		 keyValueRoot = child;
        	 }
		}

        // getBody is emitted as a complete method first because output to the writer is
        // sequential; if it were emitted after pack opens, it would be nested inside pack.
        generateKeyValue(keyValueRoot);

        
        writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");

        writer.write("\n byte[] msg = null;");
        
        writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
        writer.write("\n try{");

        // The fix helper writes its statements inside pack's try block, so they run before the
        // body bytes are appended to out.
        generateFix(fixRoot);

        writer.write("\n out.write(getBody(sdo));");
        
        writer.write("\n msg = out.toByteArray();");
        // The number passed is the declared width of the fix child flagged totallength. For
        // example, a child with totallength=true and length=" 8 " yields 8, and without such a
        // child 0 is passed.
        writer.write("\n msg = FixHelper.addLengthProfix(msg,"+getTotalBytesLength(fixRoot)+",\""+encoding+"\");");
        
        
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
        writer.write("\n }");

        writer.write("\n return msg;");

        writer.write("\n }");
    }

    /**
     * Scans direct children only and stops at the first child whose totallength attribute is true,
     * ignoring case; that child's length attribute is trimmed and parsed.
     */
    private int getTotalBytesLength(IMetaNode node) {
        int len = 0;
        List<IMetaNode> children = node.getChildren();
        for (IMetaNode child : children) {
        	Properties attributes = child.getAttributes();
        	 String totalLength = attributes.getProperty("totallength","false");
             if (totalLength.equalsIgnoreCase("true")) {
                 String length = attributes.getProperty("length");
                 len = Integer.parseInt(length.trim());
                 break;
             }
		}
       

        return len;
    }


    private void generateFix(IMetaNode fixRoot) throws IOException, GenerationException {
    	fixg._traversalFixStruct(fixRoot, "");
    }

    private void generateKeyValue(IMetaNode keyvalueroot) throws PatternOperationException, IOException {
       // The \r\n\t\t\t inside this string only wraps the generated signature onto a new line.
       writer.write("\n private byte[] getBody(IServiceDataObject sdo) throws UnsupportedEncodingException,\r\n\t\t\tIOException, PackerException{");

        String keyvalueout = "keyvalueout";
        writer.write("\n ByteArrayOutputStream " + keyvalueout +  " = new ByteArrayOutputStream();");

        KeyValuePackerGeneratorHelper kg = new KeyValuePackerGeneratorHelper(keyvalueroot, this.sdoRoot, code, keyvalueout, writer);
        kg.addFiltNodeName("body");
        kg._travalNormalNode(keyvalueroot, "");
        // After all pairs, the literal |+| is appended in the configured encoding, so every
        // generated body ends with it even when no field is written.
        writer.write("\n "+keyvalueout+".write(\"|+|\".getBytes(\"" + encoding + "\"));");
        
        writer.write("\n "+keyvalueout+".flush();");
        writer.write("\n byte[] smlbytes = "+keyvalueout+".toByteArray();");
        writer.write("\n "+keyvalueout+".close();");
        writer.write("\n return smlbytes;");
        writer.write("\n }");
    }

    @Override
    public void init(IMetaNode sdoStruct, IMetaNode fixStruct, String javaFileName) throws IOException {
        this.sdoRoot = sdoStruct;
        this.struct = fixStruct;
        // A store-mode attribute on fixStruct replaces the default encoding. This must be settled
        // before the fix helper is built, because the helper receives the encoding string at
        // construction.
        String pro = fixStruct.getAttributes().getProperty("store-mode");
        this.encoding = (pro == null) ? encoding : pro;
        this.javaFileName = javaFileName;
        super.init();
        // CodeTemplate and the fix helper share this class's writer reference, so their output
        // interleaves with this class's writes in call order.
        code = new CodeTemplate(writer);
        fixg = new FixPackerGeneratorHelper(code, fixStruct, sdoRoot, encoding,javaFileName,writer);
    }

    @Override
    protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException, GenerationException {
    }

}
