/*
 * Generates and compiles the Java source of a packer whose pack method turns a service data object
 * into a flat byte message. init must run first: it binds the metadata roots, picks the encoding
 * and wraps the base class's writer in a CodeTemplate; generator then writes the imports, the
 * class shell and the pack method, closes the writer and compiles the file. The pack body comes
 * from a recursive walk of the interface node tree, optionally split by a switch field into one
 * if-block per mode. Each leaf becomes a get-convert-format-write block, while arrays and
 * length-described groups become loops and byte buffers. The counters count, arrayVariableIndex
 * and outVVIndex keep every generated variable name unique inside the one pack method.
 */
package com.dc.governance.metadata.impls.generator.zx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.BasePackerGenerator;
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

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SDO2NZXPackerGenerator extends BasePackerGenerator implements
		IPackerGenerator {
	
	/**
	 * Logs generation-time problems; the generated class declares its own log separately.
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2NZXPackerGenerator.class);
	
	
	/**
	 * Node that header and transient xpaths are resolved against; _switch replaces it with each
	 * mode's single child before walking that mode.
	 */
	protected IMetaNode interf;
	
	/**
	 * init overrides this default with the interface's store-mode attribute; the value is spliced
	 * as a charset name into every getBytes call in the generated code.
	 */
	protected String encoding = "UTF-8";
	
	/**
	 * Incremented once per array node, so nested or sibling arrays get distinct sizeN, arrN and iN
	 * names in the generated method.
	 */
	private int arrayVariableIndex;
	
	/**
	 * Next free number for outvvN buffers opened by length-described groups; it is never reset, so
	 * names stay unique across switch modes.
	 */
	private int outVVIndex;
	
	private int proIndex;
	
	/**
	 * Bound to writer in init; copyProperties emits a generated variable, named by its first
	 * argument and built from the given attributes, which the generated format, countLength and
	 * pushbackfill calls then take.
	 */
	private CodeTemplate code;

	@Override
	public void init(IMetaNode sdoStruct, IMetaNode struct,
			String javaFileName) throws IOException {
		// Must run before generator; code can wrap writer only after super.init() has run, which
		// is why the CodeTemplate is built last.
		sdoRoot = sdoStruct;
		interf = struct;
		String property = struct.getAttributes().getProperty("store-mode");
		// Only a null store-mode keeps the current encoding; any other value, even a blank one,
		// replaces it.
		encoding = property==null?encoding:property;
		this.javaFileName = javaFileName;
		super.init();
		code = new CodeTemplate(writer);
	}


	
	@Override
	protected void generateCommonImportDeclare() throws IOException {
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
		writer.write("\n import com.dc.esb.container.log.MyLog;");
		writer.write("\n import com.dc.governance.metadata.impls.util.ASCII2CharHelper;");
	}


	
	@Override
	public boolean generator() throws GenerationException {
		// Writing and compiling sit in separate try blocks: the finally closes the writer whether
		// or not writing failed, and compilation is reached only when the whole source was
		// written, since any write failure has already been rethrown.
		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName
					+ " extends AbstractPacker implements IPacker{");
			writer.write("\n private static  MyLog log = MyLogHelper.getFactory().getLog("+ javaFileName + ".class);");
			writer.write("\n private String encoding = \"utf-8\";");

			generatorPackMethod();
			writer.write("\n }");
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new GenerationException(e);
		} finally {
			try {
				// If close fails while a write exception is propagating, this GenerationException
				// replaces the earlier one.
				writer.close();
			} catch (IOException e) {
				throw new GenerationException(e);
			}
		}
		try{
			// Any compile failure is wrapped so callers see only GenerationException, and true is
			// returned only after a successful compile.
			JavaCompiler.compile(JAR_PATH, javaFileName);
		} catch(Exception e){
			e.printStackTrace();
			throw new GenerationException(e);
		}
		return true;
	}
	
	protected void generatorPackMethod() throws IOException, GenerationException {
		
		// The emitted pack appends all field bytes to the local stream out, and any exception
		// inside it, including the PackerExceptions thrown by generated checks, is rewrapped as
		// PackerException; the stream is closed in a finally.
		writer
				.write("\n public byte[] pack(IServiceDataObject sdo) throws PackerException{");
		writer.write("\n byte[] msg = null;");
		writer
				.write("\n ByteArrayOutputStream out = new ByteArrayOutputStream();");
		writer.write("\n try{");
		_switch();
		writer.write("\n msg = out.toByteArray();");
		writer.write("\n out.flush();");
		// backfill receives the complete message, after every pushbackfill call emitted by the
		// field code has run.
		writer.write("\n msg = backfill(sdo,msg);");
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
	
	
	protected void  _switch() throws IOException, GenerationException{
		String switchField = null;
		// A non-blank switch field name makes the packer choose one layout per message at runtime;
		// otherwise the whole interface is walked unconditionally.
		switchField = SwitchFieldHelper.getSwitchFieldName(interf);
		if(switchField!=null && switchField.trim().length()!=0){
			// The generated code reads the switch value from the sdo using the field name as path
			// and casts it to String; a missing value aborts packing with a PackerException.
			writer.write("\n Object retValueObj = null;");
			writer.write("\n if(retValueObj == null){");
			getSwitchFieldValue(switchField);
			writer.write("\n }");
			writer.write("\n if(retValueObj == null){");
			writer.write("\n throw new PackerException(\"there is no switch key with name "+switchField+" in context and sdo\");");
			writer.write("\n }");
			writer.write("\n String retValueInContext =(String)retValueObj;");
			
			Map<String,IMetaNode> modes = SwitchFieldHelper.getModes(interf);
			Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
			// Each mode key becomes its own if-block that compares the runtime value with the key
			// literally, so a value matching no key writes no field bytes.
			for(Map.Entry<String,IMetaNode>entry : entrySet){
				String fieldValue = entry.getKey();
				IMetaNode switchNode = entry.getValue();
				writer.write("\n if(retValueInContext.equals(\"" + fieldValue + "\")){");
				List<IMetaNode> children = switchNode.getChildren();
				// A mode node may hold at most one child; more than one aborts generation.
				if(children.size()>1){
					String string = "node named "+switchNode.getMetaNodeName()+ " must have only one child named fixmessage";
					log.error(string);
					throw new GenerationException(string);
				}
				// interf moves to that child so xpath lookups inside this mode resolve against it,
				// while the walk itself starts at the mode node with an empty xpath and no output
				// buffer.
				interf = children.get(0);
				_traversalInterf(switchNode,"","");
				writer.write("\n }");
			}
		}else{//no switch
			_traversalInterf(interf, "","");
		}
	}

	private void getSwitchFieldValue(String xpath) throws IOException {
		writer.write("\n  retValueObj = "+ "sdo" + ".get(\"" + xpath+"\");");
	}
	
	/**
	 * Dispatch order matters: a pattern attribute wins over everything, then nodes with metadata
	 * become arrays or single fields, and nodes without metadata become arrays, sdo header fields,
	 * transient fields or plain groups whose children are walked. xpath carries the indexed path
	 * of the enclosing array loop (empty at the top), and outputVariable names the enclosing
	 * length buffer that child bytes must also be written to.
	 */
	private void _traversalInterf(IMetaNode node,String xpath, String outputVariable) throws IOException, GenerationException {
		IMetaData metaData = node.getMetaData();
		Properties attributes = node.getAttributes();
		String isSdoheader = attributes.getProperty("isSdoHeader","false");
		boolean sdoHeader = Boolean.parseBoolean(isSdoheader);
		
		Properties attrs = attributes;
		String type = attrs.getProperty("type");
		String pattern = attrs.getProperty("pattern");
		List<IMetaNode> children = node.getChildren();
		if(pattern!=null && pattern.length()!=0){
			patternOperate(node,pattern);
		}else if(metaData!=null){
			String metaDataName = metaData.getMetaDataID();
			// The node's own type attribute overrides the metadata type; only a blank one falls
			// back.
			if(type==null || type.trim().length()==0){
				type = metaData.getAttribute("type");
			}
			if(type!=null && type.equalsIgnoreCase("array")){//array
				dealArray(node, xpath, attrs, metaData.getMetaDataID(), children,outputVariable);
			}else{
				if(!sdoHeader){
					// Inside an array loop the metadata's SDO path is rebased onto the loop's
					// indexed path. Example: incoming body/list[i1] strips to body/list, so
					// metadata path body/list/name becomes body/list[i1]/name, which
					// compositeRuntimeXpath then turns into body/list["+i1+"]/name for the
					// generated string literal.
					if(xpath!=null&&xpath.trim().length()>0){
						String pathWithIndex = xpath;
						String temp = removeIndex(xpath);
						xpath = mepToSDOXpath(metaDataName);
						xpath = xpath.replace(temp,pathWithIndex);
						
					}else{
						xpath = mepToSDOXpath(metaDataName);
						String indexAttr = attrs.getProperty("arraymappingindex");
						if(indexAttr!=null){
							xpath = MetaStructHelper.mepToSDOWithIndex(xpath,indexAttr);
						}
					}
				}else{
					//获取sdoHeader的xpath。
					String sdoheaderPath = MetaStructHelper.getXpath(node, interf);
					xpath = sdoheaderPath;
				}
				if(xpath!=null){
					xpath = compositeRuntimeXpath(xpath);
				}
				// bePattern is false here, so the value is read from sdo by the computed xpath
				// rather than by metadata id.
				packMetaData(node, false, "sdo", xpath, outputVariable);
			}
		} else{
			if(type!=null && type.equalsIgnoreCase("array")){//array
				dealArray(node,xpath, attrs, null, children,outputVariable);
				return;
			}
			if(sdoHeader){
				//获取sdoHeader的xpath。
				String sdoheaderPath = MetaStructHelper.getXpath(node, interf);
				// Header paths come from the node's position under interf; the index-free form of
				// the incoming loop path is swapped for the indexed one, so headers inside arrays
				// read the current element.
				xpath = sdoheaderPath.replace(MappingHelper.filterIndex(xpath), xpath);
				if(xpath!=null){
					xpath = compositeRuntimeXpath(xpath);
				}
				packSDOHeader(node, "sdo",xpath);
			}else if(isTransient(node)){
				xpath = MetaStructHelper.getXpath(node, interf);
				packTransient(node, "sdo",xpath);
			}
			// A lengthdesc attribute names a node holding this group's length: the children write
			// into a fresh outvvN buffer as well as out, and once they are done the buffer's bytes
			// are counted, pushed for backfill at the named node's begin_index and end_index, and
			// their raw count is stored in the sdo under the lengthdesc name.
			String lengthDesc = attributes.getProperty("lengthdesc");
			String outVV = outputVariable;
			// vvIndex is taken before the increment, so the buffer outvvN and the _proN, _resultN
			// and orignalN names below share one number.
			int vvIndex = outVVIndex;
			boolean needCount = lengthDesc!=null&&lengthDesc.trim().length()>0;
			if(needCount){
				outVV = "outvv"+(outVVIndex++);
				writer.write("\n ByteArrayOutputStream " + outVV + " = new ByteArrayOutputStream();");
			}
			// Children receive the new buffer when lengthdesc is set, and the block below forwards
			// its bytes outward; otherwise they receive the caller's buffer directly.
			for(IMetaNode lne : children){
				_traversalInterf(lne,xpath,outVV);
			}
			if(needCount){
				// The length node is looked up by name in the current interf and must carry both
				// begin_index and end_index; either one missing or blank aborts generation.
				IMetaNode lnode = MetaStructHelper.findNode(lengthDesc, interf);
				Properties lattributes = lnode.getAttributes();
				String bi = lattributes.getProperty("begin_index");
				String ei = lattributes.getProperty("end_index");
				if(bi==null || bi.trim().length()==0 || ei== null || ei.trim().length()==0){
					throw new GenerationException("node named ["+lnode+"] has no attr begin_index or end_index");
				}
				writer.write("\n "+outVV+".flush();");
				// These names carry the number of this node's outvv buffer, so a nested lengthdesc
				// node does not declare the same names.
				String proVV = "_pro" + vvIndex;
				String bb = "_result"+vvIndex;
				code.copyProperties(proVV, lattributes);
				writer.write("\n byte[] orignal"+vvIndex+" = "+outVV+".toByteArray();");
				// The enclosing lengthdesc node counts these bytes too.
				if(outputVariable!=null&&outputVariable.trim().length()>0){
					writer.write("\n "+outputVariable+".write(orignal"+vvIndex+");");
				}
				writer.write("\n byte[] "+bb+" = countLength(orignal"+vvIndex+","+proVV+");");
				writer.write("\n "+outVV+".close();");
				writer.write("\n pushbackfill(" + bb + ","+bi+","+ei+");");
				// The sdo receives the raw byte count of the group, not the bytes produced by
				// countLength.
				writer.write("\n sdo.set(\"" + lengthDesc + "\",orignal"+vvIndex+".length);");
			}
		}	
	}
	
	

	/**
	 * True only for a leaf with no metadataid and an isSdoHeader flag that is absent or false in
	 * any case; for example isSdoHeader="FALSE" with no children qualifies, while a node with one
	 * child does not.
	 */
	private boolean isTransient(IMetaNode node) {
		Properties attr = node.getAttributes();
		String mid = attr.getProperty("metadataid");
		String isSdoHeader = attr.getProperty("isSdoHeader");
		return mid==null&&(isSdoHeader==null||isSdoHeader.equalsIgnoreCase("false"))&&node.getChildren().size()==0;
	}

	@SuppressWarnings("unchecked")
	private void dealArray(IMetaNode node, String xpath, Properties attributes, String metaDataName, List<IMetaNode> children,String outVariable) throws IOException, GenerationException {
		// The array path is the metadata's SDO path when an id is given, else the node's position
		// under interf; inside an outer loop it is rebased onto the outer indexed path just as
		// single fields are.
		String pathWithIndex;
		if(xpath!=null && xpath.trim().length()>0){
			pathWithIndex = xpath;
			
			if(metaDataName==null){
				xpath = MetaStructHelper.getXpath(node,interf);
			}else{
				xpath = mepToSDOXpath(metaDataName);
			}
			
			String old = removeIndex(pathWithIndex);
			xpath = xpath.replace(old,pathWithIndex);
			
		}else{
			if(metaDataName==null){
				xpath = MetaStructHelper.getXpath(node,interf);
			}else{
				xpath = mepToSDOXpath(metaDataName);
			}
		}
		// Only the last bracket pair gets rewritten, because earlier pairs were already converted
		// when the outer loop computed its own path.
		xpath = compositeRuntimeXpath(xpath);
		
		// The generated code treats a null list as empty, so the loop body runs zero times instead
		// of failing.
		arrayVariableIndex++;
		writer.write("\n int size"+arrayVariableIndex+" = 0;");
		//根据metadataid在sdo中获取array属性
		writer.write("\n List arr"+arrayVariableIndex+" = "+"sdo"+".getList(\""+xpath+"\");");
		writer.write("\n if(arr"+arrayVariableIndex+" != null){");
		writer.write("size"+arrayVariableIndex+" = arr"+arrayVariableIndex+".size();}");
			writer.write("\n for (int i"+arrayVariableIndex+" = 0; i"+arrayVariableIndex+" < size"+arrayVariableIndex+"; i"+arrayVariableIndex+"++) {");

			// Children get the unconverted [iN] suffix; they rebase their own paths onto it and
			// convert this last pair themselves. Example: body/list with arrayVariableIndex 1
			// gives body/list[i1].
			String childXpath = xpath +"["+"i"+arrayVariableIndex+"]";
			for(IMetaNode iMetaNode:children){
				// Children inherit the caller's output buffer, so each element's bytes count
				// toward any enclosing length group.
				_traversalInterf(iMetaNode,childXpath,outVariable);
			}
		
		writer.write("\n}");
	}

	/**
	 * 将编辑态的XPath变换为运行态，即将[#]变为["+#+"]
	 * @param xpath
	 * @return
	 */
	protected String compositeRuntimeXpath(String xpath) {
		// Example: a/b[i1]/c gives a/b["+i1+"]/c, which inside the generated get("...") literal
		// concatenates the loop index at runtime; null or a path without ] is returned as is.
		String result = xpath;
		if(xpath!=null&&xpath.indexOf("]")!=-1){
			int lastBegin = xpath.lastIndexOf("[");
			int lastEnd = xpath.lastIndexOf("]");
			String prefix = xpath.substring(0,lastBegin);
			String mid = xpath.substring(lastBegin+1, lastEnd);
			String profix = xpath.substring(lastEnd+1);
			result = prefix+"[\"+"+mid+"+\"]"+profix;
		}
		return result;
	}

	protected String removeIndex(String xpath) {
		// Each pass cuts from the first [ to the first ], so a/b[i1]/c[i2] becomes a/b/c; a path
		// without [ is returned unchanged.
		int idx = 0;
		while ((idx = xpath.indexOf("[")) != -1) {
			String parentPath = xpath.substring(0,idx);
			int endidx = xpath.indexOf("]");
			xpath = parentPath + xpath.substring(endidx + 1);
		}
		return xpath;
	}
	
	
	private void packSDOHeader(IMetaNode metaNode,String sourceName,String xpath) throws IOException{
		//若是按照位置截取的，就不接着生成了，由拼包自动生成
		String is_length_of_body = metaNode.getAttributes().getProperty("is_body_length");
		// The early return comes before count is incremented, so no valueN names are used up.
		if(is_length_of_body!=null&&is_length_of_body.equalsIgnoreCase("true")) return;
		count++;
		String expression = metaNode.getAttributes().getProperty("expression");
		// With an expression the value comes from the generated operate call and a type attribute
		// is required; without one it is read from sdo, using the node's position under interf
		// when no path was passed.
		if(expression!=null&&expression.trim().length()>0){
			String type = metaNode.getAttributes().getProperty("type","null");
			if(type.equals("null")){
				throw new IOException(metaNode+" has no attribute named type!");
			}
			writer.write("\n Object value"+count+"= operate(sdo,\""+type+"\",\""+CodeTemplate.escapeLiteral(expression)+"\");");
		}else{
			if(xpath==null||xpath.trim().length()==0){
				xpath = MetaStructHelper.getXpath(metaNode,interf);
			}
			writer.write("\n Object value"+count+" = "+ sourceName + ".get(\"" + xpath +"\");");
		}
		dictMapping(metaNode,"value"+count);
		// Header fields pass no output buffer, so their bytes go only to out and never into an
		// enclosing length group.
		processFieldData(metaNode,metaNode.getMetaData(),null);
	}
	
	private void packTransient(IMetaNode metaNode,String sourceName,String xpath) throws IOException{
		count++;
		Properties attributes = metaNode.getAttributes();
		String expression = attributes.getProperty("expression");
		// Unlike headers, a transient field with an expression is not evaluated here: it gets an
		// empty value and its attributes go to pushbackfill, so a placeholder is written now and
		// the generated pack hands the finished message to backfill afterwards.
		if(expression!=null&&expression.trim().length()>0){
			String type = attributes.getProperty("type","null");
			if(type.equals("null")){
				throw new IOException(metaNode+" has no attribute named type!");
			}
			writer.write("\n Object value"+count+"= \"\";");
			String proVV = "_pppp" + count;
			code.copyProperties(proVV, attributes);
			writer.write("\n pushbackfill("+proVV+");");
		}else{
			if(xpath==null||xpath.trim().length()==0){
				xpath = MetaStructHelper.getXpath(metaNode,interf);
			}
			writer.write("\n Object value"+count+" = "+ sourceName + ".get(\"" + xpath +"\");");
		}
		dictMapping(metaNode,"value"+count);
		processFieldData(metaNode,metaNode.getMetaData(),null);
	}
	
	private void packMetaData(IMetaNode metaNode, boolean bePattern,String sourceName,String xpath, String outputVariable)
	throws IOException {
		//若是按照位置截取的，就不接着生成了，在内部自动生成
		String is_length_of_body = metaNode.getAttributes().getProperty("is_body_length");
		if(is_length_of_body!=null&&is_length_of_body.equalsIgnoreCase("true")) return;
		// count is bumped once per field here and read again by dictMapping and processFieldData,
		// so nothing may increment it in between or the valueN, allbytesN and valueBytesN names
		// would not match.
		count++;
		IMetaData metaData2 = metaNode.getMetaData();
		String metaDataId = metaData2.getMetaDataID();
		String expression = metaNode.getAttributes().getProperty("expression");
		if(expression!=null&&expression.trim().length()>0){
			String type = metaNode.getAttributes().getProperty("type","null");
			// For an expression the node type wins and the metadata type is the fallback, the
			// reverse of processFieldData's precedence.
			type =type.equals("null")?metaData2.getAttribute("type"):type;
			writer.write("\n Object value"+count+"= operate(sdo,\""+type+"\",\""+CodeTemplate.escapeLiteral(expression)+"\");");
		}else{
			if(xpath==null||xpath.trim().length()==0){
				xpath = mepToSDOXpath(metaDataId);
			}
			// bePattern selects a lookup by metadata id instead of xpath; the walk in this class
			// passes false.
			if(!bePattern)
				writer.write("\n Object value"+count+" = "+ sourceName + ".get(\"" + xpath +"\");");
			else
				writer.write("\n Object value"+count+" = "+ sourceName + ".get(\"" + metaDataId +"\");");
		}
		dictMapping(metaNode,"value"+count);
		processFieldData(metaNode,metaData2,outputVariable);
	}

	private void dictMapping(IMetaNode node, String valueVariableName) throws IOException{
		Properties nodeAttrs = node.getAttributes();

		String source_dict = nodeAttrs.getProperty("source_dict");
		String dest_dict = nodeAttrs.getProperty("dest_dict");
		
		// A missing source_dict or dest_dict becomes an empty string in the generated dictmapping
		// call, which reassigns the value variable in place.
		source_dict = source_dict == null?"":source_dict;
		dest_dict = dest_dict == null?"":dest_dict;
		
		writer.write("\n "+valueVariableName+"= dictmapping("+valueVariableName+", \""
				+source_dict+"\", \""+dest_dict+"\");");
	}

	private void processFieldData(IMetaNode metaNode, IMetaData metaData2, String outputVariable) throws IOException,
			NumberFormatException {
		// The generated code replaces null or the text "null" with an empty string before
		// conversion, so an absent field is packed as empty.
		writer.write("\n if(value"+count+" == null || value"+count+".equals(\""+null+"\"))");
		writer.write("\n value"+count+"=\"\";");
		Properties attributes = metaNode.getAttributes();
		String type = attributes.getProperty("type");
		// When metadata exists its type overrides the node type even if it is null, while the node
		// length overrides the metadata length only when non-blank.
		if(metaData2!=null){
			type = metaData2.getAttribute("type");
		}
		String variableFlag = attributes.getProperty("variable_flag","0");
		String lengthDesc  = attributes.getProperty("length");
		if(metaData2!=null){
			lengthDesc = lengthDesc == null||lengthDesc.trim().length()==0?metaData2.getAttribute("length"):lengthDesc;
		}
		if(type!=null && lengthDesc!=null){
			// The length must parse as an integer, otherwise NumberFormatException escapes
			// generation.
			int length = Integer.parseInt(lengthDesc);
			Properties attributes2 = new Properties();
			if(metaData2!=null){
				attributes2 = metaData2.getAttributes();
			}
			// variable_flag 0 means fixed format: the raw bytes from object2bytes go to the
			// generated format call together with the node attributes merged over the metadata
			// attributes.
			if(variableFlag.equals("0")){
				String lowerCase = type.toLowerCase();
				if(lowerCase.equalsIgnoreCase("ascii"))
					length*=2;
				writer.write("\n byte[] valueBytes"+count+" = null;");
				object2bytes(lowerCase,attributes,attributes2);
				Properties formatP = merge(attributes,attributes2);
				String proVV = "pppp" + count;
				code.copyProperties(proVV, formatP);
				writer.write("\n valueBytes"+count+" = format(allbytes"+count+","+proVV+");");
			}else if(variableFlag.equals("2")||variableFlag.equals("3")){
				// A decimal length prefix of variable_flag digits, as the parser reads it, then
				// the value.
				object2bytes(type.toLowerCase(),attributes,attributes2);
				// For ascii the prefix carries half of allbytes' length. Example: flag 2 and 12
				// converted bytes of a string field give the result of getLenStr(12,2) followed by
				// those 12 bytes.
				writer.write("\n byte[] length"+count+" = FixHelper.getLenStr(allbytes"+count+".length"+(type.equalsIgnoreCase("ascii")?"/2":"")+","+variableFlag+").getBytes(\""+encoding+"\");");
				writer.write("\n byte[] valueBytes"+count+" = new byte[length"+count+".length+allbytes"+count+".length];");
				writer.write("\n System.arraycopy(length"+count+",0,valueBytes"+count+",0,length"+count+".length);");
				writer.write("\n System.arraycopy(allbytes"+count+",0,valueBytes"+count+",length"+count+".length,allbytes"+count+".length);");
			}
			// Bytes go to the enclosing length buffer when there is one and then to out, so
			// grouped fields are both counted and present in the message.
			if(outputVariable!=null&&outputVariable.trim().length()>0){
				writer.write("\n "+outputVariable+".write(valueBytes"+count+",0,valueBytes"+count+".length);");
			}
			writer.write("\n out.write(valueBytes"+count+",0,valueBytes"+count+".length);");
		}else{
			if(metaData2!=null){
				String metaDataId = metaData2.getMetaDataID();
				throw new IOException(metaDataId +" has no attribute "+ "type" +" or "+"length");
			}else{
				throw new IOException(metaNode +" has no attribute "+ "type" +" or "+"length");
			}
		}
	}
	
	/**
	 * Either attribute set may declare the date type; the metadata set may be null.
	 */
	private boolean isDateType(Properties nodeAttrs, Properties metadataAttrs) {
		String type = (String) nodeAttrs.get("type");
		if(type!=null && type.equalsIgnoreCase("date")) return true;
		if(metadataAttrs!=null){
			type = (String) metadataAttrs.get("type");
			if(type!=null&&type.equalsIgnoreCase("date")) return true;
		}
		return false;
	}
	private void object2bytes(String lowerCase, Properties nodeAttrs, Properties metadataAttrs) throws  IOException{
		// allbytesN starts empty, so a failed date format or an unsupported type still leaves a
		// defined, empty array.
		writer.write("\n byte[] allbytes"+count+" = new byte[0];");
		String formatAttr = nodeAttrs.getProperty("format");
		String storeMode = nodeAttrs.getProperty("store-mode");
		// A format attribute takes precedence over store-mode and type conversion: dates use
		// SimpleDateFormat, anything else uses String.format with the value as its only argument.
		if(formatAttr!=null && formatAttr.trim().length()>0){
			if(isDateType(nodeAttrs,metadataAttrs)){
				writer.write("\n try{");
				writer.write("\n allbytes"+count+" = new SimpleDateFormat(\"" + formatAttr + "\").format(value"+count+").getBytes(\""+encoding+"\");");
				writer.write("\n }catch(Throwable e){");
				writer.write("\n log.info(\"parse date field failed!\");");
				writer.write("\n}");
			}else{
				writer.write("\n allbytes"+count+" = String.format(\"" + formatAttr + "\", value"+count+").getBytes(\""+encoding+"\");");
			}
		}else{
			if(isDateType(nodeAttrs,metadataAttrs)){
				log.error("Node named [" + nodeAttrs.getProperty("name")+ "] is date type without format attr!");	
			} 
			// store-mode delegates conversion to the named data store mode; the data type gets the
			// node's own attributes when they include a length, else the node attributes merged
			// over the metadata.
			if(storeMode != null){				
				writer.write("IDataStoreMode storeMode"+count+"=null;");		//storeMode
				writer.write("\n storeMode"+count+"= DataStoreModeConfigImpl.getInstance().geMetadataMode(\"" + storeMode + "\");");
				if(nodeAttrs.containsKey("length")){
					code.copyProperties("attrs"+count, nodeAttrs);
				}else if(metadataAttrs!=null){
					code.copyProperties("attrs"+count, merge(nodeAttrs,metadataAttrs));
				}else{
					log.error("attribute named length of metanode and metadata are both null!");
				}
				writer.write("\n MetaDataDataType dataType"+count+" = new MetaDataDataType(\"" + lowerCase + "\",attrs"+count+");");
				writer.write("\n allbytes"+count+" = storeMode"+count+".toBytes(value"+count+",dataType"+count+");");
				
			}else if(lowerCase.equals("string") || lowerCase.equalsIgnoreCase("char")){
				writer.write("\n allbytes"+count+" = ((String)value"+count+").getBytes(\""+encoding+"\");");
			}else if(lowerCase.equals("int") || lowerCase.equals("float") || lowerCase.equals("double") || lowerCase.equals("long")){
				writer.write("\n allbytes"+count+" = String.valueOf(value"+count+").getBytes(\""+encoding+"\");");
			}else if(lowerCase.equalsIgnoreCase("ascii")){
				writer.write("\n allbytes"+count+" = ASCII2CharHelper.char2asciiHex(((String)value"+count+").getBytes(\""+encoding+"\"));");
			}else if(lowerCase.equalsIgnoreCase("binary")){
				writer.write("\n allbytes"+count+" = BinaryConvert.binary2bcd((String)value"+count+");");
			}else if(lowerCase.equalsIgnoreCase("date")){
				writer.write("\n allbytes"+count+" = value"+count+".toString().getBytes(\""+encoding+"\");");
			}else{
				log.error("unsupport metadata type "+lowerCase);
			}
		}
		
	}
	
	/**
	 * Copies node entries into metaAttrs and returns that same object, so node values win on
	 * duplicate keys and the Properties passed second is changed.
	 */
	private Properties merge(Properties nodeAttrs, Properties metaAttrs) {
		if(nodeAttrs != null){
			Set<Map.Entry<Object,Object>> entrySet = nodeAttrs.entrySet();
			for(Map.Entry<Object,Object> entry :entrySet){
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put(key, value);
			}
		}
		return metaAttrs;
	}
	
	/**
	 * Drops the last two segments to find the array path and marks it with [#]:
	 * root/list/item/name gives root/list[#]/item/name. replace affects every occurrence, and a
	 * path with fewer than two slashes throws StringIndexOutOfBoundsException.
	 */
	public String compileArrayXpath(String desXpath) {
		String desarrayxpath = desXpath.substring(0,desXpath.lastIndexOf("/"));
		desarrayxpath = desarrayxpath.substring(0,desarrayxpath.lastIndexOf("/"));
		return desXpath.replace(desarrayxpath, desarrayxpath+"[#]");
	}
	
	/**
	 * Returns the same array path without the marker; root/list/item/name gives root/list.
	 */
	public String getRunntimeArrayInSDOPath(String desXpath) {
		String desarrayxpath = desXpath.substring(0,desXpath.lastIndexOf("/"));
		desarrayxpath = desarrayxpath.substring(0,desarrayxpath.lastIndexOf("/"));
		return desarrayxpath;
	}
	/**
	 * The override has no body, so a node with a pattern attribute, and everything beneath it,
	 * produces no generated code.
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {
	}

}
