/*
 * Generates, writes and compiles the Java source of a parser that turns an Excel workbook's bytes
 * into a service data object. init must run before generator: it stores the interface metadata
 * tree, whose children describe sheets, and picks the SDO root under the request or response node
 * according to the configured node type. generator then writes the parse method, in which
 * generateBody emits one row loop per sheet node through generateExcel. getSDOXpath maps each
 * cell's metadata id to an SDO path by walking the tree below that root. The source is compiled
 * only after it has been written without error.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.manager.JavaFileNameManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Excel2SDOParserGenerator extends BaseParserGenerator implements
		IParserGenerator {

	private static final MyLog log = MyLogHelper.getFactory().getLog(
			Excel2SDOParserGenerator.class);
	/**
	 * Attribute key read both as a sheet node's sheet index and as a field node's cell column.
	 */
	private static final String POSITION = "index";
	/**
	 * Source tree stored by init; its direct children are the sheet nodes.
	 */
	private IMetaNode interfaceMeta;
	/**
	 * Suffix counter for the generated rowCount variables, so several sheets in one parse method
	 * do not declare the same name: the first sheet gets rowCount1, the second rowCount2.
	 */
	private int index = 0;

	/**
	 * 执行生成策略生成parser类
	 */
	@Override
	public boolean generator() throws GenerationException {
		// The writer is closed in finally whether writing succeeds or not, and a write failure is
		// rethrown as GenerationException, so compilation below only runs on fully written source.
		try {
			generateCommonImportDeclare();
			writer.write("\n public class " + javaFileName
					+ " extends AbstractParser implements IParser{");
			writer.write("\n    public IServiceDataObject parse(byte[] body,IBaseContext context) throws ParserException {");
			// obj is declared once, before any loop, and reused for every value the generated code
			// converts.
			writer.write("\r\n Object obj  = null;");
			initSDO();
			// A cell whose text does not fit its metadata type fails the parse.
			writer.write("\r\n try{");
			initExcelReader();
			generateBody();
			writer.write("\r\n }catch(java.text.ParseException e){");
			writer.write("\r\n throw new ParserException(e);");
			writer.write("\r\n }");
			// finishOperation is emitted after the try, so it runs once after every sheet loop has
			// finished.
			writer.write("\r\n finishOperation(sdo,context);");
			writer.write("\r\n return sdo;");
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
			// A compile failure is reported as GenerationException, just like a write failure.
			JavaCompiler.compile(BaseParserGenerator.JAR_PATH,javaFileName);
		} catch (Exception e) {
			String string = "load and instance class failed!";
			log.error(string);
			throw new GenerationException(e, string);
		}
		return true;
	}

	/**
	 * 初始化sdo管理器
	 * 
	 * @throws IOException
	 */
	private void initSDO() throws IOException {
		writer.write("\r\n IServiceDataObject sdo  = DataFactory.newServiceDataObject();");
	}

	/**
	 * 初始化Excel读取对象
	 * 
	 * @throws IOException
	 */
	private void initExcelReader() throws IOException {
		writer.write("\r\n String content = null;");
		writer.write("\r\n ExcelPOIReader reader = new ExcelPOIReader(new ByteArrayInputStream(body));");
	}

	/**
	 * 依据接口元数据形成解析器主体
	 * 
	 * @throws IOException
	 */
	private void generateBody() throws IOException {
		// Each child that has metadata is treated as a sheet; children without metadata are
		// skipped and emit no code.
		List<IMetaNode> children = interfaceMeta.getChildren();
		if (children != null && children.size() > 0) {
			for (IMetaNode iMetaNode : children) {
				IMetaData metaData = iMetaNode.getMetaData();
				if(metaData==null){
					if(log.isWarnEnabled()){
						log.debug("节点"+iMetaNode.getMetaNodeName()+"未配置元数据");
					}
					continue;
				}
				generateExcel(iMetaNode);
			}
		}
	}

	private void generateExcel(IMetaNode parentNode) throws IOException {
		Properties attributes = parentNode.getAttributes();
		// Without a sheet index the node emits nothing, so none of its fields are read.
		String sheetPosition = attributes.getProperty(POSITION);
		if(sheetPosition == null){
			if(log.isWarnEnabled()){
				log.warn("当前节点"+parentNode.getMetaNodeName()+"未配置所在的Sheet页索引");
			}
			return;
		}
		// required defaults to true; only the value false, in any case, makes the sheet optional.
		String isRequired = attributes.getProperty("required","true");
		List<IMetaNode> children = parentNode.getChildren();
		if (children != null && children.size() > 0) {

			// 针对Sheet页是否存在判定
			if (isRequired.equalsIgnoreCase("false")) {
				
				// An optional sheet gets its row loop wrapped in a presence check, and that brace
				// is closed at the end of this method.
				writer.write("\r\n if(reader.isContainerCurrentSheet("
						+ sheetPosition + ")){");
			}

			// 获取当前模板下标的表格行数
			writer.write("\r\n int rowCount" + ++index
					+ "= reader.getExcelSheetRowCount(" + sheetPosition + ");");
			// 循环表格的每一行
			writer.write("\r\n for(int arrayIndex =" + "1" + ";arrayIndex<= rowCount"
					+ index + ";arrayIndex++){");
			// The generated rows run from arrayIndex 1 to rowCount inclusive, while SDO array
			// paths use arrayIndex-1, so spreadsheet row 1 becomes element 0.
			for (IMetaNode iMetaNode : children) {
				Properties childProp = iMetaNode.getAttributes();
				// A child with metadataid is a static field read from a cell. A child without one
				// emits code only when isSdoHeader is true; any other child produces nothing.
				String metadataID = childProp.getProperty("metadataid");
				// 静态字段
				if (metadataID != null) {
					// 获取当前excel表格中的Cell内容
					String cellPosition = childProp.getProperty(POSITION);
					// Reads the cell at this sheet, the current row and the field's column;
					// typedValue then builds the expression that converts the text.
					writer.write("\r\n content = reader.getCellContent("
							+ sheetPosition + ",arrayIndex," + cellPosition
							+ ");");
					writer.write("\r\n obj = " + typedValue("content", iMetaNode) + ";");
					// The value is stored both in the SDO and through setValue, under the path
					// getSDOXpath finds for this field beneath the sheet node's name.
					writer.write("\r\n sdo.set(\""
							+ getSDOXpath(iMetaNode, parentNode.getMetaNodeName()) + "\",obj);");
					writer.write("\r\n setValue(\""
							+ getSDOXpath(iMetaNode, parentNode.getMetaNodeName()) + "\",obj);");
					
				} else {
					// 动态字段
					String sdoHeader = childProp.getProperty("isSdoHeader");
					if (sdoHeader != null
							&& sdoHeader.equalsIgnoreCase("true")) {
						String type = childProp.getProperty("type");
						String expression = childProp.getProperty("expression");
						// 依赖的父级节点的路径
						String currentNodePath = "/"
								+ parentNode.getMetaNodeName()
								+ "[\"+(arrayIndex - 1)+\"]/"
								+ iMetaNode.getMetaNodeName();
						// At run time #{index} in the expression is replaced by the zero-based row
						// before operate evaluates it as the given type; for example, arrayIndex 3
						// turns #{index} into 2.
						writer.write("\r\n obj =  operate(\"" + type + "\",\""
								+ expression
								+ "\".replace(\"#{index}\",\"\"+(arrayIndex-1)));");
						"".replace("#{index}", "arrayIndex");
						// A null result is not stored; instead push receives the type, the target
						// path and the filled expression.
						writer.write("\r\n if(obj != null){");
						writer.write("\r\n sdo.set(\"" + currentNodePath
								+ "\",obj);");
						writer.write("\r\n }else{");
						writer.write("\r\n push(\"" + type + "\",\""
								+ currentNodePath + "\",\"" + expression
								+ "\".replace(\"#{index}\",\"\"+(arrayIndex-1)));");
						writer.write("\r\n}");
					}
				}
			}
			// Closes the row loop.
			writer.write("\r\n }");
			if (isRequired.equalsIgnoreCase("false")) {
				writer.write("\r\n }");// 关闭条件判定
			}

		}
	}

	/**
	 * 获取SDOxpath
	 * 
	 * @return
	 */
	private String getSDOXpath(IMetaNode node, String parentMetaName) {
		// Returns the first path for this metadata id whose parent segment, with any bracketed
		// index removed, equals the sheet node's name, or null if none matches. For example,
		// /list[\"+(arrayIndex-1)+\"]/amt splits into "", list[...] and amt, so its parent list
		// matches a sheet named list.
		Properties childProp = node.getAttributes();
		String metadataID = childProp.getProperty("metadataid");
		List<String> nodeAllSDOXpath = getNodeAllSDOXpath(
				this.sdoRoot, null, "", metadataID);
		for (String xpath : nodeAllSDOXpath) {
			String[] split = xpath.split("/");
			// Paths with fewer than two segments have no parent segment and are skipped. A parent
			// segment without '[' is compared as it is.
			if (split.length < 2) {
				continue;
			}
			String parentTagName = split[split.length - 2];
			int bracket = parentTagName.indexOf('[');
			if (bracket >= 0) {
				parentTagName = parentTagName.substring(0, bracket);
			}
			if (parentMetaName.equals(parentTagName)) {
				return xpath;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk that builds each node's path from the metadata ids of the node and its
	 * ancestors, and collects the paths of nodes whose id equals the target passed in
	 * metaNodeName. A node without metadataid adds no segment. An array node's segment carries a
	 * fragment that splices (arrayIndex-1) into the generated string literal, so amt under an
	 * array list yields /list[\"+(arrayIndex-1)+\"]/amt.
	 */
	private List<String> getNodeAllSDOXpath(IMetaNode node, List<String> list,
			String parentXpath, String metaNodeName) {
		if (list == null)
			list = new ArrayList<String>();
		List<IMetaNode> children = node.getChildren();
		Properties attributes = node.getAttributes();
		String metadataID = attributes.getProperty("metadataid");
		String currentXpath = parentXpath;
		if (metadataID != null) {
			String property = attributes.getProperty("type");
			if (property != null && property.equalsIgnoreCase("array")) {
				currentXpath = parentXpath + "/" + metadataID
						+ "[\"+(arrayIndex-1)+\"]";
			} else {
				currentXpath = parentXpath + "/" + metadataID;
			}
		}
		if (metaNodeName.equals(metadataID)) {
			list.add(currentXpath);
		}
		for (IMetaNode iMetaNode : children) {
			getNodeAllSDOXpath(iMetaNode, list, currentXpath, metaNodeName);
		}
		return list;
	}

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.javaFileName = javaFileName;
		interfaceMeta = sourceStruct;
		String rootName = null;
		// Node type 1 selects the request root and 2 the response root; any other value leaves
		// rootName null for the lookup.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		default:
			break;
		}
		IMetaNode requestNode = findNodeWithNodeName(rootName, desStruct);
		// Field paths are resolved below the first child of that root node.
		sdoRoot = requestNode.getChildren().get(0);
		super.init();
	}

	/**
	 * Does nothing in this generator.
	 */
	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {

	}

	/**
	 * Manual entry point that loads the configuration from a local directory, then generates and
	 * compiles the parser for channel core and service sjson.
	 */
	public static void main(String[] args) throws IOException, LoadException,
			GenerationException {
		ESBConfig.setRoot("F:\\ESB\\server\\configs\\in_conf");
		ESBConfig.getConfig().reload();
		Excel2SDOParserGenerator generator = new Excel2SDOParserGenerator();
		IMetaStructManager instance = MetaStructManagerImpl.getInstance();
		String channelParserFullName = JavaFileNameManagerImpl.getInstance()
				.getChannelParserFullName("core", "sjson");
		String javaFileName = channelParserFullName
				.substring(channelParserFullName.lastIndexOf(".") + 1);
		generator.init(instance.getChannelMetaStruct("core", "sjson"),
				instance.getServiceMetaStruct("sjson"), javaFileName);
		generator.generator();
	}

}
