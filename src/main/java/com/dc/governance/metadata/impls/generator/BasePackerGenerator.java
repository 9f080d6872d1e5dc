package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * IPackerGenerator's base implementation object <br>
 * <b>Note:</b>the subclass of this abstact class has responsibility for
 * initializing the sdoRoot variable and packer's declare. The returned java
 * file's full name is inited by invoking getFullJavaName method defined in the
 * BaseGenerator class
 * 
 * 
 */
public abstract class BasePackerGenerator
	extends BaseGenerator implements IPackerGenerator {
	/**
	 * Separate logger from the base class, so packer messages are logged under this class.
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(BasePackerGenerator.class);

	/**
	 * Metadata analyse result: the argument of the method pack(Object sdo,
	 * IBaseContext context)
	 */
	protected static final String METHOD_PACK_ARGUMENT_NAME = "sdo";

	/**
	 * generated the public structure's invoker codes
	 */
	public abstract boolean generator() throws GenerationException;

	/* generat import declare */
	protected void generateCommonImportDeclare() throws IOException{
		String fullPackage = "com.dc.governance.metadata.impls.runtime";
		writer.write("\n package " + fullPackage + ";");
		writer.write("\n import java.io.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.runtime.*;");
		writer.write("\n import com.dc.governance.metadata.interfaces.exception.*;");
		writer.write("\n import com.dc.esb.container.core.data.*;");
		writer.write("\n import com.dc.esb.container.log.*;");
	}

	/**
	 * initialize the writer od package generator
	 */
	protected void init() throws IOException {
		// Appending writer; the file sits under the compiler source path, and getFullJavaName
		// assumes the runtime package.
		File sourceFile = new File(JavaCompiler.getSourcepath(), javaFileName + ".java");
		writer = new MySelfWriter(sourceFile, true);
		if (log.isInfoEnabled()) {
			log.info("begin to create java file named com.dc.governance.metadata.impls.runtime." + sourceFile.getName());
		}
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
		// Packing works on the opposite side to parsing: node type 1 packs the response and 2
		// packs the request. Any other type leaves rootName null, and findNodeWithNodeName then
		// throws on the name comparison.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "response";
			break;
		case 2:
			rootName = "request";
			break;
		}
		requestNode = this.findNodeWithNodeName(rootName, sdoRoot);
		xpath = mepToSDOXpath(metaDataName, requestNode);
		if (xpath == null) {
			log.warn(
					"There is no same reference with metadata named "
							+ metaDataName);
			return null;
		}
		return xpath;
	}	
	
	/**
	 * get MEP sub-structure's root(the singal and multi have the same logic)
	 * @return
	 */
	protected IMetaNode getInnerSDORoot(){
		IMetaNode requestNode = null;
		String rootName = null;
		// As in mepToSDOXpath: node type 1 packs the response and 2 the request.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
		case 1:
			rootName = "response";
			break;
		case 2:
			rootName = "request";
			break;
		}
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
        List<IMetaNode> children = requestNode.getChildren();
        // When the root has no children the root node itself is returned; a missing root node
        // throws NullPointerException.
        if(children.size()>0){
            return children.get(0);
        }else{
            return requestNode;
        }
	}
	
	/**
	 * get error SDO's structure root.
	 * If there is no error structure, return null.
	 * 
	 * @return
	 */
	protected IMetaNode getInnerErrorSDORoot() {
		IMetaNode requestNode = null;
		String rootName = "error";
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
		IMetaNode sdoroot = null;
		if (requestNode != null) {
			// An error node without children throws IndexOutOfBoundsException; only a missing
			// error node returns null.
			sdoroot = requestNode.getChildren().get(0);
		}
		return sdoroot;
	}
}
