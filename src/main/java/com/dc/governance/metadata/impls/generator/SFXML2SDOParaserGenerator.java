/*
 * Generates and compiles a parser class that extends SFXMLParser, reusing the inherited body
 * generation but reading the whole message with readXml into a values map. The writer is closed
 * whether or not generation succeeds.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;

import java.io.IOException;

public class SFXML2SDOParaserGenerator extends CD2SDOParserGenerator {
private static MyLog log = MyLogHelper.getFactory().getLog(SFXML2SDOParaserGenerator.class);

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class " + javaFileName + " extends SFXMLParser implements IParser{");
			defineBooleanTag();
			// The inherited copyStruct calls initJoinSelf(); SFXMLParser has no self-join mappings.
			writer.write("\n private void initJoinSelf(){}");
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace(); 
			String message = "CD2SDOParserGenerator execute method generator failed!";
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
		} catch (Exception e) {
			String message = "load and instance class failed!";
			log.error(message);
			throw new GenerationException(e, message);
		}
		
		return true;
	}

	@Override
	protected void readXML() throws IOException {
		// The emitted code reads the message into the map in one pass; the stack is only scratch
		// space for readXml and is cleared and dropped once reading ends.
		writer.write("\n Map<String,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		writer.write("\n readEncoding(in);");
		writer.write("\n values = readXml(in,stack);");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}

}
