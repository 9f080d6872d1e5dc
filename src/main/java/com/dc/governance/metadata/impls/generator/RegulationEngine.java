/*
 * Turns an XML cast description into Java source for a class named SdoCast_ plus the service name,
 * writes it under the destination's jar/src folder, and compiles it. generator runs a fixed order:
 * init opens the writer and parses the XML root, then the imports, the class header, one generated
 * method per recognised root child and the closing brace are written before compiling. An
 * abstract-concrete child yields downwardCast, which tests nested cast conditions and records each
 * chosen child service in the castStack context value. A concrete-abstract child yields
 * upwardCast, which reads that value back to walk up parent services. All steps share the writer,
 * the root, two name counters and a stack of generated SDO variable names.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.CastExcetpion;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RegulationEngine {

    private final static MyLog log = MyLogHelper.getFactory().getLog(RegulationEngine.class);
    /**
     * Class name of the generated source, also used as its file name and as the compile target.
     */
    private String javaFileName;
    private String srcFile;
    private String destPath;
    private final static String DESTPREFIX = "SdoCast_";
    private final static String ABSTRACT_CONCRETE = "abstract-concrete";
    private final static String CONCRETE_ABSTRACT = "concrete-abstract";
    private final static String DOWNCAST = "ISDOdownwardCast";
    private final static String UPCAST = "ISDOupwardCast";
    private final static String OVERWRITER = "overwriter";
    private final static String CHILD_SERVICE = "child-service";
    private final static String PARENT_SERVICE = "parent-service";
    /**
     * Context key under which generated code keeps the comma-separated chain of services, newest
     * first.
     */
    private final static String SERVICESTACK = "castStack";

    private FileWriter writer = null;
    private Element root = null;
    /**
     * Suffix counter for generated SDO, flag, service and serviceStack variables; reset to 0 at
     * the start of each generated method.
     */
    private int Index = 0;
    /**
     * Names of generated SDO variables: the top is the object the next cast level copies from. It
     * is seeded with "sdo", pushed by newSDO and popped when a branch closes.
     */
    private Stack<String> stack = new Stack<>();
    /**
     * Suffix counter for generated array-loop variables; never reset, so loop variable names stay
     * distinct across the whole generated class.
     */
    private int countIndex = 0;

    public static void main(String[] args) throws CastExcetpion {

        String testStr = "/";
        // String.split drops trailing empty strings, so splitting "/" by "/" gives an empty array
        // and this prints 0.
        System.out.println(testStr.split("/").length);
        new RegulationEngine("UpdateProductInformation","F:\\service_castoverwrite.xml","F:\\cast").generator();
    }

    public RegulationEngine(String service,String srcFile,String destPath){
        this.javaFileName = DESTPREFIX + service;
        this.srcFile = srcFile;
        this.destPath = destPath;
    }

    private void init() throws CastExcetpion{
        // Output tree is destPath/jar/src, and compile later receives destPath/jar as its root.
        String dstPath = destPath + "/jar/src";
        File destFilePath = new File(dstPath);
        if(!destFilePath.exists()){
            destFilePath.mkdirs();
        }
        File destFile = new File(destFilePath,javaFileName+".java");
        try {
            // The output file is created before the source check, so a missing source file still
            // leaves a created or truncated .java file.
            writer = new FileWriter(destFile);
        } catch (IOException e) {
            // On failure writer stays null, and the following write calls then fail.
            e.printStackTrace();
        }
        File src = new File(srcFile);
        if(!src.exists()){
           throw new CastExcetpion("文件"+ src.getAbsolutePath()+"不存在");
        }
        SAXReader reader = new SAXReader();
        try {
            // If parsing fails, the exception is only printed and root stays null.
            Document document = reader.read(new File(srcFile));
            root = document.getRootElement();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    public void generator() throws CastExcetpion {
        try{
            // The order matters: every write method needs the writer and root from init, and the
            // imports must precede the header, which must precede the methods.
            init();
            writeImport();
            writeHeader();
            parseBody();
            writeEnd();
            // Each write step flushes, so the file is complete on disk when compiled even though
            // the writer is closed only in finally.
            JavaCompiler.compile(this.destPath + "/jar",javaFileName);
        }catch(IOException e){
            e.printStackTrace();
            throw new CastExcetpion(e.getMessage());
        }catch(JavaCompilerException e){
            e.printStackTrace();
            throw new CastExcetpion(e.getMessage());
        }finally{
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void newSDO() throws IOException {
        // Uses the current Index, so callers bump Index first. The new object is derived from the
        // stack top, and its name is pushed so deeper levels copy from it.
        writer.write("\n IServiceDataObject SDO"+Index+" = OverWriteUtils.overWrite("+stack.peek()+");");
        stack.push("SDO"+Index);
        writer.flush();
    }

    private void writeHeader() throws IOException {
        final StringBuffer buff = new StringBuffer("\n public class "+javaFileName+" implements  ");
        Iterator it = root.elements().iterator();
        int count = 0;
        while(it.hasNext()){
            Element el = (Element)it.next();
            String name = el.getName();
            // Puts a comma before every root child after the first.
            buff.append(++count>1?",":"");
            if(name.equalsIgnoreCase(ABSTRACT_CONCRETE)){
                buff.append(DOWNCAST);
            }else if(name.equalsIgnoreCase(CONCRETE_ABSTRACT)){
                buff.append(UPCAST);
            }
        }
        buff.append("{");
        writer.write(buff.toString());
        writer.flush();
    }

    private void writeEnd() throws IOException {
        writer.write("}");
        writer.flush();
    }

    private void writeImport() throws IOException {
        // Generated code always lands in the runtime package, whatever service is named.
        writer.write(" package com.dc.governance.metadata.impls.runtime;");
        writer.write("\n import java.util.Stack;");
        writer.write("\n import com.dc.governance.metadata.interfaces.generator.ISDOdownwardCast;");
        writer.write("\n import com.dc.governance.metadata.interfaces.generator.ISDOupwardCast;");
        writer.write("\n import com.dc.governance.metadata.interfaces.exception.CastExcetpion;");
        writer.write("\n import com.dc.governance.metadata.impls.util.*;");
        writer.write("\n import com.dc.esb.container.data.DataFactory;" );
        writer.write("\n import com.dc.esb.container.core.data.*;" );
        writer.write("\n import com.dc.esb.container.adaptor.helper.*;" );
        writer.write("\n import com.dc.esb.container.core.sclite.*;" );
        writer.write("\n import com.dc.esb.container.core.sclite.trans.PropertyType;" );

        writer.flush();
    }

    private void parseBody() throws IOException {
        Iterator it = root.elements().iterator();
        while(it.hasNext()){
            Element el = (Element)it.next();
            String name = el.getName();
            if(name.equalsIgnoreCase(ABSTRACT_CONCRETE)){
                // The document root is passed as parent so that its name attribute seeds castStack
                // in the generated code.
                parseDownwardCast(el,root);
            }else if(name.equalsIgnoreCase(CONCRETE_ABSTRACT)){
                parseUpwardCast(el);
            }
        }
        writer.flush();
    }

    private void parseUpwardCast(Element root) throws IOException {
        // Per-method reset: variable numbering restarts and "sdo" becomes the only base object.
        stack.clear();
        this.Index = 0;
        writer.write("\n public IServiceDataObject upwardCast(IServiceDataObject sdo, IBaseContext ctx) throws CastExcetpion");
        writer.write("\n {");
        // Generated method returns the input unchanged when no castStack exists. Otherwise, for a
        // stack "C2,C1,P", services has 3 entries, castDepth is 2, and matching starts at
        // services[1].
        writer.write("\n String stack = ctx.getDelocalizedValue(\""+ SERVICESTACK + "\");");
        writer.write("\n if(stack == null || stack.trim().length() == 0)");
        writer.write("\n  return sdo;");
        writer.write("\n String[] services =  stack.split(\",\");");
        writer.write("\n int castDepth = services.length - 1;");
        writer.write("\n int currentDepth = 1;");

        stack.push("sdo");
        List list = root.elements(PARENT_SERVICE);
        parseUpChildService(list);
        writer.write("\n return sdo;");
        writer.write("}");

    }

    private void parseUpChildService(List list) throws IOException {
        Iterator it = list.iterator();
        // Captured because the nested recursion raises Index, while this level's serviceN
        // comparison must keep its own number.
        int serviceIndex = ++this.Index;
        writer.write("\n String service"+serviceIndex+" = services[currentDepth];");
        while(it.hasNext()){
            Element el = (Element)it.next();
            Attribute parentSerivceName = el.attribute("name");
            writer.write("\n if(service"+serviceIndex+".equals(\""+parentSerivceName.getValue()+"\")){");
            // Taken before newSDO pushes, so overwrites copy from the object this level started
            // with.
            String currentSDO = stack.peek();
            newSDO();
            List overWrites = el.elements(OVERWRITER);
            castOverWrite(overWrites,currentSDO,false);
            // With castDepth 2, a match at depth 1 only advances currentDepth to 2; a nested
            // parent-service match at depth 2 sets the service id and returns its SDO.
            writer.write("\n if(castDepth - currentDepth == 0){");
            writer.write("\n AdaptorHelper.setServiceid(ctx, \""+parentSerivceName.getValue()+"\");");
            writer.write("\n AdaptorHelper.setOriginalData(ctx, SDO"+this.Index+");");
            writer.write("\n      return SDO"+this.Index+";");
            writer.write("\n }else ");
            writer.write("\n      currentDepth++; ");

            List childList = el.elements(PARENT_SERVICE);
            if(childList != null && childList.size() > 0){
                parseUpChildService(childList);
            }
            // Restores the stack top so sibling parent-service branches derive from the same base
            // object.
            stack.pop();
            writer.write("\n }");
        }
    }

    private void parseDownwardCast(Element root,Element parent) throws IOException {
        stack.clear();
        this.Index = 0;
        writer.write("\n public IServiceDataObject downwardCast(IServiceDataObject sdo, IBaseContext ctx) throws CastExcetpion");
        writer.write("\n {");
        stack.push("sdo");
        // The generated downwardCast first resets castStack to the document root's name, so the
        // chain starts at the parent service.
        writer.write("\n  ((ITransferableContext) ctx).setDelocalizedValue(\""+SERVICESTACK+"\",\""+parent.attributeValue("name")+"\",PropertyType.RGLOBALVAR); ");
        List list = root.elements("cast");
        parseDownChildService(list);
        // Fallback reached only when no top-level cast condition matched.
        writer.write("return sdo;");
        writer.write("}");
        writer.flush();
    }

    private void parseDownChildService(List list) throws IOException {
        Iterator it = list.iterator();
        while(it.hasNext()){
            Element el = (Element)it.next();
            Attribute superFiled = el.attribute("super.field");
            Attribute value = el.attribute("value");
            String currentSDO = stack.peek();
            // Generated test: the current object's super.field value, with the field name
            // lowercased, is evaluated against the value attribute.
            writer.write("\n boolean flag"+(++this.Index)+" = new ExpressionEvaluatorEngine("+currentSDO+".get(\""+superFiled.getValue().toLowerCase()+"\"),\""+value.getValue()+"\").eval();");
            writer.write("\n if(flag"+this.Index+"){");
            newSDO();
            Element childService = el.element("child-service");
            List overWrites = childService.elements(OVERWRITER);
            castOverWrite(overWrites,currentSDO,true);
            Attribute serviceName = childService.attribute("name");
            writer.write("\n String serviceStack"+this.Index+" = ctx.getDelocalizedValue(\""+SERVICESTACK+"\");");
            // Generated code prepends the child name, so "P" becomes "C1,P" and then "C2,C1,P",
            // which upwardCast later reads back.
            writer.write("\n  serviceStack"+this.Index+" = \""+serviceName.getValue()+"\"+\",\"+serviceStack"+this.Index+";");
            writer.write("\n  ((ITransferableContext) ctx).setDelocalizedValue(\""+SERVICESTACK+"\",serviceStack"+this.Index+",PropertyType.RGLOBALVAR); ");

            // Saved because nested casts raise Index, while this branch must return the SDO it
            // created.
            int backIndex = this.Index;
            List childList = childService.elements("cast");
            if(childList != null && childList.size() > 0){
                // Nested conditions test the new SDO, and a matching nested branch returns first,
                // so the deepest matching cast decides the result.
                parseDownChildService(childList);
            }
            stack.pop();
            writer.write("\n AdaptorHelper.setServiceid(ctx, \""+serviceName.getValue()+"\");");
            writer.write("\n return SDO"+backIndex+";");
            writer.write("\n }");
        }
    }

    /**
     * Each overwriter copies one field between paths split by "/". When both arrayflag attributes
     * are present, they name the path segments that are arrays, comma-separated.
     */
    private void castOverWrite(List list,String currentSDO,boolean isDownCast) throws IOException {
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Element el = (Element) it.next();
            Attribute superFiledPath = el.attribute("super.field");
            Attribute myFiledPath = el.attribute("my.field");
            String superFiledValue = superFiledPath.getText();
            String myFiledValue = myFiledPath.getText();
            String[] superFieldSplit = superFiledValue.split("/");
            String[] myFiledSplit = myFiledValue.split("/");
            Attribute superArrayFlag = el.attribute("super.arrayflag");
            Attribute myArrayFlag = el.attribute("my.arrayflag");
            // Downward copies super.field of the current object into my.field of the new one;
            // upward copies my.field into super.field.
            if(isDownCast) {
                if (superArrayFlag == null || myArrayFlag == null) {
                    writer.write("\n SDO" + this.Index + ".set(\"" + myFiledValue + "\"," + currentSDO + ".get(\"" +superFiledValue + "\"));");
                }else{
                    String superarrayFlagValue = superArrayFlag.getText();
                    String[] superValues = superarrayFlagValue.split(",");
                    String myArrayFlagValue = myArrayFlag.getText();
                    String[] myValues = myArrayFlagValue.split(",");
                    arrayOverWrite(superFieldSplit, superValues, myFiledSplit, myValues, currentSDO, 0);
                }
            }else{
                if(superArrayFlag == null || myArrayFlag == null){
                    writer.write("\n SDO" + this.Index + ".set(\"" + superFiledValue + "\"," + currentSDO + ".get(\"" +myFiledValue + "\"));");
                }else{
                    String superarrayFlagValue = superArrayFlag.getText();
                    String[] superValues = superarrayFlagValue.split(",");
                    String myArrayFlagValue = myArrayFlag.getText();
                    String[] myValues = myArrayFlagValue.split(",");
                    // Arguments are swapped so the first pair is always the source side read
                    // inside the generated loops.
                    arrayOverWrite(myFiledSplit, myValues, superFieldSplit, superValues, currentSDO, 0);
                }
            }
            writer.flush();
        }
    }

    // Emits one nested while loop per array level; the innermost loop copies elements until an index runs out.
    private void arrayOverWrite(String[] superfileds,String[] superArrayFlag,String[] myFileds,String[] myArrayFlag,String currentSDO,int count) throws IOException {
        // Levels are numbered consecutively while recursing downward, so countIndex-1 is the
        // enclosing loop and the innermost loop's number is the highest.
        int levelIndex = ++countIndex;
        writer.write("\n boolean quitFlag"+countIndex+" = true;");
        writer.write("\n int arrayIndex"+countIndex+" = 0;");
        writer.write("\n while(quitFlag"+countIndex+"){");
        // Loop depth follows only the first flag array, whose entry count is the number of nested
        // loops.
        if(count == superArrayFlag.length - 1){
            String superXpath = findArrayXpath(superfileds,superArrayFlag);
            String myXpath = findArrayXpath(myFileds,myArrayFlag);
            writer.write("\n Object value"+countIndex+"=null;");
            writer.write("try{");
            writer.write("\n   value"+countIndex+"="+currentSDO+".get(\""+superXpath+"\");");
            writer.write("\n }catch(IndexOutOfBoundsException e){");
            writer.write("\n   if(arrayIndex"+countIndex+" == 0){");
            // When the innermost loop finds nothing at index 0, the enclosing index has run past
            // its array, so that loop is told to stop. With a single level, the loop stops itself.
            if(superArrayFlag.length > 1) {
                writer.write("\n      quitFlag" + (countIndex-1) + " = false;");
            }else{
                writer.write("\n      quitFlag" + (countIndex) + " = false;");
            }
            writer.write("\n  }");
            writer.write("\n     break;");
            writer.write("\n  }");
            writer.write("\n   SDO"+this.Index+".set(\""+myXpath+"\",value"+countIndex+");");
            writer.write("\n arrayIndex"+countIndex+"++;");
        }else {
            arrayOverWrite(superfileds, superArrayFlag, myFileds, myArrayFlag, currentSDO, count + 1);
            // Set by the inner level: an outer loop whose own index is still 0 passes the stop
            // upward one more level, and otherwise it advances to its next element.
            writer.write("\n if(quitFlag"+levelIndex+" == false){");
            writer.write("\n    if(arrayIndex"+levelIndex+" == 0){");
            writer.write("\n        quitFlag"+ (count>0?levelIndex-1:levelIndex) + " = false; ");
            writer.write("\n }");
            writer.write("\n    break; ");
            writer.write("\n  }else{");
            writer.write("\n arrayIndex" + levelIndex + "++;");
            writer.write("\n }");
        }
        writer.write("\n }");
        writer.flush();
    }

    /**
     * Builds the path with loop indexes. For "/a/b/c" with flags "a,b", when countIndex is 4 the
     * result concatenates to "/a["+arrayIndex3+"]/b["+arrayIndex4+"]/c" in generated code.
     */
    private String findArrayXpath(String[] filed,String[] arrayFlag){
        // Number of the outermost loop, assuming one loop per flag entry; flagged segments then
        // take increasing numbers in path order.
        int arraySize = this.countIndex - arrayFlag.length + 1;
        String xpath = "";
        for(int j=0;j < filed.length -1 ;j++){
            // Skips empty segments such as the one before a leading slash.
            if(filed[j] != null && filed[j].length() > 0){
                if(isContain(filed[j],arrayFlag)){
                    xpath += "/" + filed[j] +"[\"+arrayIndex" + (arraySize++) + "+\"]";
                }else{
                    xpath += "/" + filed[j] ;
                }
            }
        }
        // The final segment is appended without an index, even if it is flagged.
        xpath+="/"+filed[filed.length - 1];
        return xpath;
    }

    /**
     * Exact, case-sensitive match against the flag names.
     */
    private boolean isContain(String filed,String[] arrayFlag){
        for(String flag : arrayFlag){
            if(filed.equals(flag)){
                return true;
            }
        }
        return false;
    }

}
