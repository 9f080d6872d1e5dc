/*
 * Generates Java source for a parser that reads a CD message into a service data object, then
 * compiles it. generator() writes the imports and class shell, and generatorParseMethodBody emits
 * the parse method in a fixed order: copyStruct, newSDO, readXML, check and finish. copyStruct
 * emits a one-time copy of the structure maps behind a double-checked flag, and newSDO opens a try
 * block and an input stream. readXML reads the message into a values map, check validates it, and
 * finish builds the SDO and closes the try. When the source root has a switchfield attribute,
 * structure data is gathered per branch into the switchMap series of maps rather than the flat
 * maps. init must run before generator, since it sets the structures, encoding, flags and helper.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.impls.util.selfjoin.ParserDesignerTimeHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 生成将CD报文解析为SDO的解析器源码，并在生成后将其编译。
 */
public class CD2SDOParserGenerator extends BaseParserGenerator implements IParserGenerator{
	private static MyLog log = MyLogHelper.getFactory().getLog(CD2SDOParserGenerator.class);
	
	/**
	 * Charset of incoming messages, replaced in init by the source root's store-mode attribute;
	 * any value other than utf-8 or utf8 makes the generated parser re-encode the bytes to UTF-8
	 * first.
	 */
	private String encoding = "UTF-8";
	
	/**
	 * 说明：下面的五个Map在switchField出现的情况下将会不可用，取而代之的是switchMap系列变量，
	 * 其中针对normal字段将会有一个mid_sdoXpath 或者针对abnormal会有另外的mi_sdoXpath，
	 * 它们同normal或者abnormal本身对应，而其它switchField将对应对应其它的xpath路径，
	 * 该路径为其switchField对应路径。
	 */
    protected Map<String,Properties> xpath_midAttr = new HashMap<String,Properties>();
    protected Map<String,Properties> xpath_nodeAttr = new HashMap<String,Properties>();
    
    protected Map<String,String> mid_sdoXpath = new HashMap<String,String>();

	/**
	 * Per-branch versions of the maps above, keyed by a branch node's xpath, or by the literal
	 * normal or abnormal for branches of those names; filled by _travlSwitchRoot.
	 */
	private Map<String, Map<String, Properties>> switchMap_xpath_midAttr = new HashMap<String,Map<String,Properties>>();
	private Map<String, Map<String, Properties>> switchMap_xpath_nodeAttr = new HashMap<String,Map<String,Properties>>();
	private Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String,Map<String,String>>();
    
    /**
     * Array-path maps from MetaStructHelper.loadArrayMap for the source CD structure and the
     * target SDO structure, used when no switch field is set.
     */
    protected Map<String,String> src_path_mid_array = new HashMap<String,String>();
    protected Map<String,String> des_mid_path_array = new HashMap<String,String>();
    
	/**
	 * Per-branch array maps: source ones are keyed like the switchMap maps, destination ones only
	 * by normal or abnormal.
	 */
	protected Map<String,Map<String,String>> src_path_mid_arrays = new HashMap<String,Map<String,String>>();
    protected Map<String,Map<String,String>> des_mid_path_arrays = new HashMap<String,Map<String,String>>();
    /**
     * Switch expression from the root's switchfield attribute; null or blank selects the flat-map
     * path in copyStruct.
     */
    public String switchFieldAttr;
    /**
     * Maps each switch expression to its branch values; top-level entries are keyed by branch node
     * name, nested ones by the parent node's xpath plus '/' plus the node name.
     */
    public Map<String,Map<String,String>> switchs = new HashMap<String, Map<String,String>>();
    
	protected CodeTemplate codeTemplate;
    /**
     * Maps a nested switching node's xpath, or normal/abnormal, to the expression that selects
     * among its branches; filled by getSwitchNodes.
     */
    protected Map<String,String> nodenameExpr = new HashMap<String, String>();
	
	/**
	 * Flips which of request or response getInnerSDORoot picks.
	 */
	private boolean isServiceParser = false;
	
	/**
	 * Written into the generated readCD call as a literal.
	 */
	protected boolean isTranslation = false;
	//源CD报文结构
    protected IMetaNode cdStrcut;

    /**
     * 读取根节点的switchfield与switchmode属性，登记各分支节点对应的表达式值
     */
    public void initSwitchField() throws IOException {
		Properties attributes = cdStrcut.getAttributes();
		switchFieldAttr = (String) attributes.get("switchfield");
		if(switchFieldAttr != null && switchFieldAttr.trim().length() > 0){
			// Emitted as a statement: in initJoinSelf and again at the start of the parse method.
			writer.write("\n switchFieldExpression = \"" + switchFieldAttr + "\";");
			
			String switchFiledMode = attributes.getProperty("switchmode");
			// switchmode holds entries separated by ';', each 'value:nodeName'; e.g.
			// '0:normal;1:abnormal' gives normal→0 and abnormal→1. Each entry needs a colon, and a
			// later entry for the same node name overwrites the earlier one.
			String[] mode = switchFiledMode.split(";");
			Map<String,String> exprValues = new HashMap<String, String>();
			for(int i=0;i<mode.length;i++){
				String modeDesc = mode[i].trim();
				String[] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();
				exprValues.put(switchNodeName, value);
			}
			// Keyed by the expression, so copyStruct can read the branch names back from this
			// entry.
			switchs.put(switchFieldAttr, exprValues);
		}
    }
    
    protected ParserDesignerTimeHelper helper = null;

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.cdStrcut = sourceStruct;
		this.sdoRoot = desStruct;
		this.javaFileName = javaFileName;
		String property = sourceStruct.getAttributes().getProperty("store-mode");
		// A missing store-mode keeps the UTF-8 default.
		this.encoding = property == null ? this.encoding : property;
		super.init();

		String _isSP = cdStrcut.getAttributes().getProperty("isServiceParser");
		// Only a value equal to true after trimming, ignoring case, enables service-parser mode.
		isServiceParser = _isSP != null && _isSP.trim().equalsIgnoreCase("true");

		String _isTran = cdStrcut.getAttributes().getProperty("isTranslation");
		if(_isTran == null || _isTran.length() == 0){
			isTranslation = false;
		}else {
			try {
				// Boolean.valueOf gives true only for 'true' ignoring case and does not trim,
				// unlike the isServiceParser check above.
				isTranslation = Boolean.valueOf(_isTran);
			} catch (Exception e) {
				isTranslation = false;
				e.printStackTrace();
			}
		}

		helper = new ParserDesignerTimeHelper(this);
	}
    
	@Override
	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		// Types used by the emitted code: AtomicBoolean for the copy flag and Stack for readCD.
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.ICustomParser;");
		writer.write("\n import com.dc.governance.metadata.interfaces.parser.*;");
		writer.write("\n import com.dc.governance.metadata.impls.parser.MetaNodeImpl;");
		writer.write("\n import java.util.concurrent.atomic.AtomicBoolean;");
		writer.write("\n import java.util.Stack;");
	}

	@Override
	protected void generateInterfaceMethodDeclare() throws IOException {
		// Only the signature is written; the body comes from generatorParseMethodBody and the
		// closing brace from generator().
		writer.write("\n \tpublic IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}

	@Override
	public boolean generator() throws GenerationException {
		try{
			generateCommonImportDeclare();
			// The template writes to the same writer and must exist before copyStruct uses it
			// inside the method body.
			codeTemplate = new CodeTemplate(writer);
			writer.write("\n public class " + javaFileName + " extends XMLParser implements IParser{");
			defineBooleanTag();
			helper.generateInitSelfJoinMappings(writer,switchFieldAttr,this.cdStrcut);
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			// The first brace closes the parse method, the second closes the generated class.
			writer.write("\n}");
			writer.write("\n }");
			writer.flush();
		}catch(Exception e){
			e.printStackTrace();
			String string = "CD2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e,string);
		}finally{
			try {
				// The writer is closed whether or not generation failed; a close error is ignored.
				writer.close();
			} catch (IOException e) {
				//do nothing
			}
		}
		
		try {
			// Compilation runs only after source generation succeeded, since the catch above
			// rethrows.
			JavaCompiler.compile(JAR_PATH,javaFileName);
			return true;
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e,string);
		}
	}
    
    protected void generatorParseMethodBody() throws IOException, GenerationException {
    	// Order matters: copyStruct fills the maps hasExpression reads in finish, newSDO opens the
    	// try and the input stream that readXML reads, and finish closes that try.
    	copyStruct();
    	newSDO();
    	readXML();
    	check();
    	finish();
	}
    
    protected void defineBooleanTag() throws IOException{
		// Per-instance flag so the structure copy emitted by copyStruct runs once, even with
		// concurrent parse calls.
		writer.write("\n private AtomicBoolean copyStructFinish = new AtomicBoolean();");
    }
    

	private void check() throws IOException {
		// The emitted init(values) always runs; only the validation below can be turned off.
		writer.write("\n init(values);");
		String property = Config.getInstance().getProperty("valid.check");
		// Setting valid.check to false, in any case, leaves the validation code out of the
		// generated parser.
		if(property!=null && property.equalsIgnoreCase("false")){
			return;
		}
		writer.write("\n boolean checkResult = check(values);");
		writer.write("\n if(!checkResult){");
		writer.write("\n System.out.println(\"check package error!\");");
		// A failed check makes the generated parse return null without building an SDO.
		writer.write("\n return null;");
		writer.write("\n }");
	}

	private void finish() throws IOException{
		// Decided at generation time and written as a literal true or false into the getSDO call.
		boolean hasExpression = hasExpression();
		writer.write("\n sdoo = getSDO(values,context,"+hasExpression+");");
		// Closes the try opened in newSDO; on an exception the stack trace is printed and sdoo,
		// still null if getSDO was not reached, is returned.
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n }");
		writer.write("\n return sdoo;");
	}

	protected void readXML() throws IOException {
		writer.write("\n Map<String,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		writer.write("\n readEncoding(in);");
		writer.write("\n values = readCD(in,stack, Boolean.valueOf(" + String.valueOf(isTranslation) + "));");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}

	protected void newSDO() throws IOException {
		// Declared before the try so finish can return it after the catch.
		writer.write("\n IServiceDataObject sdoo = null;");
		// The comparison ignores case; e.g. store-mode GBK emits the re-encoding block, while
		// UTF-8 or utf8 do not.
		if(!this.encoding.equalsIgnoreCase("utf-8") && !this.encoding.equalsIgnoreCase("utf8")){
			transferEncoding();
		}
		writer.write("\n try{");
		writer.write("\n InputStream in = new BufferedInputStream(new ByteArrayInputStream(byteMsg));");
	}

	private void transferEncoding() throws IOException {
		writer.write("\n try {");
		// Decodes the bytes with the configured charset and re-encodes them as UTF-8; an
		// unsupported charset leaves the bytes unchanged after printing the error.
		writer.write("\n byteMsg = new String(byteMsg,\""+this.encoding+"\").getBytes(\"utf-8\");");
		writer.write("\n } catch (UnsupportedEncodingException e1) {");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n }");
	}

	/**
	 * 取出节点属性中以xmlns:开头的命名空间前缀声明
	 */
	private Properties loadAlias(IMetaNode root){
		// Only keys starting with 'xmlns:' are kept, e.g. 'xmlns:a'; keys and values must be
		// Strings.
		Properties alias = new Properties();
		Properties pro = root.getAttributes();
		Set<Map.Entry<Object, Object>> entrySet = pro.entrySet();
		for(Map.Entry<Object,Object> entry : entrySet){
			String key = (String)entry.getKey();
			if(key.startsWith("xmlns:"))
				alias.setProperty(key, (String)entry.getValue());
		}
		return alias;
	}
    
	private void copyStruct() throws IOException {
		// Must run first: it sets switchFieldAttr and fills switchs, which choose the branch
		// below.
		initSwitchField();
		if(switchFieldAttr == null || switchFieldAttr.trim().length() == 0){
			MetaStructHelper.findallMetadata(cdStrcut,"",xpath_midAttr,xpath_nodeAttr);
			Properties aliasInInter = loadAlias(cdStrcut);
			// Stored under the key alias only when at least one prefix exists.
			if(aliasInInter.size() > 0){
				xpath_nodeAttr.put("alias", aliasInInter);
			}
			//针对sdo
			mid_sdoXpath = MetaStructHelper.getXpathMid(getInnerSDORoot());
			//针对cd
			src_path_mid_array = MetaStructHelper.loadArrayMap(cdStrcut,false);
			des_mid_path_array = MetaStructHelper.loadArrayMap(getInnerSDORoot(),true);
			
			// Emitted double-checked lock: the maps are copied into the generated parser once per
			// instance, and the flag is set inside the lock only after copying.
			writer.write("\n if(!copyStructFinish.get()){ synchronized(this){ if(!copyStructFinish.get()){");
			helper.initSelfJoinMappings(writer);
			
			codeTemplate.copyMapStringProperties("xpath_midAttr", xpath_midAttr);
			codeTemplate.copyMapStringProperties("xpath_nodeAttr", xpath_nodeAttr);
			
			codeTemplate.copyMapStringString("mid_sdoXpath", mid_sdoXpath);
			codeTemplate.copyMapStringString("src_path_mid_array", src_path_mid_array);
			codeTemplate.copyMapStringString("des_mid_path_array", des_mid_path_array);
			writer.write("\n copyStructFinish.set(true); } } }");
		}else{
			Map<String, String> exprValue = switchs.get(switchFieldAttr);
			// Branch names are the node names parsed from switchmode in initSwitchField.
			String[] keys = new String[exprValue.size()];
			keys = exprValue.keySet().toArray(keys);
			
			for(String key : keys){
				String nodeName = key;
				if(nodeName.equalsIgnoreCase("abnormal")){
					// abnormal uses the error SDO root and normal the inner SDO root; mid_sdoXpath
					// is assigned before _travlSwitchRoot because that method stores the field's
					// current value for the branch, and other names keep whatever value it already
					// holds.
					des_mid_path_arrays.put(nodeName, MetaStructHelper.loadArrayMap(getInnerErrorSDORoot(),true));
					mid_sdoXpath = MetaStructHelper.getXpathMid(getInnerErrorSDORoot());
				}else if(nodeName.equalsIgnoreCase("normal")){
					des_mid_path_arrays.put(nodeName, MetaStructHelper.loadArrayMap(getInnerSDORoot(),true));
					//针对sdo
					mid_sdoXpath = MetaStructHelper.getXpathMid(getInnerSDORoot());
				}
				
				IMetaNode root = SwitchFieldHelper.findSwitchNode(nodeName, cdStrcut);
				_travlSwitchRoot(nodeName,root);
			}
			writer.write("\n if(!copyStructFinish.get()){ synchronized(this){ if(!copyStructFinish.get()){");
			helper.initSelfJoinMappings(writer);
			codeTemplate.copyMapStringMapStringProperties("switchMap_xpath_midAttr", switchMap_xpath_midAttr);
			codeTemplate.copyMapStringMapStringProperties("switchMap_xpath_nodeAttr", switchMap_xpath_nodeAttr);
			codeTemplate.copyMapStringMapStringString("mid_sdoXpaths", mid_sdoXpaths);
			codeTemplate.copyMapStringMapStringString("src_path_mid_arrays", src_path_mid_arrays);
			codeTemplate.copyMapStringMapStringString("des_mid_path_arrays", des_mid_path_arrays);
			// switchs and nodenameExpr, extended during the traversal above, are copied as well.
			codeTemplate.copyMapStringMapStringString("switchs", switchs);
			codeTemplate.copyMapStringString("nodenameExpr", nodenameExpr);
			writer.write("\n copyStructFinish.set(true); } } }");
		}
    }
	
    private void _travlSwitchRoot(String nodeName,IMetaNode root){
    	// A node without its own switchfield is a final branch whose maps come from its first
    	// child; one with a switchfield is split again through getSwitchNodes and each branch is
    	// visited recursively.
    	String switchField = (String)root.getAttributes().get("switchfield");
    	boolean withSwitchField = switchField!=null && switchField.trim().length() >0;
    	if(!withSwitchField){
    		// These locals shadow the fields of the same names, so the flat maps stay untouched in
    		// switch mode.
    		Map<String,Properties> xpath_midAttr = new HashMap<String,Properties>();
			Map<String,Properties> xpath_nodeAttr = new HashMap<String,Properties>();
    		String xpath = MetaStructHelper.getXpath(root, this.cdStrcut);
    		
    		// Metadata is gathered from the first child, so a branch node must have at least one
    		// child.
    		root = root.getChildren().get(0);
    		MetaStructHelper.findallMetadata(root,"",xpath_midAttr,xpath_nodeAttr);
    		if(nodeName.equalsIgnoreCase("normal") || nodeName.equalsIgnoreCase("abnormal")){
    			// normal and abnormal branches are keyed by name rather than xpath, matching the
    			// keys of des_mid_path_arrays.
    			xpath = nodeName;
    		}
			mid_sdoXpaths.put(xpath, mid_sdoXpath);
    		switchMap_xpath_midAttr.put(xpath, xpath_midAttr);
    		switchMap_xpath_nodeAttr.put(xpath, xpath_nodeAttr);
    		// Added after the map was stored in switchMap_xpath_nodeAttr; it is the same object,
    		// so the entry shows there too. Aliases come from the first child, since root was
    		// reassigned.
    		xpath_nodeAttr.put("alias", this.loadAlias(root));
    		src_path_mid_arrays.put(xpath, MetaStructHelper.loadArrayMap(root,false));
    	}else{
			List<IMetaNode> switchChildren = getSwitchNodes(root);
			for(IMetaNode childSwitch : switchChildren){
				_travlSwitchRoot(childSwitch.getMetaNodeName(), childSwitch);
			}
    	}
    }
    
    private boolean hasExpression() {
    	// The flat map stays empty when a switch field is used, so the nodes of every branch are
    	// checked as well; the parser may take any of them.
    	List<Properties> nodeAttrs = new LinkedList<Properties>(xpath_nodeAttr.values());
    	for(Map<String, Properties> branch : switchMap_xpath_nodeAttr.values())
    		nodeAttrs.addAll(branch.values());
    	Iterator it = nodeAttrs.iterator();
    	while(it.hasNext()){
    		Properties pro = (Properties) it.next();
    		String expression = (String) pro.get("expression");
    		String cbrField = pro.getProperty("cbrfield");
			// Any node with a non-blank expression or cbrfield makes the result true; e.g. a
			// single field with cbrfield set is enough.
			if(expression!=null && expression.trim().length()>0){
    			return true;
    		}
    		if(cbrField!=null && cbrField.trim().length()>0){
    			return true;
    		}
    	}
		return false;
	}

	@Override
	protected void patternOperate(IMetaNode metaNode, String xpath) throws PatternOperationException,IOException, GenerationException {}
    
    private List<IMetaNode> getSwitchNodes(IMetaNode rootWithSwitchAttr){
		List<IMetaNode> switchNodes = new LinkedList<IMetaNode>();
		Properties attributes = rootWithSwitchAttr.getAttributes();
		String switchFieldAttr = (String) attributes.get("switchfield");
		// Branch keys here are this node's xpath plus '/' plus the branch name, unlike the bare
		// names used by initSwitchField.
		String xpath = MetaStructHelper.getXpath(rootWithSwitchAttr, this.cdStrcut);
		if(switchFieldAttr != null && switchFieldAttr.trim().length() > 0){
			String switchFiledMode = attributes.getProperty("switchmode");
			String[] mode = switchFiledMode.split(";");
			Map<String,String> exprValues = new HashMap<String, String>();
			for(int i=0;i<mode.length;i++){
				String modeDesc = mode[i].trim();
				String[] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();
				exprValues.put(xpath+"/"+switchNodeName, value);
				// Branch nodes are returned in switchmode order.
				switchNodes.add(SwitchFieldHelper.findSwitchNode(switchNodeName, rootWithSwitchAttr));
			}
			// Replaces any earlier entry under the same expression, including one from
			// initSwitchField.
			switchs.put(switchFieldAttr, exprValues);
			String nodeName = rootWithSwitchAttr.getMetaNodeName();
			
			if(nodeName.equalsIgnoreCase("normal")||nodeName.equalsIgnoreCase("abnormal"))
				xpath = nodeName;
			// Keyed by xpath, or by the bare name for normal and abnormal, the same way
			// _travlSwitchRoot keys those branches.
			nodenameExpr.put(xpath, switchFieldAttr);
		}
		return switchNodes;
    }
    
    /**
     * 按节点类型及是否为服务解析器，选取SDO结构中的request或response节点，返回其第一个子节点。
     */
    @Override
    public IMetaNode getInnerSDORoot(){
    	IMetaNode requestNode = null; 
    	String rootName = null;
		// Node type 1 uses request for an ordinary parser and response for a service parser; type
		// 2 swaps them. Any other type leaves rootName null for findNodeWithNodeName.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = isServiceParser?"response":"request";
			break;
		case 2:
			rootName = isServiceParser?"request":"response";
			break;
		default:
			break;
		}
		requestNode = findNodeWithNodeName(rootName, this.sdoRoot);
		// The returned root is the first child of the chosen node.
		return requestNode.getChildren().get(0);
    }
    
    @Override
    public IMetaNode getInnerErrorSDORoot(){
    	return super.getInnerErrorSDORoot();
    }
}
