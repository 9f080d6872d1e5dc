/*
 * Generates and compiles a parser class that extends JSONParser. At generation time it builds
 * lookup maps from the source JSON structure and the target SDO structure. It emits code that
 * copies these maps into the generated instance once, guarded by an AtomicBoolean field. The parse
 * body re-encodes the bytes to UTF-8 when the source encoding differs, calls init and
 * parse("/Json") to get a value map, and builds the result with getSDO, passing a flag computed
 * here from the source node attributes. init picks the target root from the ESB node type and must
 * run before generator.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Json2SDOParserGenerator extends BaseParserGenerator implements
		IParserGenerator {

	private static MyLog log = MyLogHelper.getFactory().getLog(Json2SDOParserGenerator.class);
	private String encoding = "UTF-8";
	/**
	 * 源报文元数据的xpath节点属性值映射
	 */
	protected Map<String, Properties> xpath_midAttr = new HashMap<String, Properties>();

	/**
	 * 源报文元数据的xpath节点属性映射
	 */
	protected Map<String, Properties> xpath_nodeAttr = new HashMap<String, Properties>();

	/**
	 * 目标sdo元数据的mid与xpath映射
	 */
	protected Map<String, String> mid_sdoXpath = new HashMap<String, String>();

	/**
	 * 源报文为数组类型的MID与xpath映射
	 */
	protected Map<String, String> src_path_mid_array = new HashMap<String, String>();

	/**
	 * 目标sdo为数组的MID与Xpath映射
	 */
	protected Map<String, String> des_mid_path_array = new HashMap<String, String>();

	/**
	 * Created in generator around the writer. copyStruct writes the map copies through it, so it
	 * must exist before copyStruct runs.
	 */
	private CodeTemplate codeTemplate;

	/**
	 * Source JSON structure; its filtNull and store-mode attributes and its metadata feed the
	 * generated code.
	 */
	protected IMetaNode cdStrcut;

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct, String javaFileName)
			throws IOException {
		cdStrcut = sourceStruct;
		this.javaFileName = javaFileName;
		IMetaNode requestNode = null;
		String property = sourceStruct.getAttributes().getProperty(
				"store-mode");
		encoding = property == null ? encoding : property;
		// The base init runs here and again after sdoRoot is set.
		super.init();
		// Node type 1 takes the target's request node and type 2 its response node; any other
		// value leaves rootName null.
		int nodeType = ESBConfig.getConfig().getNodeType();
		String rootName = null;
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		}
		requestNode = findNodeWithNodeName(rootName, desStruct);
		// The first child of the found node becomes the SDO root, so that node must exist and have
		// at least one child.
		sdoRoot = requestNode.getChildren().get(0);
		this.javaFileName = javaFileName;
		super.init();
	}

	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.ICustomParser;");
		writer.write("\n import com.dc.governance.metadata.interfaces.parser.*;");
		writer.write("\n import com.dc.governance.metadata.impls.parser.MetaNodeImpl;");
		writer.write("\n import java.util.concurrent.atomic.AtomicBoolean;");
	}
	
	/**
	 * Writes only the signature and the opening brace; the body stays open until generator writes
	 * the closing braces.
	 */
	protected void generateInterfaceMethodDeclare() throws IOException {
		writer.write("\n    @SuppressWarnings(\"unchecked\")");
		writer.write("\n    public IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}
	
	/**
	 * Written before the method, so it becomes a field of the generated class, with one flag per
	 * parser instance.
	 */
	private void defineBooleanTag() throws IOException{
		writer.write("\n private AtomicBoolean copyStructFinish = new AtomicBoolean();");
	}
	
	/**
	 * The order matters: newSDO opens the try block that finish closes with its catch, and
	 * parserJSON's statements fall inside it, while copyStruct's code runs before the try.
	 */
	private void generatorParseMethodBody() throws IOException,GenerationException {
		
		copyStruct();
		newSDO();
		parserJSON();
		finish();	
	}
	
	private void finish()throws IOException{
		// hasExpression is evaluated now, so the generated call carries the literal true or false.
		writer.write("\n sdoo = getSDO(values,context,"+hasExpression()+");");
		writer.write("\n }catch(Exception e){");
		writer.write("\n throw new ParserException(e);");
		writer.write("\n }");
		writer.write("\n return sdoo;");
	}
	
	protected void parserJSON() throws IOException{
		// The attribute text is pasted as a Java literal, so it must be true or false for the
		// generated class to compile. A missing attribute gives init(byteMsg,false).
		String filtNull = cdStrcut.getAttributes().getProperty("filtNull","false");
		writer.write("\n Map<String,Object> values = null;");
		writer.write("\n init(byteMsg,"+filtNull+");");
		writer.write("\n values = parse(\"/Json\");");
	}
	
	protected void newSDO() throws IOException{
		writer.write("\n IServiceDataObject sdoo = null;");
		// Bytes are re-encoded only for encodings other than utf-8 or utf8, in any case. Example:
		// GBK yields new String(byteMsg,"GBK").getBytes("utf-8").
		if (!encoding.equalsIgnoreCase("utf-8")
				&& !encoding.equalsIgnoreCase("utf8")) {
			transferEncoding();
		}
		writer.write("\n try{");
	}
	
	private void transferEncoding()throws IOException{
				writer.write("\n try {");
				writer.write("\n byteMsg = new String(byteMsg,\""+encoding+"\").getBytes(\"utf-8\");");
				// If the encoding name is not supported, the generated code prints the error and
				// keeps the original bytes.
				writer.write("\n } catch (UnsupportedEncodingException e1) {");
				writer.write("\n e1.printStackTrace();");
				writer.write("\n }");
	}
	
	private void copyStruct() throws IOException {
			// Fills the generator-side maps. findallMetadata walks the source from an empty prefix
			// into the two attribute maps, getXpathMid replaces mid_sdoXpath from the target, and
			// loadArrayMap is called with false for the source and true for the target.
			MetaStructHelper.findallMetadata(cdStrcut, "", xpath_midAttr,
					xpath_nodeAttr);
			mid_sdoXpath = MetaStructHelper.getXpathMid(sdoRoot);
			src_path_mid_array = MetaStructHelper.loadArrayMap(cdStrcut, false);
			des_mid_path_array = MetaStructHelper.loadArrayMap(sdoRoot, true);
			// The flag is set only after the maps are filled, under the instance lock, so the
			// generated map copies run once per instance and no parse call sees them half filled.
			writer.write("\n if(!copyStructFinish.get()){ synchronized(this){ if(!copyStructFinish.get()){");
			codeTemplate.copyMapStringProperties("xpath_midAttr",xpath_midAttr);
			codeTemplate.copyMapStringProperties("xpath_nodeAttr",xpath_nodeAttr);
			codeTemplate.copyMapStringString("mid_sdoXpath",mid_sdoXpath);
			codeTemplate.copyMapStringString("src_path_mid_array",src_path_mid_array);
			codeTemplate.copyMapStringString("des_mid_path_array",des_mid_path_array);
			writer.write("\n copyStructFinish.set(true); } } }");
	}

	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class "+javaFileName+" extends JSONParser implements IParser{");
			defineBooleanTag();
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String string = "Json2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e, string);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {

			}
		}
		try {
			// Only this single class is compiled.
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e, string);
		}
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {

	}
	
	/**
	 * Returns true when any source node has a non-blank expression or cbrfield attribute; an empty
	 * map gives false. expression is read with get, which skips Properties defaults, while
	 * cbrfield uses getProperty, which consults them.
	 */
	private boolean hasExpression(){
		Iterator it = xpath_nodeAttr.values().iterator();
		while(it.hasNext()){
			Properties pro = (Properties)it.next();
			String expression = (String)pro.get("expression");
			String cbrField = pro.getProperty("cbrfield");
			if(expression!=null&&expression.trim().length()>0){
				return true;
			}
			if(cbrField!=null&&cbrField.trim().length()>0){
				return true;
			}
		}
		return false;
		
	}
}
