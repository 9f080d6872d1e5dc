/*
 * Generates and compiles a packer class extending FixPack whose pack method first registers, for
 * every metadata ID found in the fix document tree, the SDO xpath mapped to that ID, and then
 * hands the SDO to super.pack. init must run before generator, because loadMap reads the two roots
 * it stores.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SDO2ZJFixPackerGenerator extends BasePackerGenerator implements
		IPackerGenerator {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			SDO2ZJFixPackerGenerator.class);

	private IMetaNode fixRoot;// fix的根单证

	/**
	 * fixRoot 标准单证 sdoStruct 主模型
	 * 
	 * @param sdoStruct
	 *            模型
	 * @param fixStruct
	 *            目标 fix单证
	 * @param javaFileName
	 *            编译后文件名
	 * @throws IOException
	 */
	@Override
	public void init(IMetaNode sdoStruct, IMetaNode fixStruct,
			String javaFileName) throws IOException {
		this.sdoRoot = sdoStruct;
		this.fixRoot = fixStruct;
		this.javaFileName = javaFileName;
		super.init();
	}

	/**
	 * Returns null when either root is unset; otherwise each ID met in the fix tree maps to
	 * mepToSDOXpath of that ID, and an ID seen several times keeps a single entry.
	 */
	HashMap loadMap() {// 加载fix字段到sdo xpath的映射
		HashMap map = null;
		if (fixRoot == null || sdoRoot == null) {
			return null;
		} else {
			map = new HashMap();
		}

		// 加载fix出现过的字段到xpath的映射map.
		// 步骤：现遍历fix的所有节点，得到metadataId.加到map中，key为id，value为对应在
		// sdo模型中的xpath
		String xpath = null;
		LinkedList<String> metadataids = new LinkedList();
		findallMetadata(fixRoot, metadataids);

		while (metadataids.size() > 0) {
			String metadtaid = metadataids.remove();
			xpath = mepToSDOXpath(metadtaid);
			map.put(metadtaid, xpath);
		}

		return map;
	}

	/**
	 * Walks the tree depth-first, adding a node's metadata ID before those of its children; nodes
	 * without metadata add nothing.
	 */
	static void findallMetadata(IMetaNode fixStruct, LinkedList<String> metadatas) {// 遍历单证中的metadatas
		if (metadatas == null)
			metadatas = new LinkedList<String>();
		IMetaData metadata = fixStruct.getMetaData();
		if (metadata != null) {
			metadatas.add(metadata.getMetaDataID());
		}
		List<IMetaNode> children = fixStruct.getChildren();
		for (IMetaNode iMetaNode : children) {
			findallMetadata(iMetaNode, metadatas);
		}
	}

	/**
	 * 生成打包类并编译
	 * 
	 * @throws GenerationException
	 */
	@Override
	public boolean generator() throws GenerationException {// 生成打包类声明
		try {
			generateCommonImportDeclare();
			writer
					.write("\n public class "
							+ this.javaFileName
							+ " extends FixPack implements IPacker{");

			generatorParseMethodBody();

			// The first brace closes the generated pack method, the second the class.
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();

		} catch (Exception e) {
			String message = "Fix2SDOParserGenerator execute method generator failed!";
			log.error(message);
			throw new GenerationException(e, message);

		} finally {
			try {
				// A close failure is ignored, so after a successful write compilation still runs.
				writer.close();
			} catch (IOException e) {
				// 关闭失败时忽略
			}
		}
		// 编译代码
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			String message = "load and instance class failed!";
			log.error(message);
			throw new GenerationException(e, message);
		}
		return true;
	}

	// 生成方法
	private void generatorParseMethodBody() throws IOException,
			GenerationException {
		writer.write("\n public byte[] pack(IServiceDataObject sdo){");
		// 生成fix标准字段到xpath的映射map
		writer.write("\n byte[] msg = null;");
		// If either root was unset, map is null and the entrySet call below throws; generator
		// reports that as a GenerationException.
		HashMap map = loadMap();
		// 完成fix标准字段映射map的填写
		writer.write("\n try{");
		Set<Map.Entry<String, String>> entrySet = map.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String matadataid = entry.getKey();
			String xpath = entry.getValue();
			// Each entry becomes one addToMap call, run before super.pack on every call of the
			// generated pack method.
			writer.write("\n addToMap(\"" + matadataid + "\",\"" + xpath
					+ "\");");
		}
		writer.write("\n msg = super.pack(sdo);");
		// Any exception from mapping or packing is rethrown unchecked, so the generated pack
		// declares no checked exceptions.
		writer.write("\n }catch(Exception e){");
		writer.write("\n throw new RuntimeException(e);");
		writer.write("\n }");
		writer.write("\n return msg;");
	}

	/**
	 * No per-node pattern work is done here; the whole body comes from the fix mapping.
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {
	}

}
