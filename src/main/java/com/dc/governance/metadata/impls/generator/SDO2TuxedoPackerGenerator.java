/*
 * Generates and compiles a Java packer class whose pack method turns a service data object into a
 * fixed-size binary buffer. init stores the SDO and fixed structure roots. generator writes the
 * class shell, calls generatorPackMethod, closes the writer and compiles the result.
 * generatorPackMethod walks the fixed structure through _traversalFixStruct, which hands each node
 * to packMetaData and processFieldData or to packSDOHeader; these emit field code through writeStr
 * and writeObject. All emitted snippets share the runtime variables index, filedCount, back and
 * objOut, and every declared local carries the inherited count value as a suffix, so count must
 * rise before each new set of names.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 业务平台到FML的转换;
 */

public class SDO2TuxedoPackerGenerator extends BasePackerGenerator implements IPackerGenerator  {
	
	/**
	 * Logger for the generator itself; the generated class declares its own logger under its own
	 * name.
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2TuxedoPackerGenerator.class);
	/**
	 * fixed (FML) structure definition;
	 */
	protected IMetaNode fixRoot;
	/**
	 * encoding, overridden by the store-mode attribute in init.
	 */
	protected String encoding = "UTF-8";

	protected int arrayVariableIndex;

	/**
	 * Template helper wrapping the writer, built in init.
	 */
	protected CodeTemplate code;
	String interfaceXpath = null;

	/**
	 * Writes the whole class and then compiles it. The writer is closed in finally, so compilation
	 * starts only after the source is fully written. IO and compile failures are rethrown as
	 * GenerationException, and a completed run returns true.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			writer.write( "\n import java.util.LinkedList;" );
			writer.write( "\n import com.dc.messageserver.util.IntByteConvertor;" );
			writer.write( "\n public class " + javaFileName + " extends AbstractPacker implements IPacker{" );
			writer.write( "\n private static MyLog log = MyLogHelper.getFactory().getLog(" + javaFileName + ".class);" );
			// Default charset of the generated class; the generated pack method may reassign it
			// from the root's encoding attribute on each call.
			writer.write( "\n private String encoding = \"utf-8\";" );

			generatorPackMethod();

			// end of class declaration
			writer.write( "\n }" );
			writer.flush();
		} catch ( IOException e ) {
			e.printStackTrace();
			throw new GenerationException( e );
		} finally {
			try {
				writer.close();
			} catch ( IOException e ) {
				throw new GenerationException( e );
			}
		}

		try {
			// Compilation runs only if writing succeeded, because a failure in the first try
			// throws before this point.
			JavaCompiler.compile( JAR_PATH, javaFileName );
		} catch ( Exception e ) {
			e.printStackTrace();
			throw new GenerationException( e );
		}
		return true;
	}

	/**
	 * Emits pack(IServiceDataObject). In the generated body, index is the running byte offset,
	 * filedCount counts visited field nodes, and back collects comma-joined sequence records that
	 * are written after all fields.
	 */
	protected void generatorPackMethod() throws IOException, GenerationException {

		writer.write( "\n public byte[] pack(IServiceDataObject sdo) throws PackerException{" );
		writer.write( "\n byte[] msg = null;" );
		Properties rootProp = fixRoot.getAttributes();
		// A non-blank encoding attribute on the fixed root is baked into the generated method;
		// this local shadows the encoding field.
		String encoding = rootProp.getProperty( "encoding" );
		if ( encoding != null && encoding.trim().length() > 0 ) {
			writer.write( "\n encoding = \"" + encoding + "\";" );
		}
		writer.write( "\n ByteArrayOutputStream out = new ByteArrayOutputStream();" );
		writer.write( "\n int filedCount=0;" );
		// index starts at 20 because a 20-byte header is spliced in at offset 4 at the end, and
		// each emitted field moves index by the bytes it writes.
		writer.write( "\n int index=20;" );
		writer.write( "\n int seqInterval=-1;" );
		writer.write( "\n DataOutputStream objOut=null;" );
		writer.write( "\n objOut=new DataOutputStream(out);" );
		writer.write( "\n LinkedList<String> back = new LinkedList<String>();" );// 需要回溯的字段位置
		writer.write( "\n  int mod;" );
		writer.write( "\n int len;" );
		writer.write( "\n try{" );
		String seqInterval = rootProp.getProperty( "seqInterval" );
		// seqInterval must be present and numeric on the fixed root, or Integer.parseInt throws
		// and generation stops; the value is inlined as a literal.
		writer.write( "\n seqInterval = " + Integer.parseInt( seqInterval ) + ";" );

		// The walk emits code for every field and returns the last node it visited, which gets its
		// own sequence record below so the table ends with the final field.
		IMetaNode node = _traversalFixStruct( fixRoot, "", null );
		Properties attrs = node.getAttributes();
		IMetaData meta = node.getMetaData();
		/** lastSeqLen 的值用于回溯*/
		if ( meta == null ) {
			// With no metadata, the last node is a header whose size is computed now from its
			// literal expression. For example, a three-character inner text gives 8+3=11, padded
			// by 1 to 12, while four characters give 12 plus 4 filler bytes, 16. Non-string types
			// use length+4.
			String lastSeqNum = attrs.getProperty( "lastSeqNum" );
			String expression = attrs.getProperty( "expression" );
			String type = attrs.getProperty( "type" );
			int lastLen = -1;
			if(type.equals("string")){
				// Drops the first and last character of the expression before counting, as main
				// demonstrates.
				int strLen = expression.substring(1,expression.length()-1).length();
				lastLen = 8 +strLen;
				if(strLen%4!=0){
					lastLen +=(4-strLen%4);
				}
				else{
					lastLen+=4;
				}
			}
			else{
				lastLen = Integer.parseInt(attrs.getProperty("length"))+4;
			}
			// The record's offset is index minus the last field's size, pointing back to where
			// that field began; -1 fills the array slot.
			writer.write( "\n String seqStr" + ( ++count ) + " =\"" + lastSeqNum + ",-1,\"" + "+(index -" + lastLen + ")+" + "\",\"" + "+filedCount/2;" );
			writer.write( "\n back.add(seqStr" + count + ");" );
		} else {

			Properties metaAttr = meta.getAttributes();
			int lastLen = -1;
			// With metadata, the last field's value is read again at runtime so its encoded length
			// can be measured.
			writer.write( "\n Object value" + ( ++count ) + " = " + "" + "sdo.get(\"" + mepToSDOXpath( meta.getMetaDataID() ) + "\");" );

			if(metaAttr.getProperty( "type" ).equals("string") ){
				writer.write( "\n String allbytes" + count + " = String.valueOf(value" + count + ");" );
				// Runtime size is the encoded bytes plus 8, rounded up to a multiple of 4, or plus
				// 4 more when already aligned. For example, 5 bytes gives 13, padded to 16, and 4
				// bytes gives 12, then 16.
				writer.write("\n int lastLen = allbytes"+count+".getBytes(encoding).length;");
				writer.write("\n lastLen = lastLen+4+4;");
				writer.write("\n if(lastLen%4!=0){");
				writer.write("\n lastLen=lastLen+(4 - lastLen%4);");
				writer.write("\n }");
				writer.write("\n else{");
				writer.write("\n lastLen +=4;");
				writer.write("\n}");
				writer.write( "\n String seqStr" + ( ++count )+ " =\"" + attrs.getProperty( "lastSeqNum" ) + ",-1,\"" + "+(index -" +  "lastLen"
						+ ")+" + "\",\"" + "+filedCount/2;" );

			}
			else{
				// Fixed-width types use the metadata length plus 4.
				lastLen = Integer.parseInt(metaAttr.getProperty("length"));
				writer.write( "\n String seqStr" + ( ++count ) + " =\"" + attrs.getProperty( "lastSeqNum" ) + ",-1,\"" + "+(index -" +  (lastLen+4)
						+ ")+" + "\",\"" + "+filedCount/2;" );
			}
			writer.write( "\n back.add(seqStr" + count + ");" );
		}
		/** 回溯数据add();*/
		writer.write( "\n int totalLen = (index/4096 +1)*4096;" );
		// Every field increments filedCount twice, once for its id header node (the sequence
		// check path) and once for its value node. Decrementing and then halving recovers the
		// real field count.
		writer.write( "\n filedCount--;" );
		writer.write( "\n filedCount/=2;" );
		writer.write( "\n int seqCount = filedCount/seqInterval;" );
		// One table row per full interval plus one, or plus two when there is a remainder. For
		// example, 10 fields with seqInterval 4 gives 2, then 4, while 8 fields gives 3.
		writer.write( "\n seqCount = filedCount%seqInterval==0 ? seqCount+1:seqCount+2;" );
		// The sequence table sits at the tail, seqCount*seqInterval bytes before totalLen; zero
		// bytes fill any gap between index and that point.
		writer.write( "\n int seqBeginIndex= totalLen-seqCount*seqInterval;" );
		writer.write( "\n if(seqBeginIndex-index>0){" );
		writer.write( "\n byte[] totalBuff" + ( ++count ) + "= new byte[seqBeginIndex-index];" );
		writer.write( "\n objOut.write(totalBuff" + count + ");" );
		writer.write( "\n}" );
		// Each back record reads seq,arrayIndex,offset,fieldNumber and becomes four int words,
		// except that an arrayIndex of -1 is written as four zero bytes.
		writer.write( "\n for(int ii=0;ii<back.size();++ii){" );
		writer.write( "\n String[]strs =  back.get(ii).split(\",\");" );
		writeInt("strs[0]");
		writer.write( "\n if(strs[1].equals(\"-1\")){" );
		writer.write( "\n byte[] totalBuff" + ( ++count ) + "= new byte[4];" );
		writer.write( "\n objOut.write(totalBuff" + count + ");" );
		writer.write( "\n }" );
		writer.write( "\n else{" );
		writeInt("strs[1]");
		writer.write( "\n}" );
		writeInt("strs[2]");
		writeInt("strs[3]");
		writer.write( "\n }" );
		// Zero-fills from the table start up to totalLen after the records have been written.
		writer.write( "\n byte[] totalBuff" + ( ++count ) + "= new byte[totalLen-seqBeginIndex];" );
		writer.write( "\n objOut.write(totalBuff" + count + ");" );
		writer.write( "\n out.flush();" );
		writer.write( "\n objOut.flush();" );
		writer.write( "\n msg = out.toByteArray();" );

		/** 将FML头放在字节数组的最前边;*/
		writer.write( "\n byte[] totalBuff=new byte[totalLen];" );
		// The result holds the first 4 stream bytes, then the header at offsets 4 to 23, then the
		// stream from offset 4 on, shifted by 20; the last copy reads totalLen-24 stream bytes.
		writer.write( "\n System.arraycopy(msg, 0, totalBuff, 0, 4);" );
		// The header is built after the table, so filedCount and seqCount already hold their final
		// values here.
		writeFmlHeader();
		writer.write( "\n System.arraycopy(msg2, 0, totalBuff, 4, 20);" );
		writer.write( "\n System.arraycopy(msg, 4, totalBuff, 24, totalLen-4-20);" );
		writer.write( "\n msg=totalBuff;" );

		writer.write( "\n }catch(Exception e){" );
		writer.write( "\n e.printStackTrace();" );
		writer.write( "\n throw new PackerException(e);" );
		writer.write( "\n }" );
		writer.write( "\n finally{" );
		writer.write( "\n try{" );
		writer.write( "\n out.close();" );
		writer.write( "\n }catch(Exception e1){" );
		writer.write( "\n e1.printStackTrace();" );
		writer.write( "\n throw new PackerException(e1);" );
		writer.write( "\n }" );
		writer.write( "\n }" );

		writer.write( "\n return msg;" );
		writer.write( "\n }" );
	}

	/**
	 * Emits code that parses the given expression's string form as an int and writes int2Byte's
	 * bytes from last to first. count rises first so the d and dBytes names it declares stay
	 * unique in the generated method.
	 */
	private void writeInt(String child) throws IOException {
		writer.write("\n int d" + (++count) + "=Integer.parseInt(String.valueOf("+child+"));" );
		writer.write("\n byte[] dBytes" + count + "=IntByteConvertor.int2Byte(d" + count + ");" );
		writer.write("\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
		writer.write("\n objOut.write(dBytes" + count + "[i]);" );
		writer.write("\n }" );
	}

	/**
	 * Builds a separate stream holding index, totalLen, filedCount, seqCount and seqInterval in
	 * that order, each reversed like writeInt; the caller copies 20 bytes of it as the header.
	 */
	private void writeFmlHeader() throws IOException {
		writer.write( "\n ByteArrayOutputStream out2 = new ByteArrayOutputStream();" );
		writer.write( "\n DataOutputStream objOut2=null;" );
		writer.write( "\n objOut2=new DataOutputStream(out2);" );

		writeCommen("index");
		writeCommen("totalLen");
		writeCommen("filedCount");
		writeCommen("seqCount");
		writeCommen("seqInterval");

		writer.write( "\n out2.flush();" );
		writer.write( "\n objOut2.flush();" );
		writer.write( "\n byte[] msg2 = out2.toByteArray();" );

	}

	/**
	 * Same reversed write as writeInt, but it takes an int variable name directly and writes into
	 * the header stream objOut2.
	 */
	private void writeCommen(String buss) throws IOException {
		writer.write( "\n byte[] dBytes"+ (++count) + "=IntByteConvertor.int2Byte(" + buss + ");" );
		writer.write( "\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
		writer.write( "\n objOut2.write(dBytes" + count + "[i]);" );
		writer.write( "\n }" );
	}

	/**
	 * Recursively emits packing code for node and its subtree, carrying the parent's SDO xpath
	 * and, inside an array, the array node's name. It returns the last node visited, because each
	 * recursive call reassigns node.
	 */
	private IMetaNode _traversalFixStruct(IMetaNode node, String xpath, String arrayName) throws IOException {
		IMetaData metaData = node.getMetaData();
		String isSdoheader = node.getAttributes().getProperty( "isSdoHeader", "false" );
		boolean sdoHeader = Boolean.parseBoolean( isSdoheader );
		Properties attrs = node.getAttributes();
		String type = attrs.getProperty( "type" );
		List<IMetaNode> children = node.getChildren();
		// For bound nodes, the node's own type wins; only a blank node type falls back to the
		// metadata type.
		if ( metaData != null ) {
			if ( type == null || type.trim().length() == 0 ) {
				type = metaData.getAttribute( "type" );
			}
			// Arrays emit a loop whose size comes from the size attribute (0 when absent, so the
			// body never runs). The children are walked once now, and their code lands inside that
			// loop, where arrayIndex varies at runtime.
			if ( type != null && type.equals( "array" ) ) {
				IMetaNode tempNode = node;
				xpath = mepToSDOXpath( node.getMetaNodeName() );
				int arraySize = Integer.parseInt( attrs.getProperty( "size", "0" ) );
				writer.write( "\n for(int arrayIndex = 0;arrayIndex<" + arraySize + ";++arrayIndex){\n" );
				for ( IMetaNode iMetaNode : children ) {
					node = _traversalFixStruct( iMetaNode, xpath, tempNode.getMetaNodeName() );
				}
				writer.write( "}\n" );
			} else {
				// Each bound field counts once toward filedCount at runtime.
				writer.write( "\n filedCount++;" );
				String metaDataName = metaData.getMetaDataID();
				xpath = mepToSDOXpath( metaDataName );
				if ( arrayName != null && arrayName.trim().length() > 0 ) {
					// Every occurrence of the array name gains a bracket whose contents close and
					// reopen the emitted string literal around arrayIndex, so the generated get
					// call reads list[0], list[1] and so on.
					xpath = xpath.replace( arrayName, arrayName + "[\"+arrayIndex+\"]" );
				}
				try {
					packMetaData( node, false, "sdo", xpath );
				} catch ( IOException e ) {
					// An IOException while packing this field is only printed, and the walk
					// continues.
					e.printStackTrace();
				}
			}
		} else if ( sdoHeader ) {

			// Header nodes bump filedCount before the sequence check, which tests the updated
			// value.
			writer.write( "\n filedCount++;" );
			checkFiledSeq( attrs.getProperty( "expression" ), arrayName );
			String sdoheaderPath = MetaStructHelper.getXpath( node, fixRoot );
			// The part of the node's path matching MappingHelper.filterIndex(xpath) is replaced by
			// the indexed xpath, and then compositeRuntimeXpath turns its last index into a
			// runtime expression.
			xpath = sdoheaderPath.replace( MappingHelper.filterIndex( xpath ), xpath );
			if ( xpath != null ) {
				xpath = compositeRuntimeXpath( xpath );
			}
			try {
				packSDOHeader( node, "sdo", xpath );
			} catch ( IOException e ) {
				throw e;
			}
		} else {
			// Plain structure nodes extend the path by their name. Leaves read the SDO by that
			// path, and a failed lookup, a null or the string null becomes an empty string written
			// through writeStr.
			xpath = xpath + "/" + node.getMetaNodeName();
			if ( children == null || children.size() == 0 ) {
				// 没有元数据绑定的叶子节点，按路径从sdo取值并作为字符串写出;
				writer.write( "\n filedCount++;" );
				writer.write( "\n Object value" + ( ++count ) + "=null;" );
				writer.write( "\n try{" );
				writer.write( "\n  value" + count + " = " + "sdo" + ".get(\"" + xpath + "\");" );

				writer.write( "}catch(Exception e){" );
				writer.write( "\n value" + count + "=null;" );
				writer.write( "\n}" );
				writer.write( "\n value" + count + " = value" + count + " != null && !value" + count + ".equals(\"null\") ? value" + count + ":\"\";" );

				writeStr();
			}
			// Children of a structure node get an empty array name, so an enclosing array's index
			// is not inserted into their paths.
			for ( IMetaNode iMetaNode : children ) {
				node = _traversalFixStruct( iMetaNode, xpath, "" );
			}
		}
		return node;
	}

	/**
	 *前边value进行处理完之后的值为：allbytes
	 * 在该方法生成判断语句，以及回退字段位置语句;
	 * @param expression
	 * @param arrayName
	 * @throws IOException
	 */
	private void checkFiledSeq(String expression, String arrayName) throws IOException {
		// A record is added only when filedCount-1 is 1 modulo twice the interval. For example,
		// seqInterval 4 fires at filedCount 2, 10 and 18.
		writer.write( "\n if((filedCount-1)%(seqInterval*2)==1){" );
		if ( arrayName.trim().length() == 0 ) {
			// Outside arrays the array slot is -1, and inside arrays the runtime arrayIndex is
			// stored. The offset is index before this header's bytes are written, and the field
			// number is filedCount/2.
			writer.write( "\n String seqStr" + ( ++count ) + " =\"" + expression + ",-1,\"" + "+index+" + "\",\"" + "+filedCount/2;" );
		} else {
			writer.write( "\n String seqStr" + ( ++count ) + " =\"" + expression + ",\"" + "+arrayIndex+" + "\",\"" + "+index+" + "\",\"" + "+filedCount/2;" );
		}
		writer.write( "\n back.add(seqStr" + count + ");" );
		writer.write( "\n}" );

	}

	/**
	 * 解析过程SDOHEADER直接添加运行时数据;
	 *
	 * @param metaNode
	 * @param sourceName
	 * @throws java.io.IOException
	 */
	protected void packSDOHeader(IMetaNode metaNode, String sourceName, String xpath) throws IOException {
		// Body-length headers emit nothing: no bytes, no index change and no count increase.
		String is_length_of_body = metaNode.getAttributes().getProperty( "is_body_length" );
		if ( is_length_of_body != null && is_length_of_body.equalsIgnoreCase("true") )
			return;
		// count rises before the value variable is declared, keeping generated names unique.
		count++;
		String expression = metaNode.getAttributes().getProperty( "expression" );
		String type = null;
		String tempLen = metaNode.getAttributes().getProperty( "length", "0" );
		int len = Integer.parseInt( tempLen );
		if ( expression != null && expression.trim().length() > 0 ) {
			// A header with an expression must declare a type; a missing type aborts generation
			// with IOException.
			type = metaNode.getAttributes().getProperty( "type", "null" ).toLowerCase();
			if(type.equals("null")){
				throw new IOException(metaNode + " has no attribute named type!");
			}
			writer.write( "\n Object value" + count + " = operate(" + "sdo" + ",\"" + type + "\",\"" + expression + "\");" );
			if(type!=null){
				if ( type.equals("string") ) {
					writeStr();
				}
				else if ( type.equals("binary") ) {
					// Binary headers write the expression itself rather than the operated value:
					// each space-separated token, with single quotes removed, becomes one hex byte
					// literal. index moves by the declared length, not by the token count.
					String[] binary=  expression.split(" ");
					for(int i=0;i<binary.length;i++)
						writer.write("objOut.write((byte)0x"+binary[i].replace("'", "")+");");
					writer.write("\n index+="+len+";");
				}
				else{
					// Other types advance index by the declared length, and then writeObject
					// encodes the value.
					writer.write("\n index+="+len+";");
					writeObject(metaNode.getAttributes().getProperty( "isReverse", "true" ),type,len);
				}
			}
		} else if ( expression == null ) {
			// 没有表达式，只移动index;
			writer.write( "\n index+=" + len + ";" );
		} else {
			// 没有表达式;直接从内部数据取值;
			if ( xpath == null || xpath.trim().length() == 0 ) {
				// A blank expression only declares the value read from the SDO, defaulting to the
				// node's path under fixRoot; nothing is written and index stays the same.
				xpath = MetaStructHelper.getXpath( metaNode, fixRoot );
			}
			writer.write( "\n Object value" + count + " = " + sourceName + ".get(\"" + xpath + "\");" );
		}
	}

	/**
	 * 使用节点的属性覆盖元数据的属性;
	 */
	protected Properties merge(Properties nodeAttrs, Properties metaAttrs) {
		// Node attributes overwrite same-named metadata attributes in place, and metaAttrs itself
		// is returned. A null nodeAttrs leaves it unchanged.
		if ( nodeAttrs != null ) {
			Set<Map.Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
			for ( Map.Entry<Object, Object> entry : entrySet ) {
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put( key, value );
			}
		}
		return metaAttrs;
	}

	/**
	 * 生成取元数据值并写出字段的代码;
	 *
	 * @param bePattern 为true时直接按元数据ID取值;
	 * @param sourceName SDO
	 * @throws IOException
	 */
	protected void packMetaData(IMetaNode metaNode, boolean bePattern, String sourceName, String xpath) throws IOException {
		// count rises once per field, and processFieldData, writeStr and writeObject reuse that
		// number for the value, byte and buffer names.
		count++;
		IMetaData metaDataInfo = metaNode.getMetaData();
		String metaDataId = metaDataInfo.getMetaDataID();
		String expression = metaNode.getAttributes().getProperty( "expression" );
		if ( expression != null && expression.trim().length() > 0 ) {
			// The node type, or the metadata type when the node type is absent, goes into the
			// generated operate call after array placeholders in the expression are filled.
			String type = metaNode.getAttributes().getProperty( "type", "null" );
			type = type.equals( "null" ) ? metaDataInfo.getAttribute( "type" ) : type;
			expression = arrayExpressionFillIndex( expression, xpath );
			writer.write( "\n Object value" + count + " = operate(" + "sdo" + ",\"" + type + "\",\"" + expression + "\");" );
		} else {
			// Without an expression, the path defaults to the mapped metadata ID. The normal
			// branch turns lookup exceptions into null, while the pattern branch reads by raw
			// metadata ID with no guard.
			if ( xpath == null || xpath.trim().length() == 0 )
				xpath = mepToSDOXpath( metaDataId );
			if ( !bePattern ) {
				writer.write( "\n Object value" + count + "=null;" );
				writer.write( "\n try{" );
				writer.write( "\n value" + count + " = " + sourceName + ".get(\"" + xpath + "\");" );
				writer.write( "\n}" );
				writer.write( "catch(Exception e){" );
				writer.write( "\n value" + count + "=null;" );
				writer.write( "\n}" );
			} else
				writer.write( "\n Object value" + count + " = " + sourceName + ".get(\"" + metaDataId + "\");" );
		}

		processFieldData( metaNode, metaDataInfo );

	}

	/**
	 * Replaces each * in an expression containing [* with the text inside the xpath's last bracket
	 * pair. For example, xpath a/b[3] and expression x[*],y[*] give x[3],y[3]. The xpath must
	 * contain such a pair, or substring throws.
	 */
	protected String arrayExpressionFillIndex(String expression, String xpathInInter) {
		if ( expression != null && expression.length() > 0 && expression.indexOf( "[*" ) != -1 ) {
			int right = xpathInInter.lastIndexOf( "]" );
			int left = xpathInInter.lastIndexOf( "[" );
			String index = xpathInInter.substring( left + 1, right );
			if ( expression.indexOf( "," ) != -1 ) {
				StringBuilder builder = new StringBuilder();
				String[] exps = expression.split( "," );
				for ( String exp : exps )
					builder.append( exp.replace( "*", index ) ).append( "," );
				expression = builder.substring( 0, builder.length() - 1 );
			} else
				expression = expression.replace( "*", index );
		}
		return expression;
	}

	protected void processFieldData(IMetaNode metaNode, IMetaData metaDataInfo) throws IOException, NumberFormatException {
		// Null and the literal string null both become an empty string, so the empty-value branch
		// below handles them.
		writer.write( "\n value" + count + " = value" + count + " != null && !value" + count + ".equals(\"null\") ? value" + count + ":\"\";" );
		Properties attributes = metaNode.getAttributes();
		//根据类型运行时处理
		String type = attributes.getProperty( "type" );
		// When metadata exists, its type overrides the node's type; with no type at all, the value
		// is written as a string.
		if ( metaDataInfo != null ) {
			type = metaDataInfo.getAttribute( "type" );
		}
		if(type != null){
			String lowerCase = type.toLowerCase();

			if ( lowerCase.equals( "string" ) ) {
				writeStr();
			} else {
				// Fixed types take their width from the metadata length attribute, but char and
				// short get a 4-byte slot; a short writes its converted bytes and then 2 zero
				// bytes.
				String tempLen = metaDataInfo.getAttribute( "length" );
				int len = Integer.parseInt( tempLen );
				if ( type.equalsIgnoreCase( "char" ) )
					len = 4;
				if ( type.equalsIgnoreCase( "short"))
					len = 4;
				writer.write( "\n index+=" + len + ";");
				// An empty value writes len zero bytes, so the slot width still matches the index
				// advance.
				writer.write( "\n if(String.valueOf(value" + count + ").length()==0){" );
				writer.write( "\n byte[] empty" + count + "= new byte[" + len + "];");
				writer.write( "\n objOut.write(empty" + count + ");" );
				writer.write( "\n}" );
				writer.write( "\n else{" );
				writeObject(attributes.getProperty( "isReverse", "true" ),lowerCase,len);
				if ( type.equalsIgnoreCase( "short" ) )
					writer.write( "\n objOut.write(new byte[2]);" );
				writer.write( "\n }" );
			}
		} else{
			writeStr();
		}
	}

	/**
	 * Emits a string field: a 4-byte length word, the encoded bytes, then zero padding, with index
	 * advancing by the bytes written. For example, abc advances index by 7, gets mod 3 and one pad
	 * byte, 8 bytes in all. An empty string gets one zero byte plus 3 pad, and a 4-byte string
	 * gets 4 filler bytes, 12 in all.
	 */
	private void writeStr() throws IOException {
		writer.write( "\n String allbytes" + count + " = String.valueOf(value" + count + ");" );
		writer.write( "\n len = allbytes" + count + ".getBytes(encoding).length;" );
		writer.write("\n int lengthStr"+count+"=4+4+len;");
		writer.write("\n index+=len;");
		writer.write("\n index+=4;");
		writer.write("\n if(allbytes"+count+" == null || allbytes"+count+".length()==0)");
		writer.write("\n{");
		writer.write("\n len++;");
		writer.write("\n index++;");
		writer.write("\n}");
		writer.write("\n mod=len%4;");
		writer.write("\n lengthStr"+count+"++;");
		// The length word is the encoded byte count plus 9, and it is written last byte first like
		// the other ints.
		writer.write("\n byte[] dBytes" + count + "=IntByteConvertor.int2Byte(lengthStr"+count+");" );
		writer.write("\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
		writer.write("\n objOut.write(dBytes" + count + "[i]);" );
		writer.write("\n }" );

		writer.write("\n byte[] str"+count+"=allbytes"+count+".getBytes(encoding);");
		writer.write("\n objOut.write(str"+count+",0, str"+count+".length);");
		writer.write("\n if(allbytes"+count+" == null || allbytes"+count+".length()==0){");
		writer.write("\n objOut.write(0);");
		writer.write("\n}");
		writer.write("\n if(mod!=0){");
		writer.write("\n for(int i=0;i<4-mod;++i){");
		writer.write("\n objOut.write(0);");
		writer.write("\n index++;");
		writer.write("\n }");
		writer.write("\n }");
		writer.write("\n else{");
		writer.write("\n byte[] fillBuff" + count + "=new byte[4];");
		writer.write("\n objOut.write(fillBuff"+ count+");");
		writer.write("\n index+=4;");
		writer.write("\n }");
	}

	/**
	 * Chooses the encoding by the type's first letter: s short, d double, c first character plus 3
	 * zero bytes, l long, h a single byte, since DataOutputStream.write keeps only the low 8 bits,
	 * and anything else int. With isReverse false, bytes go out in converter order; otherwise,
	 * including null, they go out last to first.
	 */
	private void writeObject(String isReverse,String lowerCase, int len)throws IOException {
		if(isReverse != null&& isReverse.equalsIgnoreCase("false")){
			switch (lowerCase.charAt(0)) {
				case 's':{
					writer.write( "\n short d" + count + "=Short.parseShort(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.short2Bytes(d" + count + ");" );
					writer.write( "\n objOut.write(dBytes" + count + ",0,dBytes" + count + ".length);" );
					break;
				}
				case 'd':
					writer.write( "\n double d" + count + "=Double.parseDouble(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.doubleToByte(d"+ count + ");" );
					writer.write( "\n objOut.write(dBytes" + count + ",0,dBytes" + count + ".length);" );
					break;
				case 'c':
					writer.write( "\n objOut.write((String.valueOf(value" + count + ")).charAt(0));" );
					for ( int i = 0; i < 3; i++ )
						writer.write( "\n objOut.write(0);" );
					break;
				case 'l':{
					writer.write( "\n long d" + count + "=Long.parseLong(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.long2Bytes(d" + count + ");" );
					writer.write( "\n objOut.write(dBytes" + count + ",0,dBytes" + count + ".length);" );
					break;
				}
				case 'h':
					writer.write( "\n int d" + count + "=Integer.parseInt(String.valueOf(value" + count + "));" );
					writer.write( "\n objOut.write(d" + count + ");" );
					break;
				default:
					writer.write( "\n int d" + count + "=Integer.parseInt(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.int2Byte(d" + count + ");" );
					writer.write( "\n objOut.write(dBytes" + count + ",0,dBytes" + count + ".length);" );
					break;
			}
		}
		else{
			switch ( lowerCase.charAt(0) ) {
				case 's':{
					writer.write( "\n short d" + count + "=Short.parseShort(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.short2Bytes(d" + count + ");" );
					writer.write( "\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
					writer.write( "\n objOut.write(dBytes" + count + "[i]);" );
					writer.write( "\n }" );
					break;
				}
				case 'd':
					writer.write( "\n double d" + count + "=Double.parseDouble(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.doubleToByte(d" + count + ");" );
					writer.write( "\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
					writer.write( "\n objOut.write(dBytes" + count + "[i]);" );
					writer.write( "\n }" );
					break;
				case 'c':
					writer.write( "\n objOut.write((String.valueOf(value" + count + ")).charAt(0));" );
					for ( int i = 0; i < 3; i++ )
						writer.write( "\n objOut.write(0);" );
					break;
				case 'l':{
					writer.write( "\n long d" + count + "=Long.parseLong(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.long2Bytes(d" + count + ");" );
					writer.write( "\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
					writer.write( "\n objOut.write(dBytes" + count + "[i]);" );
					writer.write( "\n }" );
					break;
				}
				case 'h':
					writer.write( "\n int d" + count + "=Integer.parseInt(String.valueOf(value" + count + "));" );
					writer.write( "\n objOut.write(d" + count + ");" );
					break;
				default:
					writer.write( "\n int d" + count + "=Integer.parseInt(String.valueOf(value" + count + "));" );
					writer.write( "\n byte[] dBytes" + count + "=IntByteConvertor.int2Byte(d" + count + ");" );
					writer.write( "\n for(int i=dBytes" + count + ".length-1;i>=0;--i){" );
					writer.write( "\n objOut.write(dBytes" + count + "[i]);" );
					writer.write( "\n }" );
					break;
			}
		}
	}

	/**
	 * True when the node's type, or failing that the metadata's type, is date in any case. A null
	 * metadataAttrs is allowed, but nodeAttrs must not be null.
	 */
	@SuppressWarnings("unused")
	private boolean isDateType(Properties nodeAttrs, Properties metadataAttrs) {
		String type = (String) nodeAttrs.get( "type" );
		if ( type != null && type.equalsIgnoreCase( "date" ) )
			return true;

		if ( metadataAttrs != null ) {
			type = (String) metadataAttrs.get( "type" );
			if ( type != null && type.equalsIgnoreCase( "date" ) )
				return true;
		}
		return false;
	}

	/**
	 * 去掉xpath中的所有下标;
	 */
	protected String removeIndex(String xpath) {
		// Drops each span from the first [ to the first ], left to right, so a[1]/b[2] becomes
		// a/b.
		int idx;
		while ( ( idx = xpath.indexOf( "[" ) ) != -1 ) {
			String parentPath = xpath.substring( 0, idx );
			int endidx = xpath.indexOf( "]" );
			xpath = parentPath + xpath.substring( endidx + 1 );
		}
		return xpath;
	}

	/**
	 * Rewrites only the last bracket pair, so list[arrayIndex]/x becomes list["+arrayIndex+"]/x,
	 * which evaluates the index once emitted inside a quoted string. Paths without ] are returned
	 * unchanged.
	 */
	protected String compositeRuntimeXpath(String xpath) {
		String result = xpath;
		if ( xpath != null && xpath.indexOf( "]" ) != -1 ) {
			int lastBegin = xpath.lastIndexOf( "[" );
			int lastEnd = xpath.lastIndexOf( "]" );
			String prefix = xpath.substring( 0, lastBegin );
			String mid = xpath.substring( lastBegin + 1, lastEnd );
			String profix = xpath.substring( lastEnd + 1 );
			//对于数组自动变量下标处理;
			result = prefix + "[\"+" + mid + "+\"]" + profix;
		}
		return result;
	}

	/**
	 * 重载父类给后续使用;
	 *
	 * @param node
	 * @param model
	 * @throws com.dc.governance.metadata.interfaces.exception.PatternOperationException
	 *          格式校验错误;
	 * @throws java.io.IOException
	 * @throws com.dc.governance.metadata.interfaces.exception.GenerationException
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model) throws PatternOperationException, IOException, GenerationException {
	}

	/**
	 * Must run before generator(). It stores both roots and takes encoding from store-mode when
	 * present, then sets javaFileName before super.init() and builds the CodeTemplate over writer
	 * after it.
	 */
	@Override
	public void init(IMetaNode sdoStruct, IMetaNode fixStruct, String javaFileName) throws IOException {
		sdoRoot = sdoStruct;
		fixRoot = fixStruct;
		String property = fixStruct.getAttributes().getProperty( "store-mode" );
		encoding = property == null ? encoding : property;
		this.javaFileName = javaFileName;
		super.init();
		code = new CodeTemplate( writer );
		isParse = false;
	}

	/**
	 * Prints the quoted literal without its first and last characters, the same stripping used for
	 * header string lengths in generatorPackMethod.
	 */
	public static void main(String[] args){
		String expression = "aaaa";
		String str = "'aaa'";

		System.out.println(str.substring(1,"'aaa'".length()-1));

	}
}
