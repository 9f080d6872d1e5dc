/*
 * Generates a fixed-format binary packer whose pack method adds a prefix through SOPUtil. The body
 * comes from the inherited _switch inside a try block, and the resulting bytes are passed through
 * SOPUtil.addProfix. Any exception, including one from closing the stream in the finally block, is
 * rethrown as a PackerException.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.exception.GenerationException;

import java.io.IOException;

/**
 * 
 *         将IServiceDataObject的root根据MetaData转换成二进制
 * 
 * 
 */
public class SDO2SOPGenerator extends SDO2FixPackerGenerator {
	
	/**
	 * 生成该类必要的import信息
	 */
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.impls.util.SOPUtil;");
	}
	
	/**
	 * 生成pack方法，打包结果会加上SOP前缀
	 */
	protected void generatorPackMethod() throws IOException, GenerationException{
		writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		
		writer.write("\n byte[] msg = null;");
		
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		
		writer.write("\n try{");
		// The inherited _switch writes the field-packing statements that fill out.
		_switch();
		// The bytes are captured before the prefix is added, and the prefix call stays inside the
		// try block, so its failures are also wrapped in PackerException.
		writer.write("\n msg = out.toByteArray();");
		writer.write("\n out.flush();");
		
		addProfix();
		
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n throw new PackerException(e);");
		writer.write("\n }");
		
		writer.write("\n finally{");
		writer.write("\n try{");
		// A failure to close the stream is also rethrown, so it can replace an exception already
		// thrown from the try block.
		writer.write("\n out.close();");
		writer.write("\n }catch(Exception e1){");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n throw new PackerException(e1);");
		writer.write("\n }");
		writer.write("\n }");
		
		writer.write("\n return msg;");
		
		writer.write("\n }");
	}

	private void addProfix() throws IOException {
	
		writer.write("\n msg = SOPUtil.addProfix(msg);");
	}
}
