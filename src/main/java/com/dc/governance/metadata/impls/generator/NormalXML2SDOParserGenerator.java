/*
 * Generates a readXML step for plain XML. It emits readEncoding only when the source root has no
 * non-blank "encoding" attribute.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.generator.IParserGenerator;

import java.io.IOException;

public class NormalXML2SDOParserGenerator extends CD2SDOParserGenerator implements IParserGenerator {
	protected void readXML()throws IOException{
		writer.write("\n Map<String,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		
		String encoding = cdStrcut.getAttributes().getProperty("encoding");
		if (encoding==null || encoding.trim().length()<=0){
			writer.write("\n readEncoding(in);");
		}
		String keyProperty = cdStrcut.getAttributes().getProperty("keyProperty","false");
		// The keyProperty text (default "false") is inserted unquoted into Boolean.valueOf, so it
		// must be a Java boolean literal such as true. The inherited isTranslation flag is
		// inserted the same way.
		writer.write("\n values = readXml(in,stack, Boolean.valueOf("+String.valueOf(keyProperty)+"), Boolean.valueOf("+String.valueOf(isTranslation)+"));");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}
	
}
