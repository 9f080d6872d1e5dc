/*
 * Generates and compiles a parser for messages whose bytes hold a fixed-layout part followed by an
 * XML part, both described by one mixed metadata structure. init records the structure, takes its
 * store-mode attribute as the encoding and splits its children into fixRoot and xmlRoot, so init
 * must run before generator. generator first has two helper generators write classes with the _fix
 * and _xml suffixes, then writes the outer class. Its parse body runs the fix parser, hands the
 * remaining bytes to the XML parser, optionally checks an MD5 field and merges both results into
 * one SDO. All three sources are then compiled together.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.helper.FixParserGeneratorHandler;
import com.dc.governance.metadata.impls.generator.helper.XmlParserGeneratorHandler;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FixXml2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator {
	
	
	private MyLog log = MyLogHelper.getFactory().getLog(Cics2SDOParserGenerator.class);
	private String encoding = "UTF-8";
	/**
	 * Source structure passed to init; splitStruct reads only its direct children.
	 */
	private IMetaNode mixedStruct;//fix_xml混合结构
	
	private static final String IS_MD5 = "md5";
	
	/**
	 * Both roots are set by splitStruct; createGenerate calls xmlRoot.addAttr directly, so an xml
	 * child must have been found.
	 */
	IMetaNode xmlRoot = null;
	IMetaNode fixRoot = null;

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.mixedStruct = sourceStruct;
		this.sdoRoot = desStruct;
		String property = mixedStruct.getAttributes().getProperty(
				"store-mode");
		// A missing store-mode attribute keeps the UTF-8 default; createGenerate later copies the
		// value onto xmlRoot.
		encoding = property == null ? encoding : property;
		this.javaFileName = javaFileName;
		
		// The split happens before the base init so that both roots are ready whenever generator
		// runs.
		splitStruct();
		try {
			// An IOException here is printed and not rethrown, so init still returns normally.
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the imports the generated parse body needs: Map and Entry for merging the XML result,
	 * and the MD5 classes for the checksum step.
	 */
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import java.util.Map;");
		writer.write("\n import java.util.Map.Entry;");
		writer.write("\n import com.dc.esb.MD5Validate;");
		writer.write("\n import com.dc.esb.MD5Util;");
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			// The helper classes are generated first because the outer class refers to them by
			// name.
			createGenerate();
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName + " implements IParser{");
			writer.write("\n private static MyLog log = MyLogHelper.getFactory().getLog("+javaFileName+".class);");
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			// These two braces close the parse method and then the class.
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String string = "FixXml2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e, string);
		} finally {
			// The writer is closed even when generation failed; errors from close are ignored.
			try {
				writer.close();
			} catch (IOException e) {
				
			}
		}
		try {
			
			// The outer class uses the _fix and _xml classes, so all three sources are compiled in
			// one call.
			JavaCompiler.addClassPath(JAR_PATH);
			List<String> javaFileNames = new ArrayList<String>();
			javaFileNames.add(javaFileName + "_fix");
			javaFileNames.add(javaFileName + "_xml");
			javaFileNames.add(javaFileName);
			JavaCompiler.compileAll(javaFileNames,JAR_PATH,javaFileName);
			return true;
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e, string);
		}

	}

	/**
	 * The generated code relies on the fix parser advancing currentIndex to the first byte after
	 * the fixed part, and it treats everything from there on as XML. Example: a 40-byte message
	 * whose fix part ends at index 12 leaves 28 XML bytes.
	 */
	private void generatorParseMethodBody() throws IOException {
		writer.write("\n " + javaFileName+"_fix" + " fixParser = new " + javaFileName +"_fix();");
		writer.write("\n " + javaFileName+"_xml" + " xmlParser = new " + javaFileName+ "_xml();");
		writer.write("\n IServiceDataObject sdoFix ;");
		writer.write("\n try{");
		writer.write("\n AtomicInteger currentIndex = new AtomicInteger(0);");
		writer.write("\n sdoFix = fixParser.parseFix(byteMsg,context,currentIndex, new SDO());");
		//字节数据
		writer.write("\n byte[] xmlbytes = FixHelper.getRemainingBytes(byteMsg,currentIndex.get());");
		//需要验证md5
		String md5xpath = getMD5Xpath(fixRoot);
		// The check is emitted only when some fix field carries md5="true". The generated code
		// then compares the XML text, decoded as UTF-8, against that field's value and returns
		// null on a mismatch.
		if(md5xpath!=null){
			writer.write("\n String brief = String.valueOf(sdoFix.get(\""+md5xpath+"\"));");
			writer.write("\n boolean ok = MD5Validate.validate(new String(xmlbytes,\"utf-8\"),brief);");
			writer.write("\n if(ok){");
			writer.write("\n log.info(\"validate ok!.\");}");
			writer.write("\n else{");
			writer.write("\n log.error(\"valid failed!.\");");
			writer.write("\n return null;");
			writer.write("}");
		}
		writer.write("\n IServiceDataObject sdoXml = xmlParser.parseXml(xmlbytes,context);");
		// Each top-level entry of the XML result is set on the fix SDO, so a key present in both
		// results ends up with the XML value.
		writer.write("\n Map<String , Object> map = ((SDO)sdoXml).getMap();");
		writer.write("\n for (Entry<String, Object> entry : map.entrySet()) {");
		writer.write("\n sdoFix.set(entry.getKey(), entry.getValue());}");
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n throw new ParserException(e);");
		// The finally block clears the message reference whether parsing succeeded or failed.
		writer.write("\n}finally{");
		writer.write("\nbyteMsg =null;");
		writer.write("\n }");
		writer.write("\n return sdoFix;");
	}
	
	
	private void createGenerate() throws GenerationException, IOException {
		FixParserGeneratorHandler fix = new FixParserGeneratorHandler(fixRoot, sdoRoot, javaFileName+"_fix");
		fix.generator();
		XmlParserGeneratorHandler xml = new XmlParserGeneratorHandler();
		// The XML handler gets the same encoding as the mixed structure through its store-mode
		// attribute, which is set before its init is called.
		xmlRoot.addAttr("store-mode", encoding);
		xml.init(xmlRoot, sdoRoot, javaFileName+"_xml");
		xml.generator();
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {

	}
	/**
	 * Each child must have a type attribute, or equalsIgnoreCase throws. Children of any other
	 * type are skipped, and when several children share a type the last one wins. For the xml
	 * child the wrapper node is dropped and its first child is kept.
	 */
	private void splitStruct(){
		List<IMetaNode> children = mixedStruct.getChildren();
		for(int i=0;i<children.size();i++){
			IMetaNode child = children.get(i);
			 String type = child.getAttributes().getProperty("type");
			 if(type.equalsIgnoreCase("fix")){
				 fixRoot = child;
			 }else if(type.equalsIgnoreCase("xml")){
				 //获取到xml的真正结构，去掉包装节点
				 xmlRoot = child.getChildren().get(0);
			 }
		}
	}
	
	//获取md5验证字段的xpath，没有则返回null
	private String getMD5Xpath(IMetaNode fixRoot){
		String xpath = null;
		IMetaNode md5 = getMD5Node(fixRoot);
		if(md5!=null){
			xpath = MetaStructHelper.getXpath(md5, fixRoot);
		}
		return xpath;
		
	}
	
	/**
	 * Depth-first search below fixRoot in which a node's descendants are searched before its later
	 * siblings; the root itself is not tested. A missing md5 attribute counts as false. Example:
	 * children A (containing B with md5=true) and then C with md5=true return B.
	 */
	private IMetaNode getMD5Node(IMetaNode fixRoot){
		List<IMetaNode> children = fixRoot.getChildren();
		for(int i=0;i<children.size();i++){
			IMetaNode child =  children.get(i);
			String md5 = child.getAttributes().getProperty(IS_MD5,"false");
			if(md5.equalsIgnoreCase("true")){
				return child;
			}
			IMetaNode temp = getMD5Node(child);
			if(temp!=null){
				return temp;
			}
		}
		return null;
	}

}
