/*
 * Writes only a parse method and a constructor for a Fix2SDOParser subclass into a caller-supplied
 * writer, with no class header and without closing it, so the enclosing class and the writer's
 * lifetime stay with the caller. The generated body matches the handler's except the method is
 * named parse.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.Fix2SDOParserGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;

/**
 * 生成java解析代码帮助类
 * 负责生成parser方法内方法体的代码
 */
public class FixParserGeneratorHelper extends Fix2SDOParserGenerator{
	private  MyLog log=MyLogHelper.getFactory().getLog(FixParserGeneratorHelper.class);
	
	
	/**
	 * The SDO structure comes first here, the reverse of the handler's argument order; code wraps
	 * the same writer.
	 */
	public FixParserGeneratorHelper(IMetaNode sdostruct,IMetaNode fixStruct, Writer writer, String javaFileName){
		this.fixMetaStruct = fixStruct;
		this.sdoRoot = sdostruct;
		String property = 	fixMetaStruct.getAttributes().getProperty("store-mode");
		this.encoding = property==null?encoding:property;
		this.writer=writer;
		this.code = new CodeTemplate(writer);
	    this.javaFileName=javaFileName;
	}

	/**
	 * 生成解析器代码
	 */
	@Override
	public boolean generator() throws GenerationException {
		// Flushes but never closes the writer, leaving it open for the caller's remaining output.
		try {
			generateInterfaceMethodDeclare();
			writer.write("\n encoding = \""+encoding+"\";");
			this.generatorParseMethodBody();
			writer.write("\n}");
			generateConstructor();
			writer.flush();
		} catch (Exception e) {
			String string="Fix2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e,string);
		}
		return true;
	}
	
	@Override
	protected void generatorParseMethodBody() throws IOException,GenerationException {
		// Any parse error becomes ParserException; cleanup always runs, and finishOperation only
		// on success.
		writer.write("\n try{");
		this.parseMetaDataNode(fixMetaStruct,"sdo","");
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("throw new ParserException(e);");
		writer.write("\n}finally{");
		writer.write("\n byteMsg = null;");
		writer.write("\nbyteMsg =null;");
		writer.write("\n clear();");
		writer.write("\n }");
		writer.write("\n finishOperation(sdo,context);");
		writer.write("\n return sdo;");
	}
	
	/**
	 * 生成解析方法声明
	 * @throws IOException IO异常
	 */
	@Override
	protected void generateInterfaceMethodDeclare()throws IOException{
		// Same signature as the handler's parseFix except the name.
		writer.write("\n \tpublic IServiceDataObject parse(byte[] byteMsg,IBaseContext context,AtomicInteger currentIndex,IServiceDataObject sdo) throws ParserException {");
	}

}
