/*
 * Generates the Java source of a parser class that extends Fix2SDOParser, then compiles it. The
 * generated parse first re-encodes the message bytes as UTF-8. It then reads the fixed-length
 * fields into an SDO while advancing a shared index, and treats every byte after that index as
 * XML. When a field is flagged md5, it checks the XML text against that field's value, and finally
 * parses the XML into the same SDO. init must run first; generator then writes the imports, the
 * fix and XML helper code, and the parse body, in that order.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.helper.FixParserGeneratorHelper;
import com.dc.governance.metadata.impls.generator.helper.XMLParserGeneratorHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;

public class Cics2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator {
	
	/**
	 * Default encoding name. init replaces it whenever the source struct carries a store-mode
	 * attribute.
	 */
	private String encoding      = "UTF-8";
	private CodeTemplate code    = null;
	private IMetaNode mixedStruct;
 
	private MyLog log = MyLogHelper.getFactory().getLog(Cics2SDOParserGenerator.class);
	/**
	 * Attribute name that flags the fixed-part field holding the digest. It is compared
	 * case-insensitively with "true", and a missing attribute counts as "false".
	 */
	private static final String  IS_MD5 ="md5";

	/**
	 * Set by generateMethods from the mixed struct's children typed "xml" and "fix". fixRoot must
	 * be set before the parse body is written, because the digest lookup walks it.
	 */
	IMetaNode xmlRoot = null;
	IMetaNode fixRoot = null;
 
 
	/**
	 * Writes the package line and the imports, so it has to be the first output of the generated
	 * file.
	 */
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
		writer.write("\n import com.dc.governance.metadata.impls.runtime.*;");
		writer.write("\n import com.dc.esb.container.data.DataFactory;");
		writer.write("\n import java.text.ParseException;");		
		writer.write("\n import com.dc.esb.container.log.MyLog;");
		writer.write("\n import com.dc.esb.container.log.MyLogHelper;");
		writer.write("\n import com.dc.esb.MD5Validate;");
		writer.write("\n import com.dc.governance.metadata.impls.generator.helper.ElementStack;"); 		
	}
	 
	/**
	 * Order matters here: generateMethods fills fixRoot and xmlRoot, which
	 * generatorParseMethodBody reads. Any failure while writing is logged and rethrown as
	 * GenerationException, and compilation only starts once the source is complete and the writer
	 * is closed.
	 */
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName + " extends Fix2SDOParser implements IParser{");	
			writer.write("\n private static  MyLog log = MyLogHelper.getFactory().getLog("+ javaFileName +".class);");
			generateMethods();
			generateInterfaceMethodDeclare();
			writer.write("\n encoding = \"utf-8\";");	
			generatorParseMethodBody();
			// These two braces end the generated method and then the generated class.
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String errorMessage = "Cics2SDOParserGenerator execute method generator failed!";
			log.error(errorMessage);
			throw new GenerationException(e, errorMessage);
		} finally {
			try {
				// A failure while closing is ignored, so it cannot replace the exception already
				// being thrown.
				writer.close();
			} catch (IOException e) {
			}
		}
		try {
			// The jar path goes onto the compiler's class path before compiling. Any compile or
			// load failure is rethrown as GenerationException.
			JavaCompiler.addClassPath(JAR_PATH);
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			String errorMessage = "load and instance class failed!";
 
			log.error(errorMessage);
			throw new GenerationException(e, errorMessage);
		}
		return true;
	}

	
	
	/**
	 * Emits code that decodes byteMsg with the generated class's encoding and re-encodes it as
	 * UTF-8, so the later steps always see UTF-8 bytes. If the encoding is unsupported, the stack
	 * trace is printed and byteMsg keeps its received bytes.
	 */
	private void transferEncoding() throws IOException{
		writer.write("\n try {");
		writer.write("\n byteMsg = new String(byteMsg,encoding).getBytes(\"utf-8\");");
		writer.write("\n } catch (UnsupportedEncodingException e1) {");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n }"); 
	}

	private void generatorParseMethodBody() throws GenerationException, IOException, JavaCompilerException {

		transferEncoding();
		
		// 第一部　获取固定长度字段
		writer.write("\n IServiceDataObject sdo = new SDO();");
		writer.write("\n try{");
		// The generated index starts at zero and is passed to parse. Whatever value it holds
		// afterwards is the offset at which the remaining XML bytes begin.
		writer.write("\n AtomicInteger currentIndex = new AtomicInteger(0);");
		
		writer.write("\n sdo = parse(byteMsg,context,currentIndex,sdo);");
		// 第二部  获取 未定长
		writer.write("\n byte[] xmlbytes = FixHelper.getRemainingBytes(byteMsg,currentIndex.get());");
		// 第三部  获取 MD5 
		String md5xpath = getMD5Xpath(fixRoot);
		// The digest check is emitted only when some fixed field is flagged md5. The generated
		// code compares the XML bytes, read as UTF-8 text, with that field's string value, and
		// returns null instead of an SDO when they do not match.
		if(md5xpath!=null){
										
			writer.write("\n String brief = String.valueOf(sdo.get(\""+md5xpath+"\"));");
			writer.write("\n boolean ok = MD5Validate.validate(new String(xmlbytes,\"utf-8\"),brief);");
			writer.write("\n if(ok){");
			writer.write("\n log.info(\"validate ok!.\");}");
			writer.write("\n else{");
			writer.write("\n log.error(\"valid failed!.\");");
			writer.write("\n return null;");
			writer.write("}");
		}
		// 第四部　调用 xml parser
		writer.write("\n sdo = parsexml(xmlbytes,context,sdo);");
		
		// Any failure in the generated parse is rethrown as ParserException. The finally block
		// drops byteMsg and calls clear() after both success and failure.
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("throw new ParserException(e);");
		writer.write("\n}finally{");
		writer.write("\n byteMsg = null;");			
		writer.write("\nbyteMsg =null;");
		writer.write("\n clear();");
		writer.write("\n }");
		writer.write("\n return sdo;");
	}
	
	/**
	 * Depth-first pre-order search that expects a non-null root; the root itself is never tested.
	 * For example, with children A (holding a flagged B) and a flagged C, it returns B, because
	 * A's subtree is searched before C.
	 */
	private IMetaNode getMD5Node(IMetaNode fixRoot){
		List<IMetaNode> children = fixRoot.getChildren();
		for(int i=0;i<children.size();i++){
			IMetaNode child = children.get(i);
			String md5 = child.getAttributes().getProperty(IS_MD5,"false");
			if(md5.equalsIgnoreCase("true")){
				return child;
			}else{
				IMetaNode temp = getMD5Node(child);
				if(temp!=null){
					return temp;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when no node is flagged, and that null suppresses the digest check entirely.
	 */
	private String getMD5Xpath(IMetaNode fixRoot){
		String xpath = null;
		IMetaNode md5= getMD5Node(fixRoot);
		if(md5!=null){
			xpath = MetaStructHelper.getXpath(md5, fixRoot);
		}
		return xpath;
	}
 
	
	/**
	 * Every direct child needs a type attribute, since it is compared with equalsIgnoreCase. A
	 * later child of the same type replaces an earlier one, and other types are skipped. The fix
	 * helper writes to the shared writer before the XML helper does.
	 */
	private void generateMethods() throws GenerationException, IOException{


		//  deal inner struct
		List<IMetaNode> children = mixedStruct.getChildren();
		
		for( int i= 0;i<children.size();i++){
			IMetaNode child = children.get(i);
			String type = child.getAttributes().getProperty("type");
			if(type.equalsIgnoreCase("fix")){
				fixRoot = child;
			}else if(type.equalsIgnoreCase("xml")){
				xmlRoot = child;
			}
		}
		
		// gen fix 
		FixParserGeneratorHelper fg = new FixParserGeneratorHelper(sdoRoot,fixRoot,writer,javaFileName);
		fg.generator();
		
		// gen utf-8 xml
		XMLParserGeneratorHelper xg = new XMLParserGeneratorHelper(sdoRoot,xmlRoot,writer);
		xg.generator();
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException,
			GenerationException {
			
	}

	/**
	 * Must be called before generator. An IOException from super.init() is printed but not
	 * rethrown. The code template is built over writer only after super.init() has run.
	 */
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) {
		
		this.mixedStruct = sourceStruct;
		sdoRoot = desStruct;
		String property = mixedStruct.getAttributes().getProperty("store-mode");
		encoding = (property == null?encoding:property);
		this.javaFileName = javaFileName;
		try {
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		code = new CodeTemplate(writer);

	}
	
	public static void main(String[] args){
		String text = "\n byteMsg = new String(byteMsg,encoding).getBytes(\"utf-8\");";
		System.out.println(text);
	}

}
