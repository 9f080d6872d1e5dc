/*
 * Generates and compiles a parser class that extends FixUnPack. init() must run first, since it
 * sets the structure root, the SDO root and the class name. The parse body walks the structure
 * tree to collect metadata IDs, maps each ID to an SDO xpath, emits one addToMap call per pair,
 * then emits unPack(byteMsg, sdo) and returns the SDO. patternOperate does nothing here, so no
 * per-node code is generated.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZJFix2SDOParserGenerator extends BaseParserGenerator implements
		IParserGenerator {
	private static MyLog log = MyLogHelper.getFactory().getLog(ZJFix2SDOParserGenerator.class);

	/**
	 * Root of the fixed-format structure; set only by init and read by loadMap.
	 */
	private IMetaNode fixStruct;
	
	@Override
	public void init(IMetaNode fixStruct, IMetaNode sdoRoot,
			String javaFileName) throws IOException {
		this.fixStruct = fixStruct;
		this.sdoRoot = sdoRoot;
		this.javaFileName = javaFileName;
		super.init();
	}

	/**
	 * Returns null when either root is unset; otherwise maps each collected metadata ID to its
	 * xpath, and a duplicate ID replaces its earlier entry.
	 */
	HashMap loadMap() {
		if (fixStruct == null || sdoRoot == null) {
			return null;
		}

		HashMap map = new HashMap();
		String metadtaid = null;
		String xpath = null;

		LinkedList<String> metadataids = new LinkedList<String>();
		findallMetadata(fixStruct, metadataids);

		while (metadataids.size() > 0) {
			metadtaid = metadataids.remove();
			xpath = mepToSDOXpath(metadtaid);

			map.put(metadtaid, xpath);

		}

		return map;
	}

	/**
	 * Depth-first pre-order: a node's own ID is added before its children's, so a root A with
	 * children B and C yields A, B, C. Each node's children list must be non-null.
	 */
	static void findallMetadata(IMetaNode fixStruct,
			LinkedList<String> metadatas) {
		if (metadatas == null)
			metadatas = new LinkedList<String>();

		IMetaData metadata = fixStruct.getMetaData();
		if (metadata != null)
			metadatas.add(metadata.getMetaDataID());

		List<IMetaNode> children = fixStruct.getChildren();

		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			IMetaNode iMetaNode = (IMetaNode) iterator.next();
			findallMetadata(iMetaNode, metadatas);
		}
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName
					+ " extends FixUnPack implements IParser{");
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			// The first brace closes the parse method left open after return sdo, the second
			// closes the class.
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			String message = "Fix2SDOParserGenerator execute method generator failed!";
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

	private void generatorParseMethodBody() throws IOException,
			GenerationException {

		// Needs both roots from init; otherwise loadMap returns null and entrySet below fails.
		HashMap map = loadMap();

		String metadataid = null;
		String xpath = null;

		writer.write("\n " + "IServiceDataObject sdo = new SDO();");

		writer.write("\n try{");

		Set<Map.Entry<String, String>> entrySet = map.entrySet();
		
		for(Map.Entry<String,String> entry:entrySet){
			metadataid = entry.getKey();
			xpath = entry.getValue();
			// All mappings are registered before unPack runs; their order follows HashMap
			// iteration, not tree order.
			writer.write("\n addToMap(\"" + metadataid + "\",\"" + xpath
					+ "\");");
		}



		// In the generated code, an unPack failure is rethrown wrapped in a RuntimeException.
		writer.write("\n unPack(byteMsg,sdo);");
		writer.write("\n }catch(Exception e){");
		writer.write("\n throw new RuntimeException(e);");
		writer.write("\n }");

		writer.write("\n return sdo;");
	}

	/**
	 * Intentionally empty for this format.
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {
	}
}
