/*
 * Builds the Java source of a parser class that extends NXMLParser, then compiles it. init must
 * run before generator, which writes in this order: imports, the class header, a static load()
 * method, the static map fields, a static block that calls load(), and the parse method. The
 * mapping tables are worked out now from the source and target metadata trees and written into
 * load() as literal data. When the root has a "switchfield" attribute, per-branch maps keyed by
 * branch path, or by the names normal and abnormal, take the place of the flat maps.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.util.BString;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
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

public class NCD2SDOParserGenerator extends BaseParserGenerator implements
		IParserGenerator {
	private static MyLog log = MyLogHelper.getFactory().getLog(NCD2SDOParserGenerator.class);
	/**
	 * Message charset, taken from the source root's "store-mode" attribute. Any value other than
	 * UTF-8 or utf8 makes the generated parse convert the bytes to UTF-8 first.
	 */
	private String encoding = "UTF-8";

	/**
	 * Filled by findallMetadataBString only when there is no switch field. In switch mode these
	 * stay empty, and the per-branch maps below are used instead.
	 */
	protected Map<BString, Properties> xpath_midAttr = new HashMap<BString, Properties>();

	protected Map<BString, Properties> xpath_nodeAttr = new HashMap<BString, Properties>();

	/**
	 * Built by getXpathMid from a target subtree. copyStruct reassigns it while walking switch
	 * branches, and each branch keeps the reference current at that moment.
	 */
	protected Map<String, String> mid_sdoXpath = new HashMap<String, String>();

	// 处理switch
	private Map<String, Map<BString, Properties>> switchMap_xpath_midAttr = new HashMap<String, Map<BString, Properties>>();

	/**
	 * Per-branch forms of the two attribute maps, keyed by branch xpath or by the literal name
	 * normal or abnormal.
	 */
	private Map<String, Map<BString, Properties>> switchMap_xpath_nodeAttr = new HashMap<String, Map<BString, Properties>>();

	private Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String, Map<String, String>>();

	/**
	 * Array paths of the source tree (loadArrayMap with false) and of the target tree (with true).
	 * The plural maps below hold one of these per switch branch.
	 */
	protected Map<String, String> src_path_mid_array = new HashMap<String, String>();

	protected Map<String, String> des_mid_path_array = new HashMap<String, String>();

	protected Map<String, Map<String, String>> src_path_mid_arrays = new HashMap<String, Map<String, String>>();

	protected Map<String, Map<String, String>> des_mid_path_arrays = new HashMap<String, Map<String, String>>();
	

	
	protected Map<String, String> src_path_mid_normal = new HashMap<String, String>();

	private String switchFieldAttr;
	/**
	 * Keyed by switch field expression. Each value maps a branch to the field value that selects
	 * it: the bare branch name at the top level, or parent xpath + "/" + name for nested switches.
	 * A later switch with the same expression replaces the earlier entry.
	 */
	protected Map<String, Map<String, String>> switchs = new HashMap<String, Map<String, String>>();

	private CodeTemplate codeTemplate;
	
	/**
	 * Maps a nested switch root's path, or normal/abnormal when that is its name, to its switch
	 * field expression.
	 */
	protected Map<String, String> nodenameExpr = new HashMap<String, String>();
	
	/**
	 * Set from the root's "isServiceParser" attribute. It swaps which of request and response
	 * getInnerSDORoot picks.
	 */
	private boolean isServiceParser = false;

	
	protected IMetaNode cdStrcut; // 公共数据空间结构


	
	protected void initSwitchField() throws IOException {
		Properties attributes = cdStrcut.getAttributes();
		switchFieldAttr = (String) attributes.get("switchfield");
		
		if (switchFieldAttr != null && !(switchFieldAttr.trim().length() <= 0)) {
			// An instance initializer: copyStruct, which calls this, writes at class-body level.
			writer.write("\n { switchFieldExpression = \"" + switchFieldAttr + "\"; }");
			
			// "switchmode" holds ';'-separated entries of the form value:branchName. For example,
			// "0:normal;1:abnormal" gives {normal=0, abnormal=1}, and a repeated branch name keeps
			// its last value. A non-blank switchfield needs switchmode to be present and every
			// entry to contain ':', or the split or items[1] throws.
			String switchFiledMode = attributes.getProperty("switchmode");
			String[] mode = switchFiledMode.split(";");

			Map<String, String> exprValues = new HashMap<String, String>();
			for (int i = 0; i < mode.length; i++) {
				String modeDesc = mode[i].trim();
				String[] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();
				exprValues.put(switchNodeName, value);
			}
			switchs.put(switchFieldAttr, exprValues);
		}
	}


	/**
	 * Must be called before generator. isServiceParser is read after the base init and only
	 * affects later getInnerSDORoot calls.
	 */
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.cdStrcut = sourceStruct;
		this.sdoRoot = desStruct;
		this.javaFileName = javaFileName;
		String property = sourceStruct.getAttributes().getProperty("store-mode");
		encoding = property == null ? encoding : property;
		super.init();
		
		String _isSP = cdStrcut.getAttributes().getProperty("isServiceParser");
		isServiceParser = _isSP != null && _isSP.trim().equalsIgnoreCase("true");		
	}

	protected void generateCommonImportDeclare() throws IOException {
		super.generateCommonImportDeclare();
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.ICustomParser;");
		writer.write("\n import com.dc.governance.metadata.interfaces.parser.*;");
		writer.write("\n import com.dc.governance.metadata.impls.parser.MetaNodeImpl;");
		writer.write("\n import java.util.concurrent.atomic.AtomicBoolean;");
		writer
		.write("\n import java.util.Stack;");
		writer
		.write("\n import com.dc.governance.metadata.impls.util.BString;");
	}

	protected void generateInterfaceMethodDeclare() throws IOException {
		writer
				.write("\n 	public IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}

	/**
	 * Returns true, or throws GenerationException if writing or compiling fails.
	 */
	public boolean generator() throws GenerationException {
		try {

			generateCommonImportDeclare();
			codeTemplate = new CodeTemplate(writer);
			writer
					.write("\n public class "
							+ this.javaFileName
							+ " extends NXMLParser implements IParser{");
			// copyStruct runs right after the class header, so its instance initializer and load()
			// are written at class-body level. It also fills the maps that hasExpression reads
			// later in finish.
			copyStruct();
			declareStaticVariable();
			// The static block must come after the static map fields. Static initialisers run in
			// textual order, so load() then fills maps that already exist.
			declareStatic();
			generateInterfaceMethodDeclare();
			generatorParseMethodBody();
			// Closes the parse method; the next brace closes the class.
			writer.write("\n}");
			
			writer.write("\n }");

			writer.flush();

		} catch (Exception e) {
			// A write failure is logged and rethrown wrapped. The finally block still closes the
			// writer, and compilation is not attempted.
			e.printStackTrace();
			String string = "CD2SDOParserGenerator execute method generator failed!";
			log.error(string);
			throw new GenerationException(e,string);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		
		try {
			JavaCompiler.compile(JAR_PATH,javaFileName);
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e,string);
		}
		return true;
		
	}


	/**
	 * newSDO opens a try block that finish closes, so any override of these steps must keep that
	 * pairing.
	 */
	private void generatorParseMethodBody() throws IOException,
			GenerationException {
		setAllMap();
		newSDO();
		readXML();
		check();
		finish();

	}

	/**
	 * The generated parse assigns the class's static map to the same-named field reached through
	 * super, once per call.
	 */
	private void setMap(String mapName) throws IOException {
		writer.write("\n super." + mapName +" = " + mapName + ";");
	}
	
	/**
	 * Every map that load() and setAllMap refer to is declared here in both modes, so the
	 * generated source compiles either way.
	 */
	private void declareStaticVariable() throws IOException {
		writer.write("\n protected static Map<BString, Properties> xpath_midAttr = new HashMap<BString, Properties>();");
		writer.write("\n protected static Map<BString, Properties> xpath_nodeAttr = new HashMap<BString, Properties>();");
		writer.write("\n protected static Map<String, String> mid_sdoXpath = new HashMap<String, String>();");

		// 处理switch
		writer.write("\n protected static Map<String, Map<String, String>> mid_sdoXpaths = new HashMap<String, Map<String, String>>();");
		writer.write("\n protected static Map<String, Map<BString, Properties>> switchMap_xpath_midAttr = new HashMap<String, Map<BString, Properties>>();");
		writer.write("\n protected static Map<String, Map<BString, Properties>> switchMap_xpath_nodeAttr = new HashMap<String, Map<BString, Properties>>();");
		writer.write("\n protected static Map<String, Map<String, String>> src_path_mid_arrays = new HashMap<String, Map<String, String>>();");
		writer.write("\n protected static Map<String, Map<String, String>> des_mid_path_arrays = new HashMap<String, Map<String, String>>();");
		writer.write("\n protected static Map<String, Map<String, String>> switchs = new HashMap<String, Map<String, String>>();");
		writer.write("\n protected static Map<String, String> nodenameExpr = new HashMap<String, String>();");
		
		writer.write("\n protected static Map<String, String> src_path_mid_normal = new HashMap<String, String>();");
		writer.write("\n protected static Map<String, String> src_path_mid_array = new HashMap<String, String>();");
		writer.write("\n protected static Map<String, String> des_mid_path_array = new HashMap<String, String>();");

	}

	private void setAllMap() throws IOException {
	
		setMap("mid_sdoXpath");
		setMap("xpath_midAttr");
		setMap("xpath_nodeAttr");
		
		setMap("mid_sdoXpaths");
		setMap("src_path_mid_array");
		setMap("des_mid_path_array");
		setMap("switchMap_xpath_midAttr");
		setMap("switchMap_xpath_nodeAttr");
		setMap("src_path_mid_arrays");
		setMap("des_mid_path_arrays");
		setMap("switchs");
		setMap("nodenameExpr");
		setMap("src_path_mid_normal");
	}

	private void declareStatic() throws IOException {
		writer.write("\n 	static {\r\n\t\tload();\r\n\t}");
	}

	private void defineBooleanTag() throws IOException {
		writer
				.write("\n private AtomicBoolean copyStructFinish = new AtomicBoolean();");
	}

	/**
	 * init(values) is always emitted. Unless the "valid.check" setting is "false" (any case), a
	 * check is also emitted that makes parse return null on failure.
	 */
	private void check() throws IOException {
		writer.write("\n init(values);");
		String property = Config.getInstance().getProperty("valid.check");
		if (property!=null && property.equalsIgnoreCase("false"))
				return;
		writer.write("\n boolean checkResult = check(values);");
		writer.write("\n if(!checkResult){");
		writer.write("\n System.out.println(\"check package error!\");");
		writer.write("\n return null;");
		writer.write("\n }");
	}

	private void finish() throws IOException {
		
			
		boolean hasExpression = hasExpression();
		// The flag is computed now from the node attributes, those of switch branches included, and
		// baked into the source as a literal true or false.
		writer.write("\n sdoo = getSDO(values,context,"+hasExpression+");");
		// Closes the try block opened by newSDO. An exception is printed and parse returns sdoo as
		// it stood, which is null if getSDO was not reached.
		writer.write("\n }catch(Exception e){");
		writer.write("\n e.printStackTrace();");
		writer.write("\n }");
		writer.write("\n return sdoo;");
	}

	/**
	 * The generated code detects the encoding from the stream, then readCD fills values using the
	 * stack, which is cleared afterwards. Subclasses override this step to read XML instead.
	 */
	protected void readXML() throws IOException {
		writer.write("\n Map<BString,Object> values = null;");
		writer.write("\n Stack stack = new Stack();");
		writer.write("\n readEncoding(in);");
		writer.write("\n values = readCD(in,stack);");
		writer.write("\n stack.clear();");
		writer.write("\n stack = null;");
	}

	/**
	 * sdoo is declared outside the try so the return that finish writes can see it. Any
	 * transcoding code is placed before the try and has its own catch.
	 */
	protected void newSDO() throws IOException {
		writer.write("\n IServiceDataObject sdoo = null;");
		if (!encoding.equalsIgnoreCase("utf-8")
				&& !encoding.equalsIgnoreCase("utf8")) {
			transferEncoding() ;
		}
		writer.write("\n try{");
		writer.write("\n InputStream in = new ByteArrayInputStream(byteMsg);");
	}

	private void transferEncoding() throws IOException {
		writer.write("\n try {");
		// For example, with store-mode GBK, byteMsg is decoded as GBK and re-encoded as UTF-8
		// before any parsing.
		writer.write("\n byteMsg = new String(byteMsg,\""+encoding+"\").getBytes(\"utf-8\");");
		writer.write("\n } catch (UnsupportedEncodingException e1) {");
		writer.write("\n e1.printStackTrace();");
		writer.write("\n }");
	}

	private void copyStruct() throws IOException {
		
		initSwitchField();
		// Without a switch field, flat maps are built from the whole source tree and the inner SDO
		// root, and load() rebuilds those six maps.
		if (switchFieldAttr == null || switchFieldAttr.trim().length() <= 0) {
			// 拷贝结构
			MetaStructHelper.findallMetadataBString(cdStrcut, "",
					xpath_midAttr, xpath_nodeAttr);

			this.mid_sdoXpath = MetaStructHelper.getXpathMid(this
					.getInnerSDORoot());
			this.src_path_mid_array = MetaStructHelper
					.loadArrayMap(this.cdStrcut, false);
			this.des_mid_path_array = MetaStructHelper
					.loadArrayMap(this.getInnerSDORoot(), true);
			this.src_path_mid_normal = MetaStructHelper.loadNormalMap(xpath_nodeAttr);
			
			writer.write("\n private static void load() {");
			codeTemplate.copyMapBStringProperties("xpath_midAttr",
					xpath_midAttr);
			codeTemplate.copyMapBStringProperties("xpath_nodeAttr",
					xpath_nodeAttr);
			codeTemplate.copyMapStringString("mid_sdoXpath", mid_sdoXpath);
			codeTemplate.copyMapStringString("src_path_mid_array",
					src_path_mid_array);
			codeTemplate.copyMapStringString("src_path_mid_normal",
					src_path_mid_normal);
			codeTemplate.copyMapStringString("des_mid_path_array",
					des_mid_path_array);
			writer.write("\n }");
		} else {
			// With a switch field, each top-level branch is walked, and normal and abnormal also
			// choose the target root (abnormal uses the error root). Branch names are copied into
			// an array before the walk, which itself writes into switchs. load() then emits only
			// the switch maps.
			Map<String, String> exprValue = switchs.get(switchFieldAttr);
			String[] keys = new String[exprValue.size()];
			keys = exprValue.keySet().toArray(keys);
			for (String key : keys) {
				String nodeName = key;
				if (nodeName.equalsIgnoreCase("abnormal")) {
					des_mid_path_arrays.put(nodeName, MetaStructHelper
							.loadArrayMap(this.getInnerErrorSDORoot(), true));
					this.mid_sdoXpath = MetaStructHelper
							.getXpathMid(this.getInnerErrorSDORoot());
				} else if (nodeName.equalsIgnoreCase("normal")) {
					des_mid_path_arrays.put(nodeName, MetaStructHelper
							.loadArrayMap(this.getInnerSDORoot(), true));
					this.mid_sdoXpath = MetaStructHelper
							.getXpathMid(this.getInnerSDORoot());
				}

				IMetaNode root = SwitchFieldHelper.findSwitchNode(nodeName,
						cdStrcut);
				_travlSwitchRoot(nodeName, root);
			}
			writer.write("\n private static void load() {");
			codeTemplate.copyMapStringMapBStringProperties(
					"switchMap_xpath_midAttr", switchMap_xpath_midAttr);
			codeTemplate.copyMapStringMapBStringProperties(
					"switchMap_xpath_nodeAttr", switchMap_xpath_nodeAttr);
			codeTemplate.copyMapStringMapStringString("mid_sdoXpaths",
					mid_sdoXpaths);
			codeTemplate.copyMapStringMapStringString("src_path_mid_arrays",
					src_path_mid_arrays);
			codeTemplate.copyMapStringMapStringString("des_mid_path_arrays",
					des_mid_path_arrays);
			codeTemplate.copyMapStringMapStringString("switchs", switchs);
			codeTemplate.copyMapStringString("nodenameExpr", nodenameExpr);
			writer.write("\n }");
		}
	}

	/**
	 * A branch without its own switch field is a leaf: its maps come from its first child and are
	 * stored under its xpath, or under normal/abnormal when that is its name. A branch with a
	 * switch field is expanded through getSwitchNodes, and each of its branches is walked in the
	 * same way.
	 */
	private void _travlSwitchRoot(String nodeName, IMetaNode root) {

		String switchField = (String) root.getAttributes().get("switchfield");
		boolean withSwitchField = !(switchField == null || switchField.trim()
				.length() <= 0);

		if (!withSwitchField) {
			Map<BString, Properties> xpath_midAttr = new HashMap<BString, Properties>();
			Map<BString, Properties> xpath_nodeAttr = new HashMap<BString, Properties>();

			String xpath = MetaStructHelper.getXpath(root, this.cdStrcut);
			// The branch node itself is skipped and collection starts at its first child, so a
			// branch with no children makes get(0) throw.
			root = root.getChildren().get(0);
			MetaStructHelper.findallMetadataBString(root, "", xpath_midAttr,
					xpath_nodeAttr);
			if (nodeName.equalsIgnoreCase("normal")
					|| nodeName.equalsIgnoreCase("abnormal")) {
				xpath = nodeName;
			}
			// Stores the mid_sdoXpath that copyStruct last set for a top-level branch.
			mid_sdoXpaths.put(xpath, mid_sdoXpath);
			switchMap_xpath_midAttr.put(xpath, xpath_midAttr);
			switchMap_xpath_nodeAttr.put(xpath, xpath_nodeAttr);
			src_path_mid_arrays.put(xpath, MetaStructHelper.loadArrayMap(root,
					false));
		} else {
			List<IMetaNode> switchChildren = getSwitchNodes(root);
			for (IMetaNode childSwitch : switchChildren) {
				this._travlSwitchRoot(childSwitch.getMetaNodeName(),
						childSwitch);
			}
		}

	}
	
	/**
	 * True when any node has a non-blank "expression" or "cbrfield"; with a switch field the nodes
	 * of every branch are scanned, since the parser may take any of them.
	 */
	private boolean hasExpression(){
		// In switch mode xpath_nodeAttr is empty; without a switch field the branch maps are
		// empty. So in practice only one of the two sources adds entries.
		List<Properties> nodeAttrs = new LinkedList<Properties>(xpath_nodeAttr.values());
		for (Map<BString, Properties> branch : switchMap_xpath_nodeAttr.values())
			nodeAttrs.addAll(branch.values());
		Iterator it = nodeAttrs.iterator();
		while (it.hasNext()){
			Properties pro =(Properties) it.next();
			String expression = (String) pro.get("expression");
			String cbrField = pro.getProperty("cbrfield");
			if (expression!=null && expression.trim().length()>0 ){
				return true;
			}
			if (cbrField!=null && cbrField.trim().length()>0 ){
				return true;
			}
		}
		return false;
	}
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {
	}

	/**
	 * Parses switchmode the same way as initSwitchField, but keys each value by the root's xpath +
	 * "/" + branch name. For example, root path P with "A:x;B:y" gives {P/x=A, P/y=B}. It returns
	 * the branch nodes in entry order, or an empty list when there is no switchfield.
	 */
	private List<IMetaNode> getSwitchNodes(IMetaNode rootWithSwitchAttr) {
		List<IMetaNode> switchNodes = new LinkedList<IMetaNode>();
		Properties attributes = rootWithSwitchAttr.getAttributes();
		String switchFieldAttr = (String) attributes.get("switchfield");
		String xpath = MetaStructHelper.getXpath(rootWithSwitchAttr,
				this.cdStrcut);
		if (switchFieldAttr != null && !(switchFieldAttr.trim().length() <= 0)) {
			String switchFiledMode = attributes.getProperty("switchmode");
			String[] mode = switchFiledMode.split(";");

			Map<String, String> exprValues = new HashMap<String, String>();
			for (int i = 0; i < mode.length; i++) {
				String modeDesc = mode[i].trim();
				String[] items = modeDesc.split(":");
				String value = items[0].trim();
				String switchNodeName = items[1].trim();

				exprValues.put(xpath + "/" + switchNodeName, value);
				switchNodes.add(SwitchFieldHelper.findSwitchNode(
						switchNodeName, rootWithSwitchAttr));
			}
			switchs.put(switchFieldAttr, exprValues);
			String nodeName = rootWithSwitchAttr.getMetaNodeName();
			if (nodeName.equalsIgnoreCase("normal")
					|| nodeName.equalsIgnoreCase("abnormal")) {
				xpath = nodeName;
			}
			nodenameExpr.put(xpath, switchFieldAttr);
		}
		return switchNodes;
	}

	/**
	 * For node type 1 the name is "request", or "response" for a service parser; type 2 is the
	 * reverse. Any other type passes null. The method returns the first child of the node it
	 * finds.
	 */
	protected IMetaNode getInnerSDORoot() {
		IMetaNode requestNode = null;
		String rootName = null;
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch(nodeType){
		case 1:
			if (isServiceParser) {
				rootName = "response";
			} else {
				rootName = "request";
			}
			break;
		case 2:
			if (isServiceParser) {
				rootName = "request";
			} else {
				rootName = "response";

			}
			break;
		default:
			break;
			
		}

		requestNode = this.findNodeWithNodeName(rootName, sdoRoot);
		return requestNode.getChildren().get(0);
	}
}
