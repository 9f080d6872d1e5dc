/*
 * Supplies the XML-reading step of a generated SOAP-to-SDO parser and inherits the rest of the
 * generation from CD2SDOParserGenerator.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;

/**
 * Generates a parser from SOAP messages to SDO.
 */
public class SOAP2SDOParserGenerator extends CD2SDOParserGenerator implements IParserGenerator{
	public SOAP2SDOParserGenerator(){}

	public void init(IMetaNode soapStruct, IMetaNode sdoRoot, String javaFileName)
	throws IOException{
		// Both structures go to the parent unchanged, so cdStrcut, which readXML consults, holds
		// the SOAP structure.
		super.init(soapStruct, sdoRoot, javaFileName);
	}


	protected void readXML() throws IOException{
		this.writer.write("\n Map<String,Object> values = null;");
		this.writer.write("\n Stack stack = new Stack();");
		// Without an "encoding" attribute, the generated code calls readEncoding(in) before
		// reading.
		String encoding = this.cdStrcut.getAttributes().getProperty("encoding");
		if(encoding == null || encoding.trim().length() <= 0){
			this.writer.write("\n readEncoding(in);");
		}
		// Both flags are written into the generated source as literals; keyProperty defaults to
		// "false", giving e.g. Boolean.valueOf(false).
		String keyProperty = this.cdStrcut.getAttributes().getProperty("keyProperty", "false");
		this.writer.write("\n values = readXml(in,stack, Boolean.valueOf("+String.valueOf(keyProperty)+"), Boolean.valueOf("+String.valueOf(this.isTranslation)+"));");
		this.writer.write("\n stack.clear();");
		this.writer.write("\n stack = null;");
	}
	
}
