/*
 * Generates, then compiles, the Java source of a packer class whose pack method reads values from
 * a service data object and copies them into nested maps and lists shaped like the JCO tree.
 * generator writes the class shell. generatorPackMethodBody declares the out map and walks
 * jcoDataRoot through _traversal, which hands each node to dealTable, dealStructure or dealField.
 * Those methods write code straight to the inherited writer and recurse, passing down the SDO
 * xpath built so far and the name of the generated map that receives the node. The counters count
 * and arrayVariableIndex keep growing through the whole walk so generated variable names stay
 * unique, and init must run before generator.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

//因为SDO结构由META生成，所以动态执行时取SDO中的值直接根据META中的xpath是没问题的
//但JCO中的xpath是动态的，比较难处理，所以用Map+List来组织结构，而不是用JCOXpath
public class SDO2JcoDataPackerGenerator extends BasePackerGenerator{

	private static MyLog log = MyLogHelper.getFactory().getLog(SDO2JcoDataPackerGenerator.class);
	
	/**
	 * Matched case-insensitively against a node's "type" attribute in _traversal; any other
	 * non-null type is handled as a field.
	 */
	public static String TYPE_STRUCTURE = "is_struct";
	public static String TYPE_TABLE = "array";
	
	//JCO文件结构树，提供结构和META路径
	protected IMetaNode jcoDataRoot;
	private CodeTemplate code;
	/**
	 * Numbers the generated list, size, tableData, loop index and rowdata variables of each table;
	 * nothing shown resets it, so tables in one generated class never share names.
	 */
	protected int arrayVariableIndex;


	public void init(IMetaNode sdoRoot, IMetaNode jcoDataRoot, String javaFileName)
			throws IOException {
		// These are assigned before super.init() so they are in place while it runs; the template
		// is then built on the writer that exists after that call.
		this.sdoRoot = sdoRoot;
		this.javaFileName = javaFileName;
		this.jcoDataRoot = jcoDataRoot;
		super.init();
		code = new CodeTemplate(writer);
	}

	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();		
		writer.write("\n import com.dc.governance.metadata.impls.runtime.*;");
		//写入MAP
		writer.write("\n import java.util.Map;");
		writer.write("\n import java.util.HashMap;");
		//写入CONTEXT
		writer.write("\n import com.dc.esb.container.core.sclite.IBaseContext;");
		//写入表格
		writer.write("\n import java.util.ArrayList;");
		writer.write("\n import java.util.List;");
	}
	
	
	public boolean generator() throws GenerationException {
		try{
			generateCommonImportDeclare();    
			writer.write("\n public class " + javaFileName + " extends AbstractPackerExtends {");
			// Generated signature: the produced class takes the SDO and an optional context, and
			// any exception in its body is rethrown as PackerException.
			writer.write("\n public byte[] pack(IServiceDataObject sdo,IBaseContext context) throws PackerException{");
			writer.write("\n try{ ");
			generatorPackMethodBody();
			//写结尾
			writer.write("\n }catch(Exception e){");
			writer.write("\n throw new PackerException(e);");
			writer.write("\n }");
			writer.write("\n}");
			writer.write("\n}");
			writer.flush();
		}catch(IOException e) {
			log.error("SDOPackerGenerator generate failed.", e);
			throw new GenerationException(e);
		}
		finally {
			try {
				// The finally block closes the writer whether writing succeeded or failed; a close
				// failure is also turned into GenerationException.
				writer.close();
			}
			catch(IOException e) {
				throw new GenerationException(e);
			}
		}
		//编译成版本
		try{
			// Compilation is reached only after the source was fully written, flushed and closed;
			// any compile error becomes GenerationException.
			JavaCompiler.compile(JAR_PATH,javaFileName);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			throw new GenerationException(e);
		}
	}
	
	protected void generatorPackMethodBody() throws IOException,PatternOperationException{
		
		// out is the root map that receives top-level fields, structures and tables whenever the
		// enclosing map name is null.
		writer.write("\n Map<String, Object> out = new HashMap<String, Object>();");
		_traversal(jcoDataRoot, "",null);
		//存context
		writer.write("\n  if(context!=null){");
		writer.write("\n  \t\tcontext.setLocalizedValue(\"originalData\", out);");
		writer.write("\n  }");
		//返回res
		writer.write("\n return null;");
	}
	

	
	//从SDO取值
	protected void _traversal(IMetaNode node,String xpath,String outMap) throws IOException {
		Properties nodeAttr= node.getAttributes();
		IMetaData metaData = node.getMetaData();
		
		//有直接标识就直接用，不然从METADATA验证
		String type = nodeAttr.getProperty("type");
		if(metaData!=null){
			String metadtaid=metaData.getMetaDataID();
			if(type==null){
				
				type = metaData.getAttribute("type");	
			}
			if(type!=null){
				if(type.equalsIgnoreCase(TYPE_TABLE)){
					dealTable(node,xpath,outMap);
				}else if(type.equalsIgnoreCase(TYPE_STRUCTURE)){
					dealStructure(node,xpath,outMap);
				}else{
					// Inside a table row the indexed parent path is kept and only the last step of
					// the field's own SDO path is appended, e.g. parent /a/b[" + i3+ "] and /a/b/c
					// give /a/b[" + i3+ "]/c.
					if(xpath!=null && xpath.trim().length()>0){
						String pathWithIndex = xpath;
						xpath = mepToSDOXpath(metadtaid);
						String tempXpath=xpath==null?"":xpath.substring(xpath.lastIndexOf("/"));
						xpath=pathWithIndex+tempXpath;
					}
					dealField(node,xpath,outMap);
				}
			}else{
				// A node with metadata but no type adds no map level; its children go into the
				// same enclosing map with the same xpath.
				List<IMetaNode> childrens = node.getChildren();
				for (IMetaNode iMetaNode : childrens) {
					_traversal(iMetaNode,xpath,outMap);
				}
			}
		}else{
			//节点标识为结构类型时按结构处理
			if(type!=null && type.equalsIgnoreCase(TYPE_STRUCTURE)){
				
				dealStructure(node,xpath,outMap);
			}else{
				// Without metadata only the structure type matters; a node typed as table is just
				// passed through to its children here.
				List<IMetaNode> childrens = node.getChildren();
				for (IMetaNode iMetaNode : childrens) {
					_traversal(iMetaNode,xpath,outMap);
				}
			}
		}
	}
	
	private void dealField(IMetaNode node,String xpath,String outMap) throws IOException{
		count++;
		//权且写fname=name(应该要改,节点名与字段可能不一样)
		String nodeName=node.getMetaNodeName();
		IMetaData metaData = node.getMetaData();
		String metadataId = metaData.getMetaDataID();
		// Top-level fields, reached with an empty xpath, read from the metadata's own SDO path.
		if (xpath==null||xpath.trim().length()==0) {
			xpath = mepToSDOXpath(metadataId);		
		}
		// Emits, for example, String xpath5 = "/a/b[" + i3+ "]/c"; so the index inside the string
		// literal is joined in at run time.
		writer.write("\n String xpath"+count+" = \""+xpath+"\";");
		writer.write("\n Object value"+count+" = "+"sdo"+"."+"get"+"(xpath"+count+");");
		// The value is keyed by the JCO node name in the enclosing row or structure map, or in out
		// at top level.
		if(outMap!=null){	
			writer.write("\n  "+outMap+".put(\""+nodeName+"\", value"+count+");");
		}else{
			writer.write("\n  out.put(\""+nodeName+"\", value"+count+");");
		}
	}
	
	
	private void dealTable(IMetaNode node,String xpath,String outMap) throws IOException{
		count++;
		String nodeName=node.getMetaNodeName();
		IMetaData metaData = node.getMetaData();
					
		String metaDataName = metaData.getMetaDataID();
			// Inside an outer row, the plain form of the parent path found in this table's own
			// path is replaced by the indexed parent, e.g. /a/t with parent /a[" + i1+ "] becomes
			// /a[" + i1+ "]/t.
			if(xpath!=null && xpath.trim().length()>0){
				String pathWithIndex = xpath;
				if(metaDataName==null){
					xpath = MetaStructHelper.getXpath(node, jcoDataRoot);		
				}else{
					xpath = mepToSDOXpath(metaDataName);
				}
				String old = removeIndex(pathWithIndex);
				xpath = xpath.replace(old, pathWithIndex);
			}else if(metaDataName==null){
				xpath = MetaStructHelper.getXpath(node, jcoDataRoot);		
			}else{
				xpath = mepToSDOXpath(metaDataName);
			}
		
		
		//最外层的FOR LIST
		arrayVariableIndex++;
		// In the generated code, a null list skips this whole block, so no entry for this table is
		// written at all.
		writer.write("\n List list"+arrayVariableIndex+" ="+"sdo"+"."+"getList"+"(\""+xpath+"\");");
		writer.write("\n if(list"+arrayVariableIndex+"!=null){");
		writer.write("\n int size"+arrayVariableIndex+" = list"+arrayVariableIndex+".size();");
		writer.write("\n List<Map<String, Object>> tableData"+arrayVariableIndex+" = new ArrayList<Map<String, Object>>(size"+arrayVariableIndex+");");
		writer.write("\n for (int i"+arrayVariableIndex+" = 0; i"+arrayVariableIndex+" < size"+arrayVariableIndex+"; i"+arrayVariableIndex+"++) {");
		
		// Each table has its own row variable; nested tables advance arrayVariableIndex, so this
		// table keeps its number in current.
		int current = arrayVariableIndex;
		writer.write("\n Map<String, Object> rowdata"+current+" = new HashMap<String, Object>();");
		writer.write("\n tableData"+current+".add(rowdata"+current+");");
		
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode iMetaNode : children) {
				// Each child gets the row path, e.g. /a/t[" + i4+ "], which closes and reopens the
				// string literal around the loop variable.
				_traversal(iMetaNode, xpath+"[\"" + " + i"+current+"+ \"]","rowdata"+current);			
		}
		
		writer.write("\n}");	
		// The finished table is stored in the enclosing row or structure, or in out at the top.
		writer.write("\n  "+(outMap==null?"out":outMap)+".put(\""+nodeName+"\", tableData"+current+");");			
		// Closes the null check; the table is stored only after its loop has filled every row.
		writer.write("\n }");
	}
	
	private void dealStructure(IMetaNode node,String xpath,String outMap) throws IOException{
		count++;
		writer.write("\n Map<String, Object> structure"+count+" = new HashMap<String, Object>();");
		IMetaData metadata = node.getMetaData();
		String nodeName=node.getMetaNodeName();
		
		
		String metaDataName=null;
		if (metadata!=null) { //SDO中的元数据名
			metaDataName = metadata.getMetaDataID();
		}
		
		// A nested structure rebuilds its path the same way as a table, substituting the indexed
		// parent; with no xpath and no metadata it stays empty and its fields fall back to their
		// own metadata paths.
		if(xpath!=null && xpath.trim().length()>0){
			String pathWithIndex = xpath;
			if(metaDataName!=null){
				xpath = mepToSDOXpath(metaDataName);
			}
			String old = removeIndex(pathWithIndex);
			xpath = xpath.replace(old, pathWithIndex);
		}else if(metaDataName!=null){
			xpath = mepToSDOXpath(metaDataName);
		}
		
		// count is saved because children raise it; the map name is needed again after the loop.
		int current = count;
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode iMetaNode : children) {
				_traversal(iMetaNode, xpath,"structure"+current);			
		}
		
		writer.write("\n  "+(outMap==null?"out":outMap)+".put(\""+nodeName+"\", structure"+current+");");			
		
	}

	//不需要
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException,
			GenerationException {
		
		
	}
	
	/**
	 * Node attributes overwrite same-named metadata attributes; metaAttrs itself is changed and
	 * returned.
	 */
	protected Properties merge(Properties nodeAttrs, Properties metaAttrs){
		if(nodeAttrs!=null){
			Set<Map.Entry<Object, Object>> entrySet = nodeAttrs.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet) {
				Object key = entry.getKey();
				Object value = entry.getValue();
				metaAttrs.put(key, value);
			}
		}
		return metaAttrs;
	}
	
	
	//去掉xpath中所有[...]下标
	protected String removeIndex(String xpath){
		int idx;
		// Each pass cuts from the first [ to the first ], e.g. /a[x]/b[y]/c becomes /a/b/c.
		while((idx = xpath.indexOf("["))!=-1){
			String parentPath = xpath.substring(0, idx);
			int endidx = xpath.indexOf("]");
			String after = xpath.substring(endidx+1);
			xpath = parentPath+after;
		}	
		return xpath;
	}
	
	
	//叶子结点最高级包含/[...]这种形式
	//类型同/x/[x]/y/[a]/c
	protected String compositeRuntimeXpath(String xpath){
		// Only the last bracket pair is rewritten, e.g. /x/[x]/y/[a]/c becomes /x/[x]/y/["+a+"]/c,
		// so in generated code the index text is concatenated in.
		String result = xpath;
		//有运行时的
		if(xpath!=null&&xpath.indexOf("]")!=-1){
			//最后的[
			int lastBegin = xpath.lastIndexOf("[");
			//最后的]
			int lastEnd = xpath.lastIndexOf("]");
			String prefix = xpath.substring(0, lastBegin);
			String mid = xpath.substring(lastBegin+1, lastEnd);
			String profix = xpath.substring(lastEnd+1);
			result = prefix+"[\"+"+mid+"+\"]"+profix;
		}
		return result;
	}
	
}
