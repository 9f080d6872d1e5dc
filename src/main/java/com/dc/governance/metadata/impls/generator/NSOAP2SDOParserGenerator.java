/*
 * Generates a SOAP parser: the input bytes are never transcoded, whatever the store-mode, and the
 * body is read with readXml after readEncoding. init only delegates to the parent.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

public class NSOAP2SDOParserGenerator extends NCD2SDOParserGenerator implements IParserGenerator {
	
	public void init(IMetaNode soapStruct, IMetaNode sdoRoot, String javaFileName) throws IOException{
		super.init(soapStruct,sdoRoot,javaFileName);
	}
	/**
	 * Drops the parent's encoding check but still opens the try block that the inherited finish
	 * closes.
	 */
	protected void newSDO() throws IOException {
		writer.write("\n IServiceDataObject sdoo = null;");
		writer.write("\n try{");
		writer.write("\n InputStream in = new ByteArrayInputStream(byteMsg);");
	}
	protected void readXML() throws IOException {
		writer.write("\n Map<BString,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		writer.write("\n readEncoding(in);");
		writer.write("\n values = readXml(in,stack);");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}
}
