/*
 * Writes and compiles a packer whose pack method emits a message of brace-delimited numbered
 * blocks into a byte stream, using the fixRoot structure from SDO2FixPackerGenerator.
 * traversalFixStruct maps each top-level node name to a block, from {1: for basicHead to {5: for
 * trail, and hands its children to a per-block routine. Blocks 1 and 2 go through the inherited
 * _traversalFixStruct. User header, body and trailer fields go through packBlockStruct, which
 * writes each field as its id key followed by values read from the SDO.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class SDO2SWIFTPackerGenerator extends SDO2FixPackerGenerator implements
		IPackerGenerator {


	/**
	 * Numbers the generated field<N> variables. It is separate from count because one key can read
	 * several fields, and it is never reset, so it keeps rising across calls.
	 */
	private int fieldIndex = 0;

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName
					+ " extends AbstractPacker implements IPacker{");
			writer.write("\n private String encoding = \"utf-8\";");
			generatorPackMethod();
			writer.write("\n }");
			// Only IOException is caught here. A GenerationException from generatorPackMethod
			// passes straight out after the finally block closes the writer.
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
			// Compilation runs only after the source was written and the writer closed without
			// error.
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}

	@Override
	protected void generatorPackMethod() throws IOException,
			GenerationException {
		writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		// In the generated pack, msg is taken before the stream is closed, and any exception while
		// writing or closing becomes a PackerException.
		writer.write("\n byte[] msg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		writer.write("\n try{");
		traversalFixStruct(fixRoot, "");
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

	private void traversalFixStruct(IMetaNode node, String xpath)
			throws IOException, GenerationException {
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode iMetaNode : children) {
			String nodeName = iMetaNode.getMetaNodeName();
			// Names match ignoring case. A node called s writes nothing, and any other unlisted
			// name is skipped as well.
			if (nodeName.equalsIgnoreCase("basicHead")) {
				writer.write("\n out.write(\"{1:\".getBytes());");
				parseBasicHead(iMetaNode, xpath);
				writer.write("\n out.write(\"}\".getBytes());");
			} else if (nodeName.equalsIgnoreCase("appHead")) {
				writer.write("\n out.write(\"{2:\".getBytes());");
				parserAppHead(iMetaNode, xpath);
				writer.write("\n out.write(\"}\".getBytes());");
			} else if (nodeName.equalsIgnoreCase("userHead")) {
				writer.write("\n out.write(\"{3:\".getBytes());");
				parserUserHead(iMetaNode, xpath);
				writer.write("\n out.write(\"}\".getBytes());");
			} else if (nodeName.equalsIgnoreCase("body")) {
				writer.write("\n out.write(\"{4:\".getBytes());");
				packBody(iMetaNode, xpath);
				writer.write("\n out.write(\"}\".getBytes());");
			} else if (nodeName.equalsIgnoreCase("trail")) {
				writer.write("\n out.write(\"{5:\".getBytes());");
				parserTaril(iMetaNode, xpath);
				writer.write("\n out.write(\"}\".getBytes());");
			} else if (nodeName.equalsIgnoreCase("s")) {
				
			}
		}
	}

	/**
	 * Wraps each trailer child in its own braces and packs its fields with block-style keys; for
	 * example, a child field with id CHK yields {CHK:value}.
	 */
	private void parserTaril(IMetaNode iMetaNode, String xpath)
			throws IOException {
		List<IMetaNode> blocks = iMetaNode.getChildren();
		for (IMetaNode block : blocks) {
			writer.write("\n out.write(\"{\".getBytes());");
			packBlockStruct(block, xpath, true);
			writer.write("\n out.write(\"}\".getBytes());");
		}
	}

	/**
	 * With isBlock true, the body is a list of braced sub-blocks using id: keys. Otherwise the
	 * body's children are written directly as :id: tags, so id 20 gives :20: followed by its
	 * value.
	 */
	private void packBody(IMetaNode body, String xpath) throws IOException {
		Properties attributes = body.getAttributes();
		if (attributes != null) {
			String isBlock = attributes.getProperty("isBlock");
			if ("true".equalsIgnoreCase(isBlock)) {
				List<IMetaNode> blocks = body.getChildren();
				for (IMetaNode block : blocks) {
					writer.write("\n out.write(\"{\".getBytes());");
					packBlockStruct(block, xpath, true);
					writer.write("\n out.write(\"}\".getBytes());");
				}
				return;
			}
		}
		packBlockStruct(body, xpath, false);
	}

	/**
	 * Follows the same pattern as the trailer: each child becomes one braced sub-block with id:
	 * keys.
	 */
	private void parserUserHead(IMetaNode userHead, String xpath)
			throws IOException {
		List<IMetaNode> blocks = userHead.getChildren();
		for (IMetaNode block : blocks) {
			writer.write("\n out.write(\"{\".getBytes());");
			packBlockStruct(block, xpath, true);
			writer.write("\n out.write(\"}\".getBytes());");
		}
	}

	private void parserAppHead(IMetaNode iMetaNode, String xpath)
			throws IOException, GenerationException {
		List<IMetaNode> appHeads = iMetaNode.getChildren();
		// Each application-header child is written by the inherited _traversalFixStruct with the
		// unchanged xpath.
		for (IMetaNode node : appHeads) {

			_traversalFixStruct(node, xpath);

		}
	}


	private void parseBasicHead(IMetaNode basicHeadRoot, String xpath)
			throws IOException, GenerationException {
		// Each basic-header child is handed to the inherited _traversalFixStruct, in order.
		List<IMetaNode> basicHeads = basicHeadRoot.getChildren();
		for (IMetaNode iMetaNode : basicHeads) {

			_traversalFixStruct(iMetaNode, xpath);

		}
	}

	/**
	 * Writes one key and value per child of block. The key is the id attribute, written as id:
	 * inside braced blocks and as :id: otherwise. A child with its own children gets all their
	 * values appended with no separator, and a null value appends as the text null. A childless
	 * child reads its own metadata through String.valueOf, which also yields null for an absent
	 * value. The xpath argument is replaced by each mapped metadata path before it is used.
	 */
	private void packBlockStruct(IMetaNode block, String xpath,
			boolean isBlock) throws IOException {
		List<IMetaNode> childrens = block.getChildren();
		for (IMetaNode iMetaNode : childrens) {
			count++;
			Properties attributes = iMetaNode.getAttributes();
			String id = attributes.getProperty("id");
			if (isBlock) {
				writer.write("\n String key" + count + " = \"" + id + ":\";");
			} else {
				writer.write("\n String key" + count + " = \":" + id + ":\";");
			}
			writer.write("\n byte[] keyBytes" + count + "= key" + count + ".getBytes();");
			writer.write("\n out.write(keyBytes" + count + ", 0,keyBytes"
					+ count + ".length);");
			List<IMetaNode> fieldList = iMetaNode.getChildren();
			if (fieldList != null && fieldList.size() > 0) {
				writer.write("\n StringBuilder build" + count + " = new StringBuilder();");
				for (IMetaNode iMetaNode2 : fieldList) {
					IMetaData metaData = iMetaNode2.getMetaData();
					String metadataId = metaData.getMetaDataID();
					xpath = mepToSDOXpath(metadataId);
					writer.write("\n Object field" + fieldIndex + " = " + "sdo"
							+ ".get(\"" + xpath + "\");");
					writer.write("\n  build" + count + ".append(field" + fieldIndex
							+ ");");
					fieldIndex++;

				}
				writer.write("\n String value" + count + " = build" + count
						+ ".toString();");
			} else {
				IMetaData metaData = iMetaNode.getMetaData();
				String metadataId = metaData.getMetaDataID();
				xpath = mepToSDOXpath(metadataId);
				writer.write("\n String value" + count
						+ " = String.valueOf(" + "sdo" + ".get(\"" + xpath
						+ "\"));");
			}

			// Key and value bytes come from getBytes() with no charset, so the generated packer
			// uses the platform default encoding.
			writer.write("\n byte[] valueBytes" + count + " = value" + count
					+ ".getBytes();");
			writer.write("\n out.write(valueBytes" + count + ",0,valueBytes"
					+ count + ".length);");

		}
	}


}
