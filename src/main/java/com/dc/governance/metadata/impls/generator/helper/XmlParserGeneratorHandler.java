/*
 * Writes the source of a generated parser class extending XMLParser: common imports, the class
 * header, boolean tag definitions, self-join mappings, the parseXml declaration and the body, then
 * closing braces. The writer is closed in finally whether generation succeeds or fails, so it
 * cannot be written again afterwards; failures become GenerationException.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.CD2SDOParserGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.interfaces.exception.GenerationException;

import java.io.IOException;

/**
 * 
 * 将Element对象转换为某个service对应的xml Parser
 * XmlParser Generator 
 * 
 */

public class XmlParserGeneratorHandler extends
		CD2SDOParserGenerator {
	private MyLog log = MyLogHelper.getFactory().getLog(XmlParserGeneratorHandler.class);
	
	public boolean generator()throws GenerationException{
		try{
			//生成公共导入描述
			generateCommonImportDeclare();
			// Created only after the imports are written, on the same writer.
			codeTemplate = new CodeTemplate(writer);
			
			writer.write("\n public class "+javaFileName + " extends XMLParser{");	
			defineBooleanTag();
			
			//定义自身连接字段设置信息
			helper.generateInitSelfJoinMappings(writer,switchFieldAttr,cdStrcut);	
			
			//生成接口实现方法声明
			generateInterfaceMethodDeclare();	
			//生成主体部分
			generatorParseMethodBody();

			writer.write("\n}");			
			writer.write("\n }");			
			writer.flush();
			
		}catch(Exception e){
			e.printStackTrace();
			String msg = "XmlParserGeneratorHandler execute method generator failed!";
			log.error(msg);
			throw new GenerationException(e,msg);			
		}finally{
			try {
				writer.close();
			} catch (IOException e){
				
			}
		}
		return true;
	}

	protected void generateInterfaceMethodDeclare() throws IOException{	
		writer.write("\n \tpublic IServiceDataObject parseXml(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}
	/**
	 * Emits statements that read the encoding, then the whole message into a value map via
	 * readXml, and drop the stack afterwards.
	 */
	protected void readXML() throws IOException {
		writer.write("\n Map<String,Object> values = null;");	
		writer.write("\n Stack stack = new Stack();");	
		writer.write("\n readEncoding(in);");	
		// isTranslation is fixed at generation time as literal text, e.g. Boolean.valueOf(true).
		writer.write("\n values = readXml(in,stack, Boolean.valueOf("+String.valueOf(isTranslation)+"));");	
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}
}
