package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * Parser-side base: builds generated parse code that reads byteMsg with a currentIndex cursor.
 */
public abstract class BaseParserGenerator extends BaseGenerator implements IParserGenerator 
{
	/**
	 * log controller
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(BaseParserGenerator.class);

	/**
	 * Metadata analyse result: the argument of the method parse(byte[]
	 * byteMsg,IBaseContext context)
	 */
	protected static final String METHOD_PARSE_ARGUMENT_NAME = "byteMsg";

	/**
	 * Metadata analyse result: the index variable declared in parse method
	 * above
	 */
	protected static final String INDEX_NAME = "currentIndex";

	/**
	 * generated the public structure's invoker codes
	 */
	public abstract boolean generator() throws GenerationException;

	/**
	 * generat import declare
	 * 
	 * @throws IOException
	 */
	protected void generateCommonImportDeclare() throws IOException {
		String fullPackage = "com.dc.governance.metadata.impls.runtime";
		// No leading newline, so the package line is the first thing in the file.
		writer.write("package " + fullPackage + ";");
		writer.write("\n import java.io.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.exception.*;");
		writer.write("\n import com.dc.esb.container.core.data.*;");
		writer.write("\n import com.dc.governance.metadata.impls.*;");
		writer.write("\n import com.dc.esb.container.core.data.*;");
		writer.write("\n import java.util.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.pattern.*;");
		writer.write("\n import java.util.Map.Entry;");
		writer.write("\n import com.dc.esb.container.core.sclite.*;");
		writer
				.write("\n import com.dc.governance.metadata.interfaces.storemode.IDataStoreMode;");
		writer
				.write("\n import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;");
		writer
				.write("\n import com.dc.governance.metadata.interfaces.expression.*;");
		writer.write("\n import java.util.concurrent.atomic.AtomicInteger;");
		writer.write("\n import com.dc.governance.metadata.impls.storemode.*;");
		writer.write("\n import com.dc.esb.container.data.DataFactory;");
		writer.write("\n import com.dc.esb.container.log.MyLog;");
		writer.write("\n import com.dc.esb.container.log.MyLogHelper;");
	}

	/**
	 * initialize the writer of parser generator
	 */
	public void init() throws IOException {
		File sourceFile = new File(JavaCompiler.getSourcepath(), this.javaFileName
				+ ".java");
		if (log.isInfoEnabled()) {
			log.info("generate java source file[" + sourceFile + "] begin.");
		}
		writer = new MySelfWriter(sourceFile, true);
	}

	/**
	 * initialize the IParser's interface declare(like line"public IServiceDataObject parse(byte[] byteMsg,IBaseContext context){"
	 */
	protected void generateInterfaceMethodDeclare() throws IOException {
		writer
				.write("\n \tpublic IServiceDataObject parse(byte[] byteMsg,IBaseContext context) throws ParserException {");
	}

	/*
	 * parse sdo header
	 */
	protected void _parsesdoHeader(IMetaNode node, String sdoName) throws IOException{
		Properties attrs = node.getAttributes();
		// A missing length gives 0, so the generated skip has no effect; a non-numeric value
		// throws NumberFormatException while generating.
		String length = attrs.getProperty("length", "0");
		int len=Integer.parseInt(length);
		writer.write("\n in.skip("+len+");");
		writer.flush();
	}

	/**
	 * The generated expression that makes the text in the variable a value of the node's metadata
	 * type, as the channel parsers give it; null and empty text stay as they are.
	 */
	protected String typedValue(String text, IMetaNode node) {
		IMetaData metaData = node.getMetaData();
		String format = node.getAttributes().getProperty("format", metaData.getAttribute("format"));
		return text + " == null || " + text + ".length() == 0 ? " + text + " : processData(" + text + ",\""
				+ metaData.getAttribute("type") + "\"," + (format == null ? "null" : "\"" + format + "\"") + ")";
	}

	/*
	 * MEP to Public Structure's XPath <br>
	 * <b>Note:</b> if the value referred by the XPath is repeating, only one
	 * XPath is returned.
	 * 
	 * @param metaDataName MEP attribute name
	 */
	protected String mepToSDOXpath(String metaDataName) {
		String xpath = "";
		IMetaNode requestNode = null;
		String rootName = null;

		int nodeType = ESBConfig.getConfig().getNodeType();
		// Node type 1 parses the request and 2 the response; any other value leaves rootName null.
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		}
		requestNode = this.findNodeWithNodeName(rootName, sdoRoot);
		xpath = mepToSDOXpath(metaDataName, requestNode);
		if (xpath == null) {
			return null;
		}
		return xpath;
	}

	/**
	 * MEP to error Public Structure's XPath: the chain of metadata ids below the error node, as
	 * for the request and response parts.
	 * 
	 * @param metaDataName
	 *            MEP attribute name
	 */
	protected String mepToErrorSDOXpath(String metaDataName) {
		String xpath = "";
		IMetaNode requestNode = null;
		String rootName = "error";
		requestNode = this.findNodeWithNodeName(rootName, sdoRoot);
		xpath = mepToSDOXpath(metaDataName, requestNode);
		return xpath;
	}

	/**
	 * get MEP sub-structure's root(the singal and multi have the same logic)
	 * @return
	 */
	protected IMetaNode getInnerSDORoot() {
		IMetaNode requestNode = null;
		String rootName = null;
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "request";
			break;
		case 2:
			rootName = "response";
			break;
		}
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
        List<IMetaNode> children = requestNode.getChildren();
        // Unlike the packer version, a root without children throws instead of returning the root
        // itself.
        return children.get(0);
	}

	/**
	 * get error SDO's structure root
	 * 
	 * @return
	 */
	protected IMetaNode getInnerErrorSDORoot() {
		IMetaNode requestNode = null;
		String rootName = "error";
		requestNode = this.findNodeWithNodeName(rootName, sdoRoot);
		// A missing error node here throws NullPointerException rather than returning null.
		return requestNode.getChildren().get(0);

	}
	
    /**
     * checks whether the node's type (or its metadata's type) is "array"
     * @param node     IMetaNode
     * @return boolean
     */
	@Override
    protected boolean isArrayNode(IMetaNode node){
            String nodeType = node.getAttributes().getProperty("type");
            nodeType = (nodeType==null||nodeType.trim().length()==0) ? "" : nodeType; 
            switch(nodeType.length()){
            case 0:
                    IMetaData metaData = node.getMetaData();
                    if(metaData==null) return false;
                    nodeType = metaData.getAttribute("type");
                    if(nodeType==null) return false;
                    break;
            }
            if(nodeType.equalsIgnoreCase("array"))return true;
            return false;
    }		

	
}
