/*
 * Generates a parser that reads plain XML with readXml. A non-blank "encoding" attribute on the
 * source root is written into the generated code as a fixed value; otherwise readEncoding detects
 * the encoding at run time.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.generator.IParserGenerator;

import java.io.IOException;

public class NNormalXML2SDOParserGenerator extends NCD2SDOParserGenerator
		implements IParserGenerator {
	protected void readXML() throws IOException {
		writer.write("\n Map<BString,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");

		String encoding = cdStrcut.getAttributes().getProperty("encoding");
		if (encoding != null && encoding.trim().length() > 0) {
			writer.write("\n encoding = \"" + encoding.trim() + "\";");
		} else {
			writer.write("\n readEncoding(in);");
		}
		writer.write("\n values = readXml(in,stack);");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}
}
