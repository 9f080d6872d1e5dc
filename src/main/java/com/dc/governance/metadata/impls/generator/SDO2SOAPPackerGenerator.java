/*
 * Writes the body of the generated XML/SOAP pack method. The body declares the output stream,
 * optionally writes an XML declaration in the configured encoding, and lets the inherited
 * traversal emit the element code. It then flushes the buffered code and re-encodes the result as
 * UTF-8 before returning it.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;

import java.io.IOException;

/**
 * 将IServiceDataObject的root根据MetaData转换成SOAP结构消息
 * 
 * 
 */
public class SDO2SOAPPackerGenerator extends SDO2NormalXmlGenerator implements IPackerGenerator{
	
	/**
	 * 生成打包方法体，根节点versiondeclare不为false时先写出XML版本声明
	 */
	@Override
	protected void generatorPackMethodBody() throws IOException, PatternOperationException {
		writer.write("\n byte[] xmlMsg = null;");
		
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		
		String versionDeclare = xmlRoot.getAttributes().getProperty("versiondeclare");
		// A missing or blank versiondeclare counts as "true".
		versionDeclare = (versionDeclare != null && versionDeclare.trim().length() > 0) ? versionDeclare : "true";
		if(versionDeclare.equalsIgnoreCase("true")){
			String version = "<?xml version=\\\"1.0\\\" encoding=\\\"" + encoding +"\\\"?>";
			writer.write("\n out.write(\"" + version + "\".getBytes(encoding));");
		}

		_generatorPackMethod(xmlRoot);
		
		((MySelfWriter)writer).flushBuffer();
		
		writer.write("\n xmlMsg = out.toByteArray();");
		// The generated code decodes the bytes with the configured encoding and re-encodes them as
		// UTF-8.
		writer.write("xmlMsg = new String(xmlMsg,encoding).getBytes(\"utf-8\");\r\n");
		writer.write("\n return xmlMsg;");
	}
	
	public static void main(String[] args) {
		String str = "xmlMsg = new String(xmlMsg,encoding).getBytes(\"utf-8\");\r\n" ;
		System.out.println(str);
	}
}
