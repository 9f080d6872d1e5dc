/*
 * Generates and compiles a parser class that extends ZDXMLParser, following the same write, close
 * and compile sequence as the other generators. It overrides readXML so the emitted parse code
 * reads the message into a values map with a working Stack, and reads the encoding from the stream
 * only when the structure defines none.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;

import java.io.IOException;

public class ZDXML2SDOParserGenerator extends CD2SDOParserGenerator {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(ZDXML2SDOParserGenerator.class);

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class " + javaFileName
					+ " extends ZDXMLParser implements IParser{");
			defineBooleanTag();
			
			helper.generateInitSelfJoinMappings(writer, switchFieldAttr, cdStrcut);
			
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String message = "ZDXML2SDOParserGenerator execute method generator failed!";
			log.error(message);
			throw new GenerationException(e, message);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch (Exception e) {
			String message = "load and instance class failed!";
			log.error(message);
			throw new GenerationException(e, message);
		}
	}

	/**
	 * Emits statements into the generated parse method, not code that runs here.
	 */
	@Override
	protected void readXML() throws IOException{
		writer.write("\n Map<String,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		
		String encoding = cdStrcut.getAttributes().getProperty("encoding");
		// A null or whitespace-only encoding attribute makes the generated code call
		// readEncoding(in) first; any non-blank value skips that call.
		if(encoding == null || encoding.trim().length() <= 0){
			writer.write("\n readEncoding(in);");
		}
		// isTranslation is concatenated as text, so the generated call gets a fixed literal such
		// as Boolean.valueOf(true) chosen at generation time.
		writer.write("\n values = readZDXML(in,stack, Boolean.valueOf("+isTranslation+"));");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");		
	}
}
