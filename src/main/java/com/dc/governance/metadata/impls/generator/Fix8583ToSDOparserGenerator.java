/*
 * Writes the parse-method body of a generated ISO 8583 style parser, which reads a byte message
 * field by field into a service data object. generatorParseMethodBody emits the shared cursor
 * currentIndex, the bitmap list and the sdo, then passes the field tree to the inherited
 * parseMetaDataNode. parseFieldNode writes one numbered block of code per field: it reads the
 * field's bytes, converts them through a data store mode and stores the value, with the shared
 * count keeping variable names unique. Fields flagged as structs are then split into sub-fields by
 * parseStructFieldNode, which uses its own cursor over that field's bytes.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class Fix8583ToSDOparserGenerator extends Fix2SDOParserGenerator implements
		IParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(
            Fix8583ToSDOparserGenerator.class);

	@Override
	protected void generatorParseMethodBody() throws IOException, GenerationException {
		// Every top-level read advances this one cursor over byteMsg, so fields are read in the
		// order their code is emitted.
		writer.write("\n AtomicInteger currentIndex= new AtomicInteger(0);");
		// Holds the primary bitmap and, when there is one, the secondary bitmap; the later
		// fieldExist checks consult this list.
		writer.write("\n List<byte[]> bitMapList = new ArrayList<byte[]>() ;");
		writer.write("\n IServiceDataObject sdo = DataFactory.newServiceDataObject();");
		writer.write("\n try{");
		// The empty xpath tells each field to derive its own SDO path from its metadata id.
		parseMetaDataNode(fixMetaStruct, "sdo", "");
		writer.write("\n finishOperation(sdo,context);");
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("throw new ParserException(e);");
		// byteMsg is released and clear() runs whether the parse succeeds or fails.
		writer.write("\n}finally{");
		writer.write("\n byteMsg = null;");
		writer.write("\nbyteMsg =null;");
		writer.write("\n clear();");
		writer.write("\n }");
		writer.write("\n return sdo;");
		
	}

	@Override
	protected void parseFieldNode(IMetaNode fieldNode, String sdoName,
			String xpath) throws IOException, GenerationException {
		// count is shared with parseStructFieldNode and only grows, so every generated xpathN,
		// totalbytesN, storeModeN and valueN name is unique within the method.
		count++;
		Properties attributes = fieldNode.getAttributes();
		String fieldIndex = attributes.getProperty("field_index");
		String metaDataid = attributes.getProperty("metadataid");
		IMetaData fieldMetaData = fieldNode.getMetaData();
		IMetaData metadata = fieldMetaData;
		String type = attributes.getProperty("type");
		// Node attributes override the metadata's type, and the same holds for length below.
		type = (type == null || type.trim().length() == 0) ? metadata
				.getAttribute("type") : type;
		// A null xpath is kept as it is; only a blank one is replaced by the mapped path, and
		// arraymappingindex can add an index to that path.
		if (xpath != null && xpath.trim().length() == 0) {
			xpath = mepToSDOXpath(metaDataid);
			String indexAttr = attributes.getProperty("arraymappingindex");// 映射的字段的索引
			if (indexAttr != null) {
				xpath = MetaStructHelper.mepToSDOWithIndex(xpath, indexAttr);
			}
		}
		// A null xpath is written as the text null, which the generated guard below checks for.
		writer.write("\n String xpath" + count + " = \"" + xpath + "\";");
		writer.write("\n byte[] totalbytes" + count + "= null;");
		String expression = attributes.getProperty("expression");
		// A virtual field reads no bytes: totalbytesN stays null and no fieldExist block is
		// opened, but the conversion and expression steps still run.
		String virtual = attributes.getProperty("bevirtual", "false");
		boolean isVirtual = virtual.equalsIgnoreCase("true");
		if (!isVirtual) {
			String variableFlag = attributes.getProperty("variable_flag", "0");
			String lengthSeq = attributes.getProperty("length");
			lengthSeq = (lengthSeq == null || lengthSeq.trim().length() == 0) ? metadata
					.getAttribute("length") : lengthSeq;
			// With no length anywhere, the generated read takes everything left in byteMsg after
			// the cursor; for example, 20 bytes remain once a 100-byte message's cursor reaches
			// 80.
			if (lengthSeq == null || lengthSeq.trim().length() == 0) {
				lengthSeq = "(byteMsg.length - currentIndex.get())";
				log.warn("metastruct warn, attribute named length of node "
						+ fieldNode + " in struct " + this.fixMetaStruct
						+ " missed. ");
			}

			// A bitmap field reads an 8-byte primary bitmap. If bit 1 of that bitmap is set, a
			// second 8-byte bitmap follows, so up to 16 bytes are consumed.
			if (type.equals("bitmap")) {
				writer.write("\n byte[] bitMap1 = readBytes(8, byteMsg, currentIndex);");
				writer.write("\n bitMapList.add(bitMap1);");
				writer.write("\n if (fieldExist(1, bitMapList)) {");
				writer.write("\n byte[] bitMap2 = readBytes(8, byteMsg, currentIndex);");
				writer.write("\n bitMapList.add(bitMap2);");
				writer.write("\n }");
				writer.write("\n if (log.isDebugEnabled()) {");
				writer.write("\n StringBuffer sb = new StringBuffer();");
				writer.write("\n for (byte[] bs : bitMapList) {");
				writer.write("\n sb.append(bytes2binary(bs));");
				writer.write("\n }");
				writer.write("\n log.debug(\"位图信息：\" + sb.toString());");
				writer.write("\n }");
			} else {
				// A field with field_index is read only when the bitmaps mark that field as
				// present; otherwise nothing is read and the cursor does not move.
				if (fieldIndex != null && fieldIndex.length() != 0) {
					writer.write("\n if(fieldExist(" + fieldIndex
							+ ", bitMapList)){");
				}
				// variable_flag 2 selects readLLvar, 3 selects readLLLvar, and any other value a
				// fixed-length readBytes. For the ascii type, each call also passes true and its
				// result goes through asciiHex2char.
				if (variableFlag.equals("2")) {
					if (type != null && type.equalsIgnoreCase("ascii")) {
						writer.write("\n byte[] temp" + count
								+ " = readLLvar(" + lengthSeq + ",true,"
								+ "byteMsg" + "," + "currentIndex" + ");");
						writer.write("\n totalbytes" + count
								+ " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp" + count + ");");
					} else {
						writer.write("\n totalbytes" + count + " = readLLvar("
								+ lengthSeq + "," + "byteMsg" + "," + "currentIndex"
								+ ");");
					}
				} else if (variableFlag.equals("3")) {
					if (type != null && type.equalsIgnoreCase("ascii")) {
						writer.write("\n byte[] temp" + count
								+ " = readLLLvar(" + lengthSeq + ",true,"
								+ "byteMsg" + "," + "currentIndex" + ");");
						writer.write("\n totalbytes" + count
								+ " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp" + count + ");");
					} else {
						writer.write("\n totalbytes" + count + " = readLLLvar("
								+ lengthSeq + "," + "byteMsg" + "," + "currentIndex"
								+ ");");
					}

				} else {
					if (type != null && type.equalsIgnoreCase("ascii")) {
						writer.write("\n totalbytes" + count + " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(readBytes("
								+ lengthSeq + ",true" + "," + "byteMsg" + ","
								+ "currentIndex" + "));");
					} else {
						writer.write("\n totalbytes" + count + " = readBytes("
								+ lengthSeq + "," + "byteMsg" + "," + "currentIndex"
								+ ");");
					}
				}
			}
		}
		// The store mode named by store-mode turns the raw bytes into a value, using dataTypeN,
		// which must be declared by the code copyPropertiesToBuffer writes from the merged node
		// and metadata attributes.
		String modeName = attributes.getProperty("store-mode");
		String medatatype = fieldMetaData.getAttribute("type");// 元数据类型
		writer.write("IDataStoreMode storeMode" + count + "=null;");
		writer.write("\n storeMode" + count + "= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+modeName+"\");");
		//初始化类属性dataType
		copyPropertiesToBuffer(merge(attributes, fieldMetaData.getAttributes()),medatatype);
		writer.write("\n Object value"+count+" = null;");
		writer.write("value"+count+"=storeMode"+count+".toValue(totalbytes"+count+",dataType"+count+");");
		// A null value is neither recorded nor stored. A non-null value always reaches setValue,
		// but it goes through dictMapping and into the SDO only when the path is neither null nor
		// the text null.
		writer.write("\n if(value" + count + " != null){");
		writer.write("\n setValue(xpath" + count + ",value" + count +");");
		writer.write("\n if(xpath" + count + "!= null && !xpath" + count +".equals(\"null\")){");
		dictMapping(fieldNode, "value" + count);
		writer.write("\n " + sdoName + ".set(xpath" + count + ",value" + count
				+ ");");
		writer.write("\n }");
		writer.write("\n }");
		// A non-blank expression is passed through arrayExpressionFillIndex with the field's path,
		// then to countExpression.
		if (expression != null && expression.trim().length() > 0) {
			expression = this.arrayExpressionFillIndex(expression, xpath);
			countExpression(type, xpath, expression,attributes);
		}
		String isStruct = attributes.getProperty("is_struct");
		// Struct splitting is emitted inside the field's fieldExist block and needs a non-blank
		// path, because the sub-field paths are built from it.
		if ("true".equalsIgnoreCase(isStruct)) {
			if (xpath != null && xpath.trim().length() > 0) {
				parseStructFieldNode(fieldNode, sdoName, xpath, "totalbytes"
						+ count);
			}
		}
		// Closes the if(fieldExist(...)) opened above, which only a read field has.
		if (!isVirtual && !type.equals("bitmap") && fieldIndex != null && fieldIndex.length() != 0) {
			writer.write("\n }");
		}
	}

	/**
	 * For each child in order, emits a read from the parent field's bytes, named by totalbytes,
	 * followed by the same conversion and storage steps a top-level field gets. The children must
	 * therefore be listed in the order their bytes appear.
	 */
	private void parseStructFieldNode(IMetaNode fieldNode, String sdoName,
			String xpath, String totalbytes) throws IOException,
			GenerationException {
		// Sub-fields use a separate cursor over the parent field's bytes, so they do not advance
		// currentIndex. Each struct field gets its own block, so this variable is declared once per block.
		writer.write("\n { AtomicInteger thisStructBytesIndex= new AtomicInteger(0);");
		List<IMetaNode> childrens = fieldNode.getChildren();
		for (IMetaNode iMetaNode : childrens) {
			count++;
			// A sub-field's path is the parent path plus its node name; for example, child amt
			// under path P becomes P/amt.
			if (xpath != null && xpath.trim().length() > 0) {
				writer.write("\n String xpath" + count + " = \"" + xpath
						+ "/" + iMetaNode.getMetaNodeName() + "\";");
			}
			writer.write("\n byte[] totalbytes" + count + "= null;");
			Properties attributes = iMetaNode.getAttributes();
			IMetaData metadata = iMetaNode.getMetaData();
			String type = attributes.getProperty("type");
			type = (type == null || type.trim().length() == 0) ? metadata
					.getAttribute("type") : type;
			String expression = attributes.getProperty("expression");
			String variableFlag = attributes.getProperty("variable_flag", "0");
			String lengthSeq = attributes.getProperty("length");
			lengthSeq = (lengthSeq == null || lengthSeq.trim().length() == 0) ? metadata
					.getAttribute("length") : lengthSeq;
			// Without a length, a sub-field takes whatever is left of the parent field's bytes
			// after the struct cursor.
			if (lengthSeq == null || lengthSeq.trim().length() == 0) {
				lengthSeq = "(" + totalbytes + ".length - thisStructBytesIndex.get())";
			}
			// Makes the same length-flag and ascii choices as parseFieldNode, but reads from the
			// parent bytes with the struct cursor.
			if (variableFlag.equals("2")) {
				if (type != null && type.equalsIgnoreCase("ascii")) {
					writer.write("\n byte[] temp" + count
							+ " = readLLvar(" + lengthSeq + ",true,"
							+ totalbytes + "," + "thisStructBytesIndex" + ");");
					writer.write("\n totalbytes" + count
							+ " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp" + count + ");");
				} else {
					writer.write("\n totalbytes" + count + " = readLLvar("
							+ lengthSeq + "," + totalbytes + "," + "thisStructBytesIndex"
							+ ");");
				}
			} else if (variableFlag.equals("3")) {
				if (type != null && type.equalsIgnoreCase("ascii")) {
					writer.write("\n byte[] temp" + count
							+ " = readLLLvar(" + lengthSeq + ",true,"
							+ totalbytes + "," + "thisStructBytesIndex" + ");");
					writer.write("\n totalbytes" + count
							+ " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(temp" + count + ");");
				} else {
					writer.write("\n totalbytes" + count + " = readLLLvar("
							+ lengthSeq + "," + totalbytes + "," + "thisStructBytesIndex"
							+ ");");
				}
			} else {
				if (type != null && type.equalsIgnoreCase("ascii")) {
					writer.write("\n totalbytes" + count + " = com.dc.governance.metadata.impls.util.ASCII2CharHelper.asciiHex2char(readBytes("
							+ lengthSeq + ",true" + "," + totalbytes + ","
							+ "thisStructBytesIndex" + "));");
				} else {
					writer.write("\n totalbytes" + count + " = readBytes("
							+ lengthSeq + "," + totalbytes + "," + "thisStructBytesIndex"
							+ ");");
				}
			}
			// The conversion, null check, dictionary mapping and storage steps mirror those of a
			// top-level field.
			String modeName = attributes.getProperty("store-mode");
			String medatatype = metadata.getAttribute("type");// 元数据类型
			writer.write("IDataStoreMode storeMode" + count + "=null;");
			writer.write("\n storeMode" + count + "= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+modeName+"\");");
			//初始化类属性dataType
			copyPropertiesToBuffer(merge(attributes, metadata.getAttributes()),medatatype);
			writer.write("\n Object value"+count+" = null;");
			writer.write("value"+count+"=storeMode"+count+".toValue(totalbytes"+count+",dataType"+count+");");
			writer.write("\n if(value" + count + " != null){");
			writer.write("\n setValue(xpath" + count + ",value" + count +");");
			writer.write("\n if(xpath" + count + "!= null && !xpath" + count +".equals(\"null\")){");
			dictMapping(iMetaNode,"value" + count);
			writer.write("\n " + sdoName + ".set(xpath" + count
					+ ",value" + count + ");");
			writer.write("\n }");
			writer.write("\n }");
			if (expression != null && expression.trim().length() > 0) {
				expression = this.arrayExpressionFillIndex(expression, xpath);
				countExpression(type, xpath, expression,attributes);
			}

		}
		// Closes the block that holds this struct's cursor.
		writer.write("\n }");
	}

}
