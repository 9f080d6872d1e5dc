/*
 * Generates the Java source of a packer class whose pack method turns a service data object into
 * bytes of name:value pairs joined by semicolons, then compiles that source. generator writes the
 * imports, the class header and the encoding field, then calls generatorPackMethod, which wraps a
 * recursive preorder walk of keyvalueRoot in try/catch/finally code. Each node that has a metadata
 * id adds statements that read one value into a numbered local and write it as a pair. The
 * inherited counter count numbers those locals and their property sets, and flag decides when a
 * separator is needed, so both carry over across the whole walk.
 */
package com.dc.governance.metadata.impls.generator.helper;

import com.dc.governance.metadata.impls.generator.BasePackerGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

public class KeyValuePackerGeneratorHelper extends BasePackerGenerator {
	/**
	 * Root of the walked structure, and also the base from which header node paths are computed.
	 */
	private IMetaNode keyvalueRoot;
	private CodeTemplate codeT = null;
	private String outName =  "out";
	/**
	 * Number of pairs emitted so far; it is zero until the first pair, so every pair except the
	 * first is preceded by ';', e.g. "a:1;b:2".
	 */
	private int flag;
	/**
	 * Only stores the structures and the writer; sdoRoot and writer are inherited fields, and
	 * nothing is written here.
	 */
	public KeyValuePackerGeneratorHelper(IMetaNode keyvalueroot,IMetaNode sdostruct,CodeTemplate codeT,String outName, Writer writer) throws IOException{
		keyvalueRoot = keyvalueroot;
		this.codeT = codeT;
		this.outName = outName;
		sdoRoot = sdostruct;
		this.writer = writer;
	}
	
	public void setRootName(String rootName) {
		filtNodeNames.add(rootName);
	}
	/**
	 * Nodes with a non-empty metadata id are leaves: they emit one pair and their children are not
	 * visited. Other nodes may emit a header value and then recurse into every child.
	 */
	public void _travalNormalNode(IMetaNode node,String xpath) throws IOException, PatternOperationException {
		String nodeName = node.getMetaNodeName();
		Properties attributes = node.getAttributes();
		String type = attributes.getProperty("type");
		String expression = attributes.getProperty("expression");
		String issdoHeader = (String) attributes.get("isSdoHeader");
		// Only a case-insensitive "true" counts; a missing or other value means the path comes
		// from the mapping.
		boolean isSDOHeader = (issdoHeader != null && issdoHeader.equalsIgnoreCase("true"));
		IMetaData metaData = node.getMetaData();
		String metaDataName = null;
		if (metaData != null)
			metaDataName = metaData.getMetaDataID();
		// 先序遍历当前节点的子节点（当子节点为空链表时不会递归）
		List<IMetaNode> children = node.getChildren();
		if (metaDataName != null && metaDataName.length() > 0) {
			// A non-blank type on the node wins; a blank or absent one falls back to the metadata
			// type.
			if (type == null || type.trim().length() == 0) {
				type = metaData.getAttribute("type");
			}

			/**
			 * 根据节点的isSDOHeader是否为true来决定当前节点的xpath是使用map文件还是metadata文件获得。
			 * 当为true时，说明这个节点是不使用map文件获得其xpath的，直接从结构中反向获得。
			 */
			if(!isSDOHeader){
				// In this branch the incoming parent xpath is ignored and replaced by the mapped
				// path for the metadata id.
				xpath = mepToSDOXpath(metaDataName);
			}else{
				String sdoheaderPath = MetaStructHelper.getXpath(node, keyvalueRoot);
				xpath = sdoheaderPath;
			}
			// Incremented before code generation so that the value local and both property sets
			// share one number, e.g. the third leaf gives value3, nodeAttributes_3 and
			// metaAttributes_3.
			count ++;
			getContentValue(xpath, expression,type);
			// Post-increment: the first pair sees 0 and writes no separator, and every later pair
			// writes ';' first.
			if(flag++ >0)
				writer.write("\n " + outName + ".write(\";\".getBytes(encoding));");
			writer.write("\n " + outName + ".write(\"" + nodeName + "\".getBytes(encoding));");
			writer.write("\n " + outName + ".write(\":\".getBytes(encoding));");
			Properties pro = attributes;
			codeT.copyProperties("nodeAttributes_" + count, pro);
			codeT.copyProperties("metaAttributes_" + count, node
					.getMetaData().getAttributes());
			writer.write("\n" + outName + ".write(format(value" + count
					+ "," + "nodeAttributes_" + count + "," + "metaAttributes_"
					+ count + ").getBytes(encoding));");
		} else {
			if (isSDOHeader) {
				String sdoheaderPath = MetaStructHelper.getXpath(node, keyvalueRoot);
				// Wherever the header path contains the incoming path as returned by
				// MappingHelper.filterIndex, that part is replaced by the incoming path itself, so
				// the header path takes on the parent's form.
				xpath = sdoheaderPath.replace(
						MappingHelper.filterIndex(xpath), xpath);
				count ++;
				getContentValue(xpath, expression,type);
				
				// Uses the name without an underscore, and format receives null for metadata
				// attributes because this node has no metadata.
				codeT.copyProperties("nodeAttributes" + count, attributes);
				if(flag++ >0)
					writer.write("\n " + outName + ".write(\";\".getBytes(encoding));");
				writer.write("\n " + outName + ".write(\"" + nodeName + "\".getBytes(encoding));");
				writer.write("\n " + outName + ".write(\":\".getBytes(encoding));");
				writer.write("\n" + outName + ".write(format(value" + count
						+ ", nodeAttributes" + count + ",null"
						+ ").getBytes(encoding));");
			}
			// Children receive the header-adjusted xpath when one was computed; otherwise they
			// receive this node's incoming xpath.
			for (IMetaNode child : children) {
				_travalNormalNode(child, xpath);
			}
		}

	}

	/**
	 * Emits a local valueN, numbered with the current count, that starts as "". A non-blank
	 * expression takes priority over the xpath, and when neither applies the value stays "". It
	 * must be called after count is incremented.
	 */
	protected void getContentValue(String xpath, String expression,String type) throws IOException {
		writer.write("\n Object value" + count + "= \"\";");
		if(expression != null && expression.trim().length() > 0){
			// type and expression have quotes and backslashes escaped before being spliced into a
			// string literal of the generated source.
			writer.write("\n value" + count + " = operate(" + "sdo" + ",\""+CodeTemplate.escapeLiteral(type)+"\",\""+ CodeTemplate.escapeLiteral(expression)+"\");");
		}else if(xpath != null){
			// The generated null check keeps "" when the data object has nothing at that path.
			writer.write("\n if(sdo.get(\"" + xpath + "\") != null){");
			writer.write("\n value" + count + " = " + "sdo" + ".get(\"" + xpath
					+ "\");");
			writer.write("\n }");
		}
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			// The inherited javaFileName becomes the class name, so it must be set before this
			// call.
			writer.write("\n public class "+javaFileName + " extends AbstractPacker implements IPacker{");
			writer.write("\n private String encoding = \"utf-8\";");
			generatorPackMethod();
			writer.write("\n }");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new GenerationException(e);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		try {
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}

	/**
	 * The generated stream local is named "out" while the walk writes to outName, so outName must
	 * be "out" for this method's generated code to compile.
	 */
	protected void generatorPackMethod() throws IOException, GenerationException {
		writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		writer.write("\n byte[] msg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		writer.write("\n try{");
		// The walk starts at the root with an empty parent xpath.
		_travalNormalNode(keyvalueRoot, "");
		// The bytes are taken before the flush and close. Any exception in the generated body is
		// wrapped in a PackerException.
		writer.write("\n msg = out.toByteArray();");
		writer.write("\n out.flush();");
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n throw new PackerException(e);");
		writer.write("\n }");
		writer.write("\n finally{");
		writer.write("\n try{");
		writer.write("\n out.close();");
		writer.write("\n }catch(Exception e1){");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n throw new PackerException(e1);");
		writer.write("\n }");
		writer.write("\n }");
		writer.write("\n return msg;");
		writer.write("\n }");
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException,
			GenerationException {

	}

	/**
	 * Does nothing; the structures and the writer come from the constructor instead.
	 */
	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException {
		// The base imports come first, followed by the extra types the generated packer can refer
		// to.
		super.generateCommonImportDeclare();
		writer.write("\n import java.util.List;");
		writer.write("\n import java.util.Properties;");
		writer.write("\n import java.util.Hashtable;");
		writer.write("\n import java.util.ArrayList;");
		
		writer.write("\n import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
		writer.write("\n import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
		writer.write("\n import com.dc.governance.metadata.interfaces.expression.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.pattern.IPatternOperation;");
		writer.write("\n import com.dc.governance.metadata.interfaces.pattern.OperationFactor;");
		writer.write("\n import com.dc.governance.metadata.impls.storemode.*;");
		writer.write("\n import java.util.LinkedList;");
	}
}
