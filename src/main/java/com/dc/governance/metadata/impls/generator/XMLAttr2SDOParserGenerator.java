/*
 * Generates Java source for a parser class that extends XMLAttrParser and implements IParser, then
 * compiles it. generator() writes imports, the class header, boolean tag declarations, self-join
 * mapping setup, the interface methods and the parse body through the inherited writer, closes it,
 * and only then compiles from JAR_PATH.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;

import java.io.IOException;

public class XMLAttr2SDOParserGenerator extends NormalXML2SDOParserGenerator{

	private static MyLog log = MyLogHelper.getFactory().getLog(XMLAttr2SDOParserGenerator.class);
	
	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class " + javaFileName
					+ " extends XMLAttrParser implements IParser{");
			defineBooleanTag();
			
			helper.generateInitSelfJoinMappings(writer, switchFieldAttr, cdStrcut);
			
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
			// The writer is closed whether or not generation failed; a close error is swallowed so
			// it cannot replace the GenerationException already thrown.
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		// Reached only when generation succeeded, because the catch above always rethrows.
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch (Exception e) {
			String message = "load and instance class failed!";
			log.error(message);
			throw new GenerationException(e, message);
		}
	}

}
