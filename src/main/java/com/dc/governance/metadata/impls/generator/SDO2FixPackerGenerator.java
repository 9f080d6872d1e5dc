/*
 * Writes the Java source of a packer class whose pack(sdo) method turns a service data object into
 * a fixed-layout byte message, then compiles that source with JavaCompiler. generator() emits the
 * imports, class header and pack method, and _switch either packs one layout or emits one if-block
 * per switch value. _traversalFixStruct walks the layout tree, sending array nodes to dealArray,
 * pattern nodes to patternOperate and leaf nodes to packMetaData or packSDOHeader, which read a
 * value, map it through dictionaries and hand it to processFieldData to emit the byte-writing
 * code. Generated local names carry the shared counter count, and loop names carry
 * arrayVariableIndex. fixRoot anchors node-relative paths and the 8583 bitmap, and init must run
 * first.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MappingHelper;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.pattern.IPatternCodeGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Members such as writer, count, sdoRoot, javaFileName, isParse and JAR_PATH are used here but
 * declared in the supertypes.
 */
public class SDO2FixPackerGenerator extends BasePackerGenerator implements IPackerGenerator
{
	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2FixPackerGenerator.class);
	
	/**
	 * Root of the fixed layout being generated; MetaStructHelper.getXpath paths and the 8583 field
	 * numbers are taken relative to it, and _switch replaces it with each mode's single child.
	 */
	protected IMetaNode fixRoot;
	/**
	 * Charset name put into the emitted getBytes calls; init replaces UTF-8 with the layout root's
	 * store-mode attribute when that is set.
	 */
	protected String encoding = "UTF-8";
	/**
	 * Suffix for the generated loop names sizeN and iN; it is only ever incremented, so every loop
	 * in the pack method, nested or sibling, gets distinct names.
	 */
	protected int arrayVariableIndex;
	/**
	 * Code template over writer, used to emit code that builds Properties objects.
	 */
	protected CodeTemplate code;
	
	/**
	 * Prepares one generation run: it stores both roots and the class name, lets the base class
	 * initialise, then wraps writer in the code template.
	 */
	public void init(IMetaNode sdoStruct,IMetaNode fixStruct,String javaFileName)  throws IOException
	{
		this.sdoRoot = sdoStruct;
		this.fixRoot = fixStruct;
		String property = fixStruct.getAttributes().getProperty("store-mode");
		encoding = (property == null?encoding:property);
		this.javaFileName = javaFileName;
		// Runs before the code template is built, so the template receives writer as it stands
		// after base initialisation.
		super.init();
		this.code =new CodeTemplate(writer);
		//不是解析生成方法
		isParse = false;
	}
	
	/**
	 * Collects 8583_field_number values depth-first, taking a node's own number before its
	 * children's and skipping absent or empty ones; duplicates are kept. Example: a root without a
	 * number whose children carry 2 and 3, where child 3 has a child carrying 11, gives [2, 3,
	 * 11].
	 */
	private ArrayList<String> get8583FieldNumbers(IMetaNode fixNode){
		ArrayList<String> _8583_field_numbers = new ArrayList<String>();
		
		String fieldNumber = fixNode.getAttributes().getProperty("8583_field_number");
		if(fieldNumber != null && fieldNumber.length() > 0){
			_8583_field_numbers.add(fieldNumber);
		}
		List<IMetaNode> children = fixNode.getChildren();
		for(IMetaNode child:children){
			_8583_field_numbers.addAll(get8583FieldNumbers(child));
		}
		return _8583_field_numbers;
	}
	
	/**
	 * Emits a write of the message bitmap when any node under fixRoot has a field number; with
	 * none, nothing is emitted. Each number goes through Integer.parseInt, so a non-numeric one
	 * throws NumberFormatException. Example: fields 2 and 3 give "011" followed by 61 zeros;
	 * adding 70 grows the map to 128 characters with positions 0 and 69 also set.
	 */
	private void pack8583BitMap() throws IOException{
		ArrayList<String> _8583_field_numbers = get8583FieldNumbers(fixRoot);
		if(_8583_field_numbers.size() > 0){
			char[] _64bitMap = new char[64];
			for(int i=0;i<64;i++){
				_64bitMap[i] = '0';
			}
			while(_8583_field_numbers.size() > 0){
				int number = Integer.parseInt(_8583_field_numbers.remove(0));
				// The first field number above 64 switches to a 128-position map and marks
				// position 0 (bit 1) as the secondary-bitmap flag. Field number n is bit n, at
				// position n-1, so numbers must be 1..128. A number above 64 after field 1 has
				// set position 0 would fall outside the array.
				if(number > 64 && _64bitMap[0] == '0'){
					_64bitMap[0] = '1';
					char[] temp = _64bitMap;
					_64bitMap = new char[128];
					java.util.Arrays.fill(_64bitMap, '0');
					System.arraycopy(temp, 0, _64bitMap, 0, 64);
				}
				_64bitMap[number - 1] = '1';
			}
			String bitMap = new String(_64bitMap);
			// The bit string becomes bytes through BinaryConvert.binary2bcd when the generated
			// packer runs, and is written ahead of the fields of its layout.
			writer.write("\n out.write(BinaryConvert.binary2bcd(\""+bitMap+"\"));");
		}
	}
	
	/**
	 * Adds the imports the generated packer needs beyond the base set: collections, store modes,
	 * expression and pattern types, date formatting, logging and the ascii-hex helper.
	 */
	protected void generateCommonImportDeclare() throws IOException
	{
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
		writer.write("\n import java.util.LinkedList;");
		writer.write("\n import java.text.SimpleDateFormat;");
		writer.write("\n import com.dc.esb.container.log.*;");
		writer.write("\n import com.dc.governance.metadata.impls.util.ASCII2CharHelper;");
	}
	
	/**
	 * Writes the whole class source, closes writer whether or not writing failed, then compiles.
	 * It returns true only after compilation succeeds. An IOException while writing or closing, or
	 * any compile failure, becomes a GenerationException, and compilation is never attempted after
	 * a write failure.
	 */
	public boolean generator() throws GenerationException
	{
		try
		{
			generateCommonImportDeclare();
			// The generated public class is named javaFileName, which must match the source file's
			// name for the compile step to succeed.
			writer.write("\n public class "+javaFileName+" extends AbstractPacker implements IPacker{");
			writer.write("\n private static MyLog log = MyLogHelper.getFactory().getLog("+javaFileName+".class);");
			// This field of the generated class is separate from the generator's own encoding
			// field, which is what the emitted getBytes calls use.
			writer.write("\n private String encoding = \"utf-8\";");
			
			generatorPackMethod();
			
			writer.write("\n }");
			
			writer.flush();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new GenerationException(e);
		}
		finally
		{
			// Closing in finally releases writer even after a write failure; an exception from
			// close replaces any exception thrown in the try.
			try{writer.close();}
			catch(IOException e){throw new GenerationException(e);}
		}

		try
		{
			// Reached only once the source has been flushed and closed.
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new GenerationException(e);
		}
	}
	
	/**
	 * Emits pack(IServiceDataObject sdo). All field code from _switch writes into a
	 * ByteArrayOutputStream named out, and the bytes in out are returned. Any runtime exception
	 * becomes a PackerException, and out is closed in a finally block. Later emitted code relies
	 * on the names out and sdo set up here.
	 */
	protected void generatorPackMethod() throws IOException,GenerationException
	{
		writer.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		writer.write("\n byte[] msg = null;");
		writer.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		writer.write("\n try{");
		_switch();
		// The bytes are taken before flush; a ByteArrayOutputStream already holds everything
		// written, so the order does not change msg.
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
	
	/**
	 * Chooses the layout. With no switch field, the whole fixRoot is packed unconditionally.
	 * Otherwise the generated code reads the switch value from sdo, fails at run time if the value
	 * is absent, and tests it against every mode key in separate if-blocks, in the map's iteration
	 * order. Example: modes A and B produce if(v.equals("A")){...} if(v.equals("B")){...}.
	 */
	protected void _switch() throws IOException,GenerationException
	{
		String switchField = SwitchFieldHelper.getSwitchFieldName(fixRoot);
		
		if(switchField == null ||switchField.trim().length() ==0)
		{
			pack8583BitMap();
			_traversalFixStruct(fixRoot,"");
		}
		else
		{
			// The first null test is always true in the generated code; it frames the assignment
			// that getSwitchFieldValue emits.
			writer.write("\n Object retValueObj = null;");
			
			writer.write("\n if(retValueObj == null){");
			getSwitchFieldValue(switchField);
			writer.write("\n }");
			
			writer.write("\n if(retValueObj == null){");
			writer.write("\n throw new PackerException(\"there is no switch key with name " + switchField + " in context and sdo\");");
			writer.write("\n }");
			// A switch value that is not a String fails here at run time with ClassCastException,
			// which pack wraps in a PackerException.
			writer.write("\n String retValueInContext =(String)retValueObj;");
			
			Map<String,IMetaNode> modes = SwitchFieldHelper.getModes(fixRoot);
			Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
			for(Map.Entry<String,IMetaNode> entry:entrySet)
			{
				String fieldValue = entry.getKey();
				IMetaNode switchNode = entry.getValue();
				
				writer.write("\n if(retValueInContext.equals(\""+fieldValue+"\")){");
				List<IMetaNode> children = switchNode.getChildren();
				// A mode node may hold at most one child, the fixed message; more than one aborts
				// generation.
				if(children.size() > 1)
				{
					String string = "node named " + switchNode.getMetaNodeName() +" must have only one child named fixmessage";
					log.error(string);
					throw new GenerationException(string);
				}
				// fixRoot is replaced and not restored: the bitmap and every getXpath call for
				// this mode are taken relative to the mode's child, and after the loop fixRoot
				// stays on the last mode's child.
				this.fixRoot= children.get(0);
				
				pack8583BitMap();
				
				// Traversal starts at the mode node itself, so its child is reached through the
				// normal recursion.
				_traversalFixStruct(switchNode,"");
				writer.write("\n }");
			}
		}

	}
	
	/**
	 * Emits code that assigns retValueObj from sdo by the switch field's path; an override must
	 * assign that same variable.
	 */
	protected void getSwitchFieldValue(String xpath) throws IOException
	{
		writer.write("\n  retValueObj = sdo.get(\""+xpath+"\");");
	}
	
	/**
	 * Dispatches one layout node. A non-empty pattern attribute takes priority and goes to
	 * patternOperate. Otherwise a node with metadata is an array or a leaf field, and a node
	 * without metadata is an array or a group, optionally an SDO header, whose children are
	 * visited in order. xpath is the indexed path of the enclosing array element, or empty at top
	 * level.
	 */
	protected void _traversalFixStruct(IMetaNode node,String xpath) throws IOException,GenerationException
	{
		IMetaData metaData = node.getMetaData();
		String isSdoheader = node.getAttributes().getProperty("isSdoHeader","false");
		boolean sdoHeader = Boolean.parseBoolean(isSdoheader);
		Properties attrs = node.getAttributes();
		String type = attrs.getProperty("type");
		String pattern = attrs.getProperty("pattern");
		List<IMetaNode> children = node.getChildren();
		if(pattern != null && pattern.length() != 0)//pattern
		{
				patternOperate(node, pattern);
		}else if(metaData != null)
		{
			String metaDataName = metaData.getMetaDataID();
			// The node's own type is used first; the metadata type applies only when the node's
			// type is absent or blank.
			if(type == null || type.trim().length() == 0)
			{
				type = metaData.getAttribute("type");
			}
			if(type != null && type.equalsIgnoreCase("array" ))
			{
				dealArray(node, xpath, attrs, metaData.getMetaDataID(), children);
			}
			else
			{
				if(!sdoHeader)
				{
					// Inside an array, the leaf keeps the indexed parent path and appends only the
					// last segment of its own mapped path. Example: parent "a/b[i1]" with mapped
					// path "a/b/c" gives "a/b[i1]/c"; a null mapping leaves the parent path
					// unchanged.
					if(xpath!=null && xpath.trim().length()>0){
						{
							String pathWithIndex = xpath;
							xpath = mepToSDOXpath(metaDataName);
							String tempXpath = xpath==null?"":xpath.substring(xpath.lastIndexOf("/"));
							xpath =pathWithIndex+tempXpath;
						}
					}
					else{
						// At top level the mapped path is used, with the arraymappingindex
						// attribute, when present, fitted in by
						// MetaStructHelper.mepToSDOWithIndex.
						xpath = mepToSDOXpath(metaDataName);
						String indexAttr = attrs.getProperty("arraymappingindex");
						if(indexAttr != null){
							xpath = MetaStructHelper.mepToSDOWithIndex(xpath, indexAttr);
						}
					}
				}
				else
				{
					// SDO header fields are located by their position under fixRoot rather than by
					// metadata mapping.
					String sdoheaderPath = MetaStructHelper.getXpath(node,fixRoot);
					xpath = sdoheaderPath;
				}
				if(xpath !=null ){
					// Turns the last [iN] into a string break, so the loop variable's value is
					// spliced into the path at run time.
					xpath = compositeRuntimeXpath(xpath);
				}
				
				packMetaData(node,false,"sdo",xpath);
			}
		
		}else
		{
			if(type != null && type.equalsIgnoreCase("array" ))
			{
				dealArray(node, xpath, attrs,null, children);
				// dealArray visits the children itself, so the loop below must be skipped.
				return;
			}
			if(sdoHeader){
				String sdoheaderPath = MetaStructHelper.getXpath(node,fixRoot);
				// Gives the header path the enclosing array's indices by swapping the form of
				// xpath returned by MappingHelper.filterIndex for xpath itself.
				xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);
				if(xpath !=null ){
					xpath = compositeRuntimeXpath(xpath);
				}
				packSDOHeader(node,"sdo",xpath);
			}
			// Children receive xpath as changed above when the node is a header; otherwise they
			// receive the path that was passed in.
			for(IMetaNode iMetaNode:children)
			{
				_traversalFixStruct(iMetaNode, xpath);
			}
		}
	}

	/**
	 * Emits a for loop over the SDO list at the array's path and packs each child once per
	 * element. The path comes from the metadata mapping, or from the node's place under fixRoot
	 * when metaDataName is null. Inside an outer array, the outer indices are restored by
	 * replacing the index-free parent path with the indexed one. Example: parent "a[i1]" with path
	 * "a/b" gives "a[i1]/b", then a loop over sdo.getList("a["+i1+"]/b").
	 */
	protected void dealArray(IMetaNode node, String xpath, Properties attributes, String metaDataName, List<IMetaNode> children) throws IOException, GenerationException {
		node.getMetaNodeName();
		if(xpath!=null && xpath.trim().length()>0){
			String pathWithIndex = xpath;
			if(metaDataName == null)
				xpath = MetaStructHelper.getXpath(node,fixRoot);
			else
				xpath = mepToSDOXpath(metaDataName);
			
			String old = removeIndex(pathWithIndex);
			xpath = xpath.replace(old, pathWithIndex);
		}
		else{
			if(metaDataName == null)
				xpath = MetaStructHelper.getXpath(node,fixRoot);
			else
				xpath = mepToSDOXpath(metaDataName);
		}
		
		xpath = compositeRuntimeXpath(xpath);
		// Incremented before use, so the first loop uses i1 and size1.
		arrayVariableIndex++;
		writer.write("\n int size"+arrayVariableIndex+" = sdo.getList(\""+xpath+"\").size();;");
		writer.write("\n for (int i"+arrayVariableIndex+" = 0; i"+arrayVariableIndex+" < size"+arrayVariableIndex+"; i"+arrayVariableIndex+"++) {");
		// Children get this path with [iN] appended, for example "a" becomes "a[i1]"; each child
		// converts its last index again with compositeRuntimeXpath.
		String childXpath = xpath+"["+"i"+arrayVariableIndex+"]";
		for(IMetaNode iMetaNode:children)
		{
			_traversalFixStruct(iMetaNode, childXpath);
		}
		writer.write("\n}");
	}
	
	/**
	 * Rewrites only the last [...] so that, once the path is emitted inside a string literal, the
	 * index text becomes Java concatenation. Example: a/b[i1]/c becomes a/b["+i1+"]/c, which
	 * inside quotes reads "a/b["+i1+"]/c". A null path, or one without ']', is returned as is.
	 */
	protected String compositeRuntimeXpath(String xpath){
		String result = xpath;
		if(xpath != null && xpath.indexOf("]")!=-1){
			int lastBegin = xpath.lastIndexOf("[");
			int lastEnd = xpath.lastIndexOf("]");
			String prefix = xpath.substring(0, lastBegin);
			String mid = xpath.substring(lastBegin+1,lastEnd);
			String profix = xpath.substring(lastEnd+1);
			result = prefix+"[\"+"+mid+"+\"]"+profix;
		}
		return result;
	}
	
	/**
	 * Drops every bracketed part, each pass cutting from the first '[' to the first ']'. Example:
	 * "a[i1]/b[i2]/c" becomes "a/b/c".
	 */
	protected String removeIndex(String xpath)
	{
		int idx = 0;
		while((idx = xpath.indexOf("["))!=-1)
		{
			String parentPath = xpath.substring(0, idx);
			int endidx = xpath.indexOf("]");
			xpath = parentPath + xpath.substring(endidx+1);
		}
		return xpath;
	}
	
	/**
	 * Emits the value read and byte conversion for an SDO header field. Body-length fields emit
	 * nothing and use no counter value. An expression needs the node's own type attribute, or an
	 * IOException is thrown. Without an expression, the value is read from sourceName by xpath,
	 * falling back to the node's path under fixRoot.
	 */
	protected void packSDOHeader(IMetaNode metaNode,String sourceName, String xpath) throws IOException 
	{
		String is_length_of_body = metaNode.getAttributes().getProperty("is_body_length");
		if(is_length_of_body != null && is_length_of_body.equalsIgnoreCase("true"))
		{
			return;
		}
	
		// count names this field's generated variables (valueN, allbytesN, valueBytesN and
		// others); it must be incremented before any of them is written, so no two fields share a
		// name.
		count++;
		
		String expression = metaNode.getAttributes().getProperty("expression");
		if(expression != null && expression.trim().length()>0)
		{
			String type = metaNode.getAttributes().getProperty("type","null");
			if(type.equals("null"))
				throw new IOException(metaNode+" has no attribute named "+"type"+"!");
			writer.write("\n Object value" + count + "= operate(sdo,\""+type+"\",\""+expression+"\");");
		}
		else
		{
			if(xpath == null ||xpath.trim().length()==0){
				xpath = MetaStructHelper.getXpath(metaNode,fixRoot);
			}
			writer.write("\n Object value" + count + " = "+sourceName+".get(\""+xpath+"\");");
		}
		
		dictMapping(metaNode, ("value" + count));
		
		processFieldData(metaNode,metaNode.getMetaData());
	}
	
	/**
	 * Works like packSDOHeader, but for fields with metadata. The expression type falls back to
	 * the metadata type, and array indices are filled into the expression. When bePattern is true,
	 * the value is read from sourceName by metadata id instead of by xpath.
	 */
	protected void packMetaData(IMetaNode metaNode,boolean bePattern,String sourceName, String xpath) throws IOException 
	{
		String is_length_of_body = metaNode.getAttributes().getProperty("is_body_length");
		if(is_length_of_body != null && is_length_of_body.equalsIgnoreCase("true"))
		{
			return;
		}
		
		count++;
		IMetaData metaData = metaNode.getMetaData();
		String metaDataId = metaData.getMetaDataID();
		
		String expression = metaNode.getAttributes().getProperty("expression");
		if(expression != null && expression.trim().length()>0)
		{
			String type = metaNode.getAttributes().getProperty("type","null");
			type = (type.equals("null")?metaData.getAttribute("type"):type);
			
			//填充表达式属性中的数组下标
			expression = arrayExpressionFillIndex(expression, xpath);
			
			writer.write("\n Object value" + count + "= operate(sdo,\""+type+"\",\""+expression+"\");");
		}
		else
		{
			if(xpath==null || xpath.trim().length()==0)
				xpath = mepToSDOXpath(metaDataId);

			if(!bePattern)
				writer.write("\n Object value" + count + " = "+sourceName+".get(\""+xpath+"\");");
			else
				writer.write("\n Object value" + count + " = "+sourceName+".get(\""+metaDataId+"\");");
		}

		dictMapping(metaNode, ("value" + count));
		
		processFieldData(metaNode,metaData);
	}
	
	/**
	 * Emits a dictmapping call that rewrites the value variable in place; a missing source_dict or
	 * dest_dict is passed as an empty string.
	 */
	protected void dictMapping(IMetaNode node,String valueVariableName) throws IOException{
		Properties nodeAttrs = node.getAttributes();
		String source_dict = nodeAttrs.getProperty("source_dict");
		String dest_dict = nodeAttrs.getProperty("dest_dict");
		source_dict = source_dict == null?"":source_dict;
		dest_dict = dest_dict == null?"":dest_dict;
		writer.write("\n "+valueVariableName+"= dictmapping("+valueVariableName+", \""+source_dict+"\", \""+dest_dict+"\");");
		return;
	}
	
	/**
	 * Emits the code that turns valueN into bytes and writes them to out. When metadata exists,
	 * its type overrides the node's, while the node's length is used unless it is blank. Both a
	 * type and a length must be found, or an IOException is thrown. variable_flag selects the
	 * layout: "0", the default, is fixed width, while "2" or "3" put a length prefix of that many
	 * ASCII digits before the value.
	 */
	protected void processFieldData(IMetaNode metaNode,IMetaData metaData) throws IOException,NumberFormatException
	{
		// Null, or the text "null", becomes the empty string before conversion.
		writer.write("\n value" + count + " = value"+count+" != null && !value"+count+".equals(\"null\") ? value" + count + ":\"\";");
		Properties attributes = metaNode.getAttributes();
		String type = attributes.getProperty("type");
		if(metaData != null)
			type = metaData.getAttribute("type");
		final String variableFlag = attributes.getProperty("variable_flag","0");
		String lengthDesc = attributes.getProperty("length");
		if(metaData != null)
			lengthDesc = ((lengthDesc == null || lengthDesc.trim().length() == 0)?metaData.getAttribute("length"):lengthDesc);
		if(type != null && lengthDesc != null)
		{
			int length = 0;
			if(lengthDesc != null && lengthDesc.length()>0)
				length = Integer.parseInt(lengthDesc);
			Properties attributes2 = new Properties();
			if(metaData != null)
				attributes2 = metaData.getAttributes();
			
			if(variableFlag.equals("0")){/*非变长域*/
				String lowerCase = type.toLowerCase();
				if(lowerCase.equalsIgnoreCase("ascii"))
				{
					// Each ascii byte goes out as two hex characters, so the written width
					// doubles: length 4 writes 8 bytes.
					length = 2*length;
				}
				
				writer.write("\n byte[] valueBytes" + count + " = new byte[0];");
				boolean formatAgain = object2bytes(lowerCase, attributes, attributes2);
				
				// When the conversion asks for it, as date and store-mode fields do, the bytes are
				// formatted once more with the node attributes overlaid on the metadata's.
				if(formatAgain)
				{
					// merge writes the node attributes into attributes2 itself.
					Properties pro = merge(attributes, attributes2);
					String proName = "mergeProperties"+count;
					new CodeTemplate(writer).copyProperties(proName, pro);
					writer.write("\n valueBytes" + count + "= format(allbytes" + count +","+proName+");");
				}
				else
				{
					writer.write("\n valueBytes" + count + "= allbytes" + count + ";");
				}
			}else if(variableFlag.equals("2")){//2bytes field
				String lowerCase = type.toLowerCase();
				object2bytes(lowerCase, attributes, attributes2);
				// A two-digit prefix tells at most 99 bytes (of an ascii value, 198 hex characters),
				// so the value is cut to that as well.
				int maxLength = Math.min(2*length, lowerCase.equals("ascii") ? 198 : 99);
				// Example: a string field of length 30 gives maxLength 60, so an 80-byte value is
				// cut to 60 bytes and prefixed "60". For an ascii field of length 30, 60 hex
				// characters are kept and the prefix reads 30.
				writer.write("\n int length" +  count + " = Math.min(allbytes" + count + ".length, " + maxLength + ");");
				writer.write("\n byte[] valueBytes" + count + " = new byte[2+length" + count + "];");
				writer.write("\n String lengthStr" + count + " = String.valueOf(length" + count + (lowerCase.equals("ascii") ? "/2" : "") + ");");
				// The length prefix is zero-padded to two digits.
				writer.write("\n if (lengthStr" + count + ".length() == 1) {");
				writer.write("\n lengthStr" + count + " = \"0\" + lengthStr" + count + ";");
				writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
				writer.write("\n lengthStr" + count + " = lengthStr" + count + ";");
				writer.write("\n }");
				writer.write("\n byte[] lengthbytes"+count+" = lengthStr"+count +".getBytes();");
				writer.write("\n valueBytes" + count + "[0] = lengthbytes"+count+"[0];");
				writer.write("\n valueBytes" + count + "[1] = lengthbytes"+count+"[1];");
				
				// The value is truncated to maxLength bytes, as the length and the array above are capped
				// to that size.
				writer.write("\n if(allbytes"+count+".length > "+maxLength+"){");
				writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",2,"+maxLength+");");
				writer.write("\n} else{");
				writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",2,length"+count+");");
				writer.write("\n }");	
			}
			else if(variableFlag.equals("3")){//3bytes field
				String lowerCase = type.toLowerCase();
				object2bytes(lowerCase, attributes, attributes2);
				// A three-digit prefix tells at most 999 bytes, so the value is cut to that as well.
				int maxLength = Math.min(2*length, lowerCase.equals("ascii") ? 1998 : 999);
				// Example: a field of length 5 gives maxLength 10, so a 3-byte value gets the
				// prefix "003" in a 6-byte array.
				writer.write("\n int length" +  count + " = Math.min(allbytes" + count + ".length, " + maxLength + ");");
				writer.write("\n byte[] valueBytes" + count + " = new byte[3+length" + count + "];");
				writer.write("\n String lengthStr" + count + " = String.valueOf(length" + count + (lowerCase.equals("ascii") ? "/2" : "") + ");");
				writer.write("\n if (lengthStr" + count + ".length() == 1) {");
				writer.write("\n lengthStr" + count + " = \"00\"+lengthStr" + count + ";");
				writer.write("\n \t} else if (lengthStr" + count + ".length() == 2) {");
				writer.write("\n lengthStr" + count + " = \"0\"+lengthStr" + count + ";");
				writer.write("\n }");
				writer.write("\n byte[] lengthbytes"+count+" = lengthStr"+count +".getBytes();");
				writer.write("\n valueBytes" + count + "[0] = lengthbytes"+count+"[0];");
				writer.write("\n valueBytes" + count + "[1] = lengthbytes"+count+"[1];");
				writer.write("\n valueBytes" + count + "[2] = lengthbytes"+count+"[2];");
				
				writer.write("\n if(allbytes"+count+".length > "+maxLength+"){");
				writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",3,"+maxLength+");");
				writer.write("\n} else{");
				writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",3,length"+count+");");
				writer.write("\n }");	
			}
			
			// With a positive declared length a fixed field writes exactly that many bytes: from the
			// start for left alignment, or the last length bytes for right alignment. A
			// length-prefixed field is written whole.
			if(variableFlag.equals("0") && lengthDesc != null && lengthDesc.length() > 0 && length>0)
			{
				String _align = attributes.getProperty("align");
				boolean _alignLeft = (_align==null|| !_align.trim().equalsIgnoreCase("right"));
				if(_alignLeft)
					writer.write("\n out.write(valueBytes" + count + ",0," + length + ");");
				else
				{
					// Example: a 10-byte valueBytes with length 6, right aligned, writes bytes 4
					// to 9.
					writer.write("\n int ll"+count+" = valueBytes"+count+".length;");
					writer.write("\n out.write(valueBytes" + count + ",ll"+count+" - " + length + "," + length + ");");
				}
			}
			else
				writer.write("\n out.write(valueBytes" + count + ",0,valueBytes"+count+".length);");
		}
		else
		{
			if(metaData != null)
			{
				String metaDataId = metaData.getMetaDataID();
				throw new IOException(metaDataId+" has no attribute "+"type"+" or "+"length");
			}
			else
				throw new IOException(metaNode+" has no attribute "+"type"+" or "+"length");
		}
	}

	/**
	 * True when the node's type is date, ignoring case, or else when the metadata's type is;
	 * metadataAttrs may be null.
	 */
	private boolean isDateType(Properties nodeAttrs,Properties metadataAttrs)
	{
		String type = (String) nodeAttrs.get("type");
		if(type != null && type.equalsIgnoreCase("date"))
			return true;
		if(metadataAttrs != null)
		{
			type = (String) metadataAttrs.get("type");
			if(type != null && type.equalsIgnoreCase("date"))
				return true;
		}
		return false;
	}
	
	/**
	 * Emits the conversion of valueN into allbytesN and reports whether the caller should format
	 * the bytes again. A format attribute first reshapes the value: SimpleDateFormat for date
	 * types, where a failure is only logged at run time and the value kept, and String.format
	 * otherwise. A store-mode attribute then converts through the named IDataStoreMode. Without
	 * one, text and number types become bytes in encoding, binary goes through binary2bcd, and an
	 * unsupported type is only logged, leaving allbytesN empty.
	 */
	protected boolean object2bytes(String lowerCase,Properties nodeAttrs,Properties metadataAttrs) throws IOException
	{
		boolean shouldFrmatAgain = false;
		writer.write("\n byte[] allbytes" + count + " = new byte[0];");
		String formatAttr = nodeAttrs.getProperty("format");
		String storeMode = nodeAttrs.getProperty("store-mode");

		if(formatAttr != null && formatAttr.trim().length()>0)
		{
			if(isDateType(nodeAttrs,metadataAttrs))
			{
				writer.write("\n try{");
				writer.write("value" + count + " = new SimpleDateFormat(\"" + formatAttr + "\").format(value" + count
						+ ");");
				writer.write("\n }catch(Throwable e){");
				writer.write("\n log.info(\"parse date field failed!\");");
				writer.write("\n}");
			}
			else
			{
				writer.write("value" + count + " = String.format(\"" + formatAttr + "\", value" + count + ");");
			}
		}
		
		// Date fields always ask for a second format, whether or not a format attribute was given.
		if(isDateType(nodeAttrs,metadataAttrs))
		{
			log.error("Node named ["+nodeAttrs.getProperty("name")+"] is date type without format attr!");
			shouldFrmatAgain = true;
		}
		
		if(storeMode != null)
		{
			writer.write("IDataStoreMode storeMode"+count+"=null;");
			writer.write("\n storeMode"+count+"= DataStoreModeConfigImpl.getInstance().geMetadataMode(\""+storeMode+"\");");
			// A node with its own length converts with its own attributes alone.
			if(nodeAttrs.containsKey("length"))
				code.copyProperties("attrs"+count, nodeAttrs);
			else if(metadataAttrs != null)
				code.copyProperties("attrs"+count,merge(nodeAttrs,metadataAttrs));
			else
				log.error("attribute named length of metanode and metadata are both null!");
			writer.write("\n MetaDataDataType dataType" + count + " = new MetaDataDataType(\"" + lowerCase
							+ "\",attrs"+count+");");
			writer.write("\n allbytes" + count + " = storeMode"+count+".toBytes(value" + count +",dataType"+count+");");
			// The caller formats store-mode bytes again for fixed fields; length-prefixed fields
			// ignore the return value.
			shouldFrmatAgain = true;
		}
		else
		{
			if(lowerCase.equals("string")||lowerCase.equalsIgnoreCase("char")
					||lowerCase.equals("int")
					||lowerCase.equals("float")
					||lowerCase.equals("double")
					||lowerCase.equals("long")
					||lowerCase.equalsIgnoreCase("ascii"))
			{
				// Any variable_flag attribute, even "0", takes the raw String.valueOf path; only
				// nodes without one are padded by format using both attribute sets.
				String variableFlag = nodeAttrs.getProperty("variable_flag");
				if(variableFlag != null)//变长字段需要使用String.valueOf赋值然后取bytes...
					writer.write("\n allbytes" + count + " = String.valueOf(value" + count + ").getBytes(\"" + encoding + "\");");
				else
				{
					code.copyProperties("nodeAttributes_"+count,nodeAttrs);
					code.copyProperties("metaAttributes_"+count,metadataAttrs);
					writer.write("\n allbytes" + count + " = format(value"+count+","+"nodeAttributes_"+count+","+"metaAttributes_"+count+").getBytes(\"" + encoding + "\");");
				}
				// An ascii value, padded as the others when fixed, goes out as two hex characters
				// per byte.
				if(lowerCase.equalsIgnoreCase("ascii"))
					writer.write("\n allbytes" + count + " = ASCII2CharHelper.char2asciiHex(allbytes" + count + ");");
			}
			else	if(lowerCase.equalsIgnoreCase("binary"))
				writer.write("\n allbytes" + count + " = BinaryConvert.binary2bcd((String)value" + count + ");");
			else
			{
				log.error("unsupport metadata type "+lowerCase);
			}
		}
		
		return shouldFrmatAgain;
	}
	
	/**
	 * Overlays the node attributes on metaAttrs and returns that same object, changed in place, so
	 * node values win on shared keys. Example: node length=8 over metadata length=10,type=string
	 * gives length=8,type=string. A null nodeAttrs returns metaAttrs unchanged.
	 */
	protected Properties merge(Properties nodeAttrs,Properties metaAttrs)
	{
		if(nodeAttrs != null)
		{
			Set<Map.Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
			for(Map.Entry<Object, Object> entry:entrySet)
			{
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put(key, value);
			}
		}
		return metaAttrs;
	}
	
	/**
	 * Handles a node with a pattern attribute whose model is split or combination, ignoring case.
	 * A named code generator class is created by reflection, and a failure there is only logged.
	 * Generation stops with a PatternOperationException when no generator instance exists and no
	 * algorithm class is named. The variables parentN, the parent factor value, parenttotalbytesN
	 * and the children factor list all share the count value taken here.
	 */
	protected void patternOperate(IMetaNode node,String model) throws IOException,PatternOperationException
	{
		String codeGeneratorClazz = node.getAttributes().getProperty("pattern_code_generator_impl","");
		String operationClazz = node.getAttributes().getProperty("pattern_algorithmic_impl","");

		IPatternCodeGenerator codeGenerator = null;
		try
		{
			codeGenerator = codeGeneratorClazz.length()>0?(IPatternCodeGenerator)Class.forName(codeGeneratorClazz).newInstance():null;
		}
		catch(Exception e)
		{
			String string = "instance pattern algorithmic implemention class failed";
			log.error(string);
		}
		
		if(codeGenerator == null && operationClazz.length() == 0)
		{
			throw new PatternOperationException("there is no code generator or algorithmic implemention...");
		}

		String nodeMetaId = node.getMetaNodeName();
		IMetaData metaData = node.getMetaData();
		// The metadata id, when present, names the parent instead of the node name.
		if(metaData != null)
			nodeMetaId = metaData.getMetaDataID();
		count++;
		writer.write("\n String parent"+count+" = \""+nodeMetaId+"\";");
		writer.write("\n String " + getParentOperationFacotrValueName() + count + "=null; ");
		writer.write("\n Object parenttotalbytes" + count + "=null;");
		writer.write("\n List " + getChildrenOperationFactorSetName() + count + "= new ArrayList();");
		
		// split reads one parent value from sdo, runs the operation over it and packs each virtual
		// child from the result table.
		if(model.equalsIgnoreCase("split"))
		{
			List<IMetaNode> virtual_children = node.getChildren();
			String type = metaData.getAttribute("type");
			type = (type == null||type.length()==0?"string":type);
			// Types starting with i, d or f are stringified and s is cast; any other type emits no
			// assignment, leaving the parent value null. A missing type counts as string.
			switch (type.toLowerCase().charAt(0)) {
			case 'i':
			case 'd':
			case 'f':
				writer.write("\n " + getParentOperationFacotrValueName() + count + " = String.valueOf(sdo.get(\""+mepToSDOXpath(nodeMetaId)+"\"));");
				break;
			case 's':
				writer.write("\n " + getParentOperationFacotrValueName() + count + " = ((String)sdo.get(\""+mepToSDOXpath(nodeMetaId)+"\"));");
				break;
			}
			writer.write("\n parenttotalbytes" + count + " = " + getParentOperationFacotrValueName() + count + ";");
			
			generateOperation(node,operationClazz,codeGenerator,virtual_children,"sdo");
			
			// Captured before the loop because each packMetaData call increments count, while the
			// result table keeps the pattern's own number.
			String sourceName = getPatternOperationReturnHashtableName()+count;
			for(IMetaNode child:virtual_children)
			{
				// Passing bePattern as true makes each child be read from the result table by its
				// metadata id.
				packMetaData(child,true,sourceName,"");
			}
		}
		else if(model.equalsIgnoreCase("combination"))
		{
			// combination gathers factors from each child. A child without columns adds one value.
			// A child with columns adds one value per column when multSplit is true, or else one
			// list per column holding that column's value from every element of its SDO array.
			List<IMetaNode> child = node.getChildren();
			for(IMetaNode childItem :child)
			{
				List<IMetaNode> columns = childItem.getChildren();
				if(columns.size()>0){
					String multSplit = childItem.getAttributes().getProperty("multSplit");
					if(multSplit!=null&& "true".equalsIgnoreCase(multSplit))
					{
						for(int i=0;i<columns.size();i++)
						{	
							IMetaNode column = columns.get(i);
							Properties attributes = column.getAttributes();
							String medatadataid = attributes.getProperty("metadataid");
							String mepToSDOXpath = MetaStructHelper.getXpath(column,fixRoot);
							if(medatadataid != null && medatadataid.trim().length()>0)
							{
								mepToSDOXpath =  mepToSDOXpath(column.getMetaData().getMetaDataID());
								String index = attributes.getProperty("arraymappingindex");
								if(index != null && index.trim().length()>0){
									mepToSDOXpath = MetaStructHelper.mepToSDOWithIndex(mepToSDOXpath, index);
								}
								
							}	
							writer.write("\n " + getChildrenOperationFactorSetName() + count + ".add(sdo.get(\""+mepToSDOXpath+"\"));");
						}
						
					}
					else{
					
						for(int i=0;i<columns.size();i++)
						{	
							IMetaNode column = columns.get(i);
							String medatadataid = column.getAttributes().getProperty("metadataid");
							
							String mepToSDOXpath = MetaStructHelper.getXpath(column,fixRoot);
							if(medatadataid != null && medatadataid.trim().length()>0){
								mepToSDOXpath =  mepToSDOXpath(column.getMetaData().getMetaDataID());
							}
							// Example: column path "a/b/c" gives array path "a/b" and runtime path
							// "a/b[#]/c", so at i=2 the generated loop reads "a/b[2]/c". A missing
							// list yields an empty list of values.
							writer.write("\n String sourceArrayXpath"+count+"_"+i+" = \""+getRunntimeArrayInSDOPath(mepToSDOXpath) +"\";");
							String runtimepath = compileArrayXpath(mepToSDOXpath);
							
							writer.write("\n int size"+count+"_"+i+"=0;");
							writer.write("\n List list"+count+"_"+i+"= sdo.getList(sourceArrayXpath"+count+"_"+i+");");
							writer.write("\n if(list"+count+"_"+i+" != null){");
							writer.write("\n size"+count+"_"+i+" = list"+count+"_"+i+".size();");
							writer.write("\n }");
							writer.write("\n LinkedList values"+count+"_"+i+" = new LinkedList();");
							writer.write("\n for(int i=0;i<size"+count+"_"+i+";i++){");
							writer.write("\n Object value = sdo.get(\""+runtimepath+"\".replace(\"#\", String.valueOf(i)));");
							writer.write("\n values"+count+"_"+i+".add(value);");
							writer.write("\n }");
							writer.write("\n "+getChildrenOperationFactorSetName()+count+".add(values"+count+"_"+i+");");
						}
					}
					
				}
				else{
					
					Properties attributes = childItem.getAttributes();
					String medatadataid = attributes.getProperty("metadataid");
					
					String mepToSDOXpath = MetaStructHelper.getXpath(childItem,fixRoot);
					if(medatadataid != null && medatadataid.trim().length()>0)
					{
						mepToSDOXpath =  mepToSDOXpath(childItem.getMetaData().getMetaDataID());
						String index = attributes.getProperty("arraymappingindex");
						if(index != null && index.trim().length()>0){
							mepToSDOXpath = MetaStructHelper.mepToSDOWithIndex(mepToSDOXpath, index);
						}
					}
					writer.write("\n " + getChildrenOperationFactorSetName() + count + ".add(sdo.get(\""+mepToSDOXpath+"\"));");
				}
			}
			
			// With splitChar set, the operation's result for parentN is taken as a byte array and
			// written raw, optionally preceded by a length. Without splitChar, the node is packed
			// from the result table like a field.
			generateOperation(node,operationClazz,codeGenerator,child,"sdo");
			String lengthExpr = (node.getAttributes().getProperty("length_expr"));
			String splitChar = (node.getAttributes().getProperty("splitChar"));
			if(splitChar!= null){
				
				writer.write("\n byte[] _totalbytes_value" + (count) + "=(byte[])(" + getPatternOperationReturnHashtableName() + count + ".get(" + "parent" + count
						+ "));");
				
				if(lengthExpr !=null && lengthExpr.trim().length()>0){
					
					writer.write("\n String _length_str"+(count) + " = String.valueOf(_totalbytes_value" + (count) + ".length);");
					
					int beginindex = 2;//expression format is expr="${xxx}"
					int endindex = lengthExpr.length()-1;
					// Example: "${head/len}" yields "head/len", which is found under fixRoot; that
					// node's length attribute sets the prefix width.
					String lengthNodeXpath = lengthExpr.substring(beginindex,endindex);

					IMetaNode LengthNode = MetaStructHelper.findNode(lengthNodeXpath, fixRoot);
					String lengthattr = LengthNode.getAttributes().getProperty("length");
					// The zero-padded length is written only when it is no longer than the declared
					// width. A longer length writes no length prefix at all.
					writer.write("\n if(_length_str" + count + ".length() <= " + lengthattr + "){");
					writer.write("\n StringBuffer buffer"+count+" = new StringBuffer();");
					// Example: a width of 4 with 37 result bytes writes "0037" in UTF-8 before the
					// bytes.
					writer.write("\n for(int i"+count+"= 0;i"+count+"<"+lengthattr+"-_length_str"+count+".length()"+";i"+count+"++){");
					writer.write("\n buffer"+count+".append(\"0\");");
					writer.write("\n }");
					writer.write("\n out.write(buffer"+count+".append(_length_str"+count+").toString().getBytes(\"utf-8\"));");
					writer.write("\n }");
				}
				
				
				writer.write("\n out.write(_totalbytes_value" + (count) + ");");
				
				
			}
			else{
				// The hashtable name is built from count before packMetaData increments it.
				packMetaData(node,true,getPatternOperationReturnHashtableName()+count,"");
			}
		}
		else
		{
			String string = "unspport pattern !";
			log.error(string);
			throw new PatternOperationException(string);
		}

	}
	
	/**
	 * Puts [#] right after the path's parent part, for the generated loop to replace with each
	 * index; the path needs at least one '/'.
	 */
	public String compileArrayXpath(String desXpath){
		String desarrayxpath = desXpath.substring(0,desXpath.lastIndexOf("/"));
		return desXpath.replace(desarrayxpath, desarrayxpath+"[#]");
	}
	
	/**
	 * Returns everything before the last '/', which is the path of the SDO list whose elements the
	 * column is read from.
	 */
	public String getRunntimeArrayInSDOPath(String desXpath){
		return desXpath.substring(0,desXpath.lastIndexOf("/"));
	}
	
	/**填充表达式属性中的数组下标
	 */
	protected String arrayExpressionFillIndex(String expression,String xpathInInter)
	{
		// When the expression holds "[*", every '*' is replaced with the text inside the last
		// brackets of xpathInInter, which must then contain brackets. Example: xpath
		// a/b["+i1+"]/c, already converted by compositeRuntimeXpath, turns ${a/b[*]/x} into
		// ${a/b["+i1+"]/x}, so the emitted operate call splices in the loop index. A null or empty
		// expression is returned as is.
		if(expression != null)
		{
			if(expression.length()>0)
			{
				if(expression.indexOf("[*")!=-1)
				{
					int right = xpathInInter.lastIndexOf("]");
					int left = xpathInInter.lastIndexOf("[");
					String index = xpathInInter.substring(left+1,right);
					// Replaces within each comma-separated part and rejoins them with commas;
					// split drops trailing empty parts.
					if(expression.indexOf(",")!=-1){
						StringBuilder builder = new StringBuilder();
						String exps[] = expression.split(",");
						for(String exp:exps){
							builder.append(exp.replace("*", index)).append(",");
						}
						expression = builder.substring(0,builder.length()-1);
					}
					else{
						expression = expression.replace("*", index);
					}
				}
			}
		}
		return expression;
	}
	
}
