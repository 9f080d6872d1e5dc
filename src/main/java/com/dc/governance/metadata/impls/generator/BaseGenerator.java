package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.config.IDataStoreModeConfig;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.pattern.IPatternCodeGenerator;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base for source generators that write Java code as text through the writer; subclasses must set
 * sdoRoot, javaFileName and the writer before any write call.
 */
public abstract class BaseGenerator implements IGenerator {
	/**
	 * log controller
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(
			BaseGenerator.class);	

	/**
	 * HashTable's name
	 */
	private String PATTERNOPERATIONRETURNHASHTABLENAME = "keyValues";
	
	/**
	 * Loaded once per class in the static block; stays null if loading fails, since the error is
	 * only logged.
	 */
	protected static IDataStoreModeConfig modeConfig = null;
		
	protected ArrayList<String> filtNodeNames = new ArrayList<String>(); 
	/**
	 * Suffix appended to generated variable names such as operation, keyValues and childrenFactor,
	 * so two operations sharing one count would declare the same names twice.
	 */
	protected int count = 0;
	/**
	 * SDORoot
	 * one request or response metadata(xsd) format description
	 */
	protected IMetaNode sdoRoot;
	/**
	 * the output java file's name
	 */
	protected String javaFileName = "";
	/**
	 * generated java source file writer
	 */
	protected Writer writer;
	/**
	 * counter used to name the generated child factor variables
	 */
	protected int flag = 0;
	/**
	 * indentify the generator is parser or packer
	 */
	protected boolean isParse = true;
	
	/**
	 * initialize data store mode
	 */
	static{
		try {
			modeConfig = DataStoreModeConfigImpl.getInstance();
		} catch (Exception e) {
			log.error(e);
		}
	}
	/*
	 * mep to appointed metadata's XPath in the metadata structure,
	 * returns the first matching XPath or null
	 */
	private String _traversal(IMetaNode node, String parentPath,
			String metaDataID) {
		// A root path of "/" becomes empty so child paths start with a single slash, e.g. "/A/B"
		// rather than "//A/B".
		parentPath = parentPath.equals("/") ? "" : parentPath;
		IMetaData metaData = node.getMetaData();
		// Nodes without metadata add no segment, so they are transparent in the produced path and
		// their children inherit the parent path.
		String thePath = parentPath;
		if (metaData != null) {
			thePath = parentPath + "/" + metaData.getMetaDataID();
			// Matching is case sensitive here, while getNodes matches ignoring case.
			if (metaData.getMetaDataID().equals(metaDataID)) {
				return thePath;
			}
		}
		List<IMetaNode> children = node.getChildren();
		if (children.size() == 0) {
			return null;
		}
		// Depth-first, pre-order search: the first match in child order wins, so only one XPath is
		// ever returned even for repeating values.
		for (IMetaNode iMetaNode : children) {
			String traversal = _traversal(iMetaNode, thePath,
					metaDataID);
			if (traversal != null) {
				return traversal;
			}
		}
		return null;
	}

	public abstract boolean generator() throws GenerationException ;

	
	/**
	 * get the returned java source file's full java name
	 * 
	 * @return
	 */
	public String getFullJavaName() {
		return "com.dc.governance.metadata.impls.runtime." + this.javaFileName;
	}

	/**
	 * MEP to SDO Structure's XPath <br>
	 * <b>Note:</b> if the value referred by the XPath is repeating, only one
	 * XPath is returned.
	 * 
	 * @param metaDataName
	 * @param struct
	 * @return
	 */
	public String mepToSDOXpath(String metaDataName, IMetaNode struct) {
		return this._traversal(struct, "/", metaDataName);
	}

	/**
	 * 
	 * @param metaDataName
	 * @param struct
	 * @return
	 */
	protected List<String> mepToSDOXpaths(String metaDataName, IMetaNode struct) {
		// Collects every matching node, unlike mepToSDOXpath, so repeating values yield one path
		// each.
		List<IMetaNode> nodes = new LinkedList<IMetaNode>();
		List<String> paths = new LinkedList<String>();
		getNodes(nodes, struct, metaDataName);
		for (IMetaNode node : nodes) {
			paths.add(MetaStructHelper.getXpathFilterRoot(node, struct));
		}
		return paths;
	}

	/**
	 * 
	 * @param nodes
	 * @param node
	 * @param metaDataName
	 */
	protected void getNodes(List<IMetaNode> nodes, IMetaNode node,
			String metaDataName) {
		IMetaData metadata = node.getMetaData();
		if (metadata != null
				&& metadata.getMetaDataID().equalsIgnoreCase(metaDataName)) {
			nodes.add(node);
		}
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode child : children) {
			getNodes(nodes, child, metaDataName);
		}
	}

	/**
	 * MEP to Public Structure's XPath <br>
	 * <b>Note:</b> if the value referred by the XPath is repeating, only one
	 * XPath is returned.
	 * 
	 * @param struct
	 *            public structure being matched with
	 * @param metadataName
	 *            MEP attribute name
	 */
	protected String mepToSelfXpath(IMetaNode struct, String metadataName) {
		return _traversal(struct, "/", metadataName);
	}

	protected void copyPorperties(Properties childAttr,
			String newPropertiesVariableName) throws IOException {
		// Keys and values are written inside quotes, with backslashes and quotes escaped so the
		// generated string literals keep the attribute text.
		writer.write("\n Properties " + newPropertiesVariableName
				+ " = new Properties();");
		Set<Map.Entry<Object, Object>> childEntrySet = childAttr.entrySet();
		for (Iterator<Map.Entry<Object, Object>> iterator = childEntrySet
				.iterator(); iterator.hasNext();) {
			Map.Entry<Object, Object> entry = iterator.next();
			// The casts assume every entry is a String, as setProperty guarantees; other objects
			// put into the Properties fail with ClassCastException.
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			writer.write("\n " + newPropertiesVariableName + ".setProperty(\""
					+ CodeTemplate.escapeLiteral(key) + "\",\""
					+ CodeTemplate.escapeLiteral(value) + "\");");

		}
	}
	
	protected List<IMetaNode> _getSplitChildren(IMetaNode node){
		List<IMetaNode> virtualChildren = new LinkedList<IMetaNode>();
		List<IMetaNode> allChildren = node.getChildren();
		for (IMetaNode iMetaNode : allChildren) {
			// Missing "bevirtual" counts as "false", so only children explicitly marked with a
			// value other than "false" are left out. Despite the list's name, it holds the
			// non-virtual children.
			String beVirtual = iMetaNode.getAttributes().getProperty("bevirtual", "false");
			if (beVirtual.equalsIgnoreCase("false")) {
				virtualChildren.add(iMetaNode);
			}
		}
		return virtualChildren;
	}

	/**
	 * generate pattern operation code
	 * 
	 * @param node
	 * @param operationClazz
	 * @param codeGenerator
	 * @param children
	 * @throws IOException
	 */
	protected void generateOperation(IMetaNode node, String operationClazz,
			IPatternCodeGenerator codeGenerator, List<IMetaNode> children,
			String argumentName) throws IOException {
		// A pattern code generator replaces the whole reflective operation call with its own code.
		if (codeGenerator != null) {
			writer.write("\n Hashtable<String,Object> "
					+ PATTERNOPERATIONRETURNHASHTABLENAME + count
					+ " = new Hashtable<String,Object>();");
			String code = codeGenerator.generator(node, children);
			writer.write("\n" + code);
		} else {
			writer.write("\n IPatternOperation operation" + count + " = null;");
			writer.write("\n try {");
			writer.write("\n operation" + count + "= (IPatternOperation) Class");
			writer.write("\n .forName(\"" + operationClazz + "\").newInstance();");
			writer.write("\n } catch (Exception e) {");
			writer.write("\n e.printStackTrace();");
			writer.write("\n throw new PatternOperationException(e);}");
			// generate parent operation factor
			// here generate the parent factor's attributes as length, type or
			// expression into the operation call's argument
			this.copyPorperties(node.getAttributes(), "parentRestriction" + count);
			// The generated line refers to parent and parenttotalbytes variables with the same
			// count suffix, which the surrounding generated code has to declare.
			writer.write("\n OperationFactor parentFactor" + count
					+ " =  new OperationFactor(parent" + count
					+ ",parentRestriction" + count + "," + "parenttotalbytes"
					+ count + ");");
			// generate the children operation factors
			writer.write("\n List<OperationFactor> childrenFactor" + count
					+ " = new ArrayList<OperationFactor>();");
			for (Iterator<IMetaNode> iterator = children.iterator(); iterator
					.hasNext();) {
				IMetaNode child = iterator.next();
				List<IMetaNode> columns = child.getChildren();
				// Leaf children become one factor; complex children get a factor whose columns are
				// attached with addChild.
				if (columns.size() == 0) {
					// non complex factor
					int currentChild = this.composChildFactor(child);
					writer.write("\n childrenFactor" + count
							+ ".add(childFactor" + currentChild + ");");
				} else {
					// SWITCH complex factor, its columns are added recursively
					if(SwitchFieldHelper.getSwitchFieldName(child)!=null){
						int currentChild = this.composChildFactor(child);
						composeSwitchFactor(child, currentChild);
						writer.write("\n childrenFactor" + count
								+ ".add(childFactor" + currentChild + ");");						
					}else{
						// complex factor
						int currentChild = this.composChildFactor(child);
						for (int i = 0; i < columns.size(); i++) {
							IMetaNode column = columns.get(i);
							int columnID = this.composChildFactor(column);
							writer.write("\n childFactor" + currentChild
									+ ".addChild(childFactor" + columnID + ");");
						}
						writer.write("\n childrenFactor" + count
								+ ".add(childFactor" + currentChild + ");");
					}
				}
			}
			writer.write("\n Hashtable keyValues" + count + " = null;");
			writer.write("\n try{");
			writer.write("\n keyValues" + count + " = operation" + count
					+ ".operate(parentFactor" + count + ",childrenFactor"
					+ count + ");");
			writer.write("\n }catch(Exception e){");
			writer.write("\n throw new ParserException(e);");
			writer.write("\n }");
		}
	}

	private void composeSwitchFactor(IMetaNode child, int currentChild) throws IOException{
		List<IMetaNode> columns = child.getChildren();
		for (int i = 0; i < columns.size(); i++) {
			IMetaNode column = columns.get(i);
			int columnID = this.composChildFactor(column);
			writer.write("\n childFactor" + currentChild
					+ ".addChild(childFactor" + columnID + ");");
			// The recursion goes through every level, so each descendant gets its own factor
			// attached to its direct parent.
			if(column.getChildren().size()>0){
				this.composeSwitchFactor(column, columnID);
			}
		}
	}
	
	private int composChildFactor(IMetaNode child) throws IOException {
		String childFactorName = child.getMetaNodeName();
		IMetaData metaData = child.getMetaData();
		if (metaData != null) {
			childFactorName = metaData.getMetaDataID();
		}
		Properties childAttr = child.getAttributes();
		// now, only use type and length to initialize argument
		IMetaData metadata = metaData;
		String nodeLengthAttr = childAttr.getProperty("length");
		String type = childAttr.getProperty("type");
		// Metadata type and length are copied only when the node has neither one; if one is
		// present the other is not filled from metadata. This changes the node's own Properties.
		if (nodeLengthAttr == null && type == null && metadata != null) {
			String length = metadata.getAttribute("length");
			String typeAtrr = metadata.getAttribute("type");
			if (length != null) {
				childAttr.setProperty("length", length);
			}
			if (typeAtrr != null) {
				childAttr.setProperty("type", typeAtrr);
				type = typeAtrr;
			}
		}
		// Post-increment: the first child gets 0, and flag always points to the next free name.
		int currentChild = flag++;
		this.copyPorperties(childAttr, "childRestriction" + currentChild);
		String expression = childAttr.getProperty("expression");
		// The parse side pushes the expression's XPath, looked up in the generated xpaths map,
		// while the pack side evaluates the expression against sdo.
		if (isParse) {
			if (expression != null) {
				writer.write("\n String " + childFactorName
						+ "Xpath  = xpaths" + count + ".get(\""
						+ childFactorName + "\");");
				writer.write("\n if(" + childFactorName + "Xpath!=null){");
				writer.write("\n push(\"" + type + "\"," + childFactorName
						+ "Xpath,\"" + expression + "\");");
				writer.write("\n }");
			}
		} else {
			// On the pack side a blank expression declares no value variable, so the branch below
			// uses value only when the expression is not blank.
			if (expression != null && expression.trim().length() > 0) {
				writer.write("\n Object value" + currentChild
						+ "= operate(sdo,\"" + type + "\",\"" + expression
						+ "\");");
			}
		}
		writer.write("\n OperationFactor childFactor" + currentChild
				+ " = null;");
		if (child.getChildren().size() > 0) {
			writer
					.write("\n childFactor" + currentChild
							+ " = new OperationFactor(\"" + childFactorName
							+ "\",childRestriction" + currentChild + ");");
		} else {
			if (!isParse && expression != null && expression.trim().length() > 0) {
				writer.write("\n childFactor" + currentChild
						+ " = new OperationFactor(\"" + childFactorName
						+ "\",childRestriction" + currentChild + "," + "value"
						+ currentChild + ");");
				// Written without a leading newline, so this statement ends up on the same
				// generated line.
				writer.write(this.getChildrenOperationFactorSetName() + count
						+ ".remove(0);");
			} else {
				// Leaf factors take the next value from the front of the generated childValues
				// list in document order; when the list is empty a factor without a value is
				// built.
				writer.write("\n if("
						+ this.getChildrenOperationFactorSetName() + count
						+ ".size()>0){");
				writer.write("\n childFactor" + currentChild
						+ " = new OperationFactor(\"" + childFactorName
						+ "\",childRestriction" + currentChild + ","
						+ this.getChildrenOperationFactorSetName() + count
						+ ".remove(0));");
				writer.write("\n } else{");
				writer
						.write("\n childFactor" + currentChild
								+ " = new OperationFactor(\""
								+ childFactorName + "\",childRestriction"
								+ currentChild + ");");
				writer.write("\n }");
			}
		}
		return currentChild;
	}

	/**
	 * @return the patternoperationreturnhashtablename
	 */
	public String getPatternOperationReturnHashtableName() {
		return PATTERNOPERATIONRETURNHASHTABLENAME;
	}

	/**
	 * get the internal parent operation factor value name
	 * 
	 * @return
	 */
	public String getParentOperationFacotrValueName() {
		return "parentValue";

	}

	/**
	 * get the internal children operation factors set name
	 * 
	 * @return
	 */
	public String getChildrenOperationFactorSetName() {
		return "childValues";
	}

	/**
	 * find the metanode with the special name in the struct DOM
	 * 
	 * @param nodeName
	 *            found metanode's name
	 * @param struct
	 *            struct DOM's node object
	 * @return
	 */
	public IMetaNode findNodeWithNodeName(String nodeName, IMetaNode struct) {
		IMetaNode des = null;
		// Null struct returns null; the name match is exact, depth-first, and the first hit in
		// child order wins.
		if (struct == null) {
			return des;
		}
		String metaNodeName = struct.getMetaNodeName();
		if (metaNodeName.equals(nodeName)) {
			des = struct;
		} else {
			List<IMetaNode> children = struct.getChildren();
			for (int i = 0; i < children.size(); i++) {
				IMetaNode child = children.get(i);
				des = findNodeWithNodeName(nodeName, child);
				if (des != null) {
					return des;
				}
			}
		}
		return des;
	}
	
	
	protected boolean filtNodeName(String nodeName) {
		boolean beWritten = true;
		// The root names request, response and error are never written, and neither is any name
		// added through addFiltNodeName.
		beWritten = !(nodeName.equals("request") || nodeName.equals("response") || nodeName.equals("error"));
		boolean isContained = filtNodeNames.contains(nodeName);
		return beWritten && !isContained;
	}

	protected void addFiltNodeName(String filtName) {
		this.filtNodeNames.add(filtName);
	}
	
	protected abstract void patternOperate(IMetaNode node, String operationClazz) throws PatternOperationException, IOException, GenerationException;

    /**
     * checks whether the node's type (or its metadata's type) is "array"
     * @param node     IMetaNode
     * @return boolean
     */
    protected boolean isArrayNode(IMetaNode node){
            String nodeType = node.getAttributes().getProperty("type");
            // A blank type is treated as missing, so the type from metadata is used as a fallback.
            nodeType = (nodeType==null||nodeType.trim().length()==0) ? "" : nodeType; 
            switch(nodeType.length()){
            case 0:
                    IMetaData metaData = node.getMetaData();
                    if(metaData==null) return false;
                    nodeType = metaData.getAttribute("type");
                    if(nodeType==null) return false;
                    break;
            }
            // Matches "array" in any case.
            if(nodeType.equalsIgnoreCase("array"))return true;
            return false;
    }		
}
