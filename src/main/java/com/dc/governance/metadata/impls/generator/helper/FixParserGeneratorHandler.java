/*
 * Generates a whole parser class source extending Fix2SDOParser: imports, class header, a parseFix
 * method that parses the FIX structure into sdo, and a constructor. The constructor sets the
 * structures, encoding and file name, then calls super.init() before any writing; an IOException
 * there is only printed. generator writes the parts in order and closes the writer whether or not
 * it succeeded.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.Fix2SDOParserGenerator;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

/***
 * 利用handler 实现
 */
public class FixParserGeneratorHandler extends Fix2SDOParserGenerator{
	private  MyLog log=MyLogHelper.getFactory().getLog(FixParserGeneratorHelper.class);
	
	
	public FixParserGeneratorHandler(IMetaNode fixStruct,IMetaNode sdostruct,String javaFileName){
		this.fixMetaStruct = fixStruct;
		this.sdoRoot = sdostruct;
		String property = 	fixMetaStruct.getAttributes().getProperty("store-mode");
		// Encoding comes from the root node's store-mode attribute, else the inherited default,
		// and is written into the generated method.
		this.encoding = property==null?encoding:property;
	    this.javaFileName=javaFileName;
		try {
			super.init();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 生成解析器代码
	 */
	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			// The method's closing brace follows the body at the next "}" write, and the class's
			// after the constructor.
			writer.write("\n public class "+javaFileName+" extends Fix2SDOParser{");
			generateInterfaceMethodDeclare();
			writer.write("\n encoding = \""+encoding+"\";");
			this.generatorParseMethodBody();
			writer.write("\n}");
			generateConstructor();
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			String string="Fix2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e,string);
		} finally{
			try{
				writer.close();
			}catch (IOException e){
				//ignore
			}
		}
		return true;
	}
	
	@Override
	protected void generatorParseMethodBody() throws IOException,GenerationException {
		// The generated body rethrows any parse error as ParserException, always clears byteMsg
		// and calls clear(), and reaches finishOperation only on success.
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
		writer.write("\n \tpublic IServiceDataObject parseFix(byte[] byteMsg,IBaseContext context,AtomicInteger currentIndex,IServiceDataObject sdo) throws ParserException {");
	}
	
}
