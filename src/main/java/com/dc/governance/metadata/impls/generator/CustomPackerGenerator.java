/*
 * Generates and compiles an IPacker class whose pack method delegates to a custom packer. The SDO
 * xpath maps and the fixed struct tree are written into the generated source as literal code. At
 * run time the generated code instantiates the class named by the struct's impl_class attribute,
 * hands it both maps, and returns the bytes it packs. init has to run before generator.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CustomPackerGenerator extends BasePackerGenerator implements IPackerGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(CustomPackerGenerator.class);
	/**
	 * Filled while the body is generated and then reproduced as literal maps in the generated
	 * class. The error map stays empty when there is no error SDO root.
	 */
	protected Map<String,String> sdoXpath_mid    = new HashMap<String,String>();
	protected Map<String,String> sdoErrorXpath_mid    = new HashMap<String,String>();
	/**
	 * Parameter name of the generated pack method. The body passes this same name to the custom
	 * packer, so the two must agree.
	 */
	protected static final String METHOD_PACK_ARGUMENT_NAME = "sdoo";  
	private CodeTemplate codeTemplate;
	private IMetaNode fixStruct;
	


	/**
	 * Roles are the reverse of the parser generators: the source struct is the SDO side, and the
	 * destination is the fixed struct that gets passed to the custom packer.
	 */
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {

	
		
		// switch root (inter struct)
		this.fixStruct = desStruct;
		
		sdoRoot = sourceStruct;
		this.javaFileName = javaFileName;
		super.init();
	}

	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.ICustomParser;");
		writer.write("\n import com.dc.governance.metadata.interfaces.parser.*;");
		writer.write("\n import com.dc.governance.metadata.impls.parser.MetaNodeImpl;");
	}

	/**
	 * Writes the class and its pack method, closing both with two braces. The writer is closed in
	 * every case, and compilation runs only after complete output.
	 */
	public boolean generator() throws GenerationException {	
		try {
			generateCommonImportDeclare();
			writer.write("\n import java.util.HashMap;");
			writer.write("\n import java.util.Map;");
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class " + javaFileName + " implements IPacker{");
			
			writer.write("\n public byte[] pack(IServiceDataObject "+ METHOD_PACK_ARGUMENT_NAME+")"+
				" throws PackerException{");	
			 generatorParseMethodBody();
			 writer.write("\n}");
			 writer.write("\n }");
			 writer.flush();			
		} catch (Exception e) {
			String errorMessage = "CustomPackerGenerator execute method generator failed!";
			log.error(errorMessage);
			throw new GenerationException(e, errorMessage);
		} finally{
			try {
				writer.close();
			} catch (IOException e) {
				
			}
		}
		try{
			JavaCompiler.compile(JAR_PATH, javaFileName);
		}catch(Exception e){
			String errorMessage = "load and instance class failed!";
			log.error(errorMessage);
			throw new GenerationException(e, errorMessage);
		}
		return true;
	}

	private void generatorParseMethodBody() throws IOException, GenerationException {
		
		// The error map is recomputed only when an error SDO root exists; otherwise it keeps its
		// current value, which is empty on a fresh instance.
		IMetaNode innerErrorSDORoot = getInnerErrorSDORoot();
		if (innerErrorSDORoot != null) {
			sdoErrorXpath_mid = MetaStructHelper.getXpathMid(innerErrorSDORoot);
		}
		
		sdoXpath_mid  = MetaStructHelper.getXpathMid(getInnerSDORoot());
		// Declared in the generated code under the same names that copyMapStringString is given.
		writer.write("\n Map<String,String> sdoErrorXpath_mid;");
		writer.write("\n Map<String,String> sdoXpath_mid;");
		codeTemplate.copyMapStringString("sdoErrorXpath_mid",sdoErrorXpath_mid);
		codeTemplate.copyMapStringString("sdoXpath_mid",sdoXpath_mid);
		// The generated pack call passes a variable named after the fixed struct's node name, so
		// the tree copy has to be written before that call.
		codeTemplate.copyTree(null, fixStruct);
		// impl_class must name a class with a public no-arg constructor that implements
		// ICustomPacker and extends AbstractCustomPacker, because the generated code instantiates
		// it reflectively and casts it to both.
		String impl = (String) fixStruct.getAttributes().get("impl_class");
		writer.write("\n byte[] msg = null;");
		writer.write("\n try{");
		writer.write("\n ICustomPacker packer = (ICustomPacker) Class.forName(\""+ impl + "\").newInstance();");
		writer.write("\n((AbstractCustomPacker)packer).setSDOXpathMid(sdoXpath_mid);");
		writer.write("\n ((AbstractCustomPacker)packer).setErrorSDOXpathMid(sdoErrorXpath_mid);");
		writer.write("\n msg =  packer.pack("+ METHOD_PACK_ARGUMENT_NAME+","+fixStruct.getMetaNodeName()+");");
		// In the generated code, a packing failure is printed and pack returns null.
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n }");
		writer.write("\n return msg;");
	}


	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException,
			GenerationException {
		
	}
	
	
	
}
