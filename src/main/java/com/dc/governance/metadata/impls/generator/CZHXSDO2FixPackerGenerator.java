/*
 * Generates packer code for fixed-length messages that can write an array's element count before
 * its elements. dealArray replaces the inherited array handling: it resolves the array's SDO
 * xpath, emits a loop over the runtime list, and passes each child to _traversalFixStruct with an
 * indexed path.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * 定长报文packer生成器，数组可按showLength属性在元素前输出元素个数。
 */
public class CZHXSDO2FixPackerGenerator extends SDO2FixPackerGenerator {

	@Override
	public boolean generator() throws GenerationException {
		return super.generator();
	}

	@Override
	protected void dealArray(IMetaNode node, String xpath,Properties attributes, String metaDataName, List<IMetaNode> children) throws IOException, GenerationException {
		node.getMetaNodeName();
		// A non-blank xpath is the caller's indexed path; the index-free form of it inside the new
		// xpath is replaced by the indexed one, so enclosing loop indices carry through.
		if(xpath != null && xpath.trim().length() > 0){
			String pathWithIndex = xpath;
			if (metaDataName == null) {
				xpath = MetaStructHelper.getXpath(node, this.fixRoot);
			} else {
				xpath = this.mepToSDOXpath(metaDataName);
			}
			String old = removeIndex(pathWithIndex);
			xpath = xpath.replace(old, pathWithIndex);
		}else{
			if (metaDataName == null) {
				xpath = MetaStructHelper.getXpath(node, this.fixRoot);
			} else {
				xpath = this.mepToSDOXpath(metaDataName);
			}
		}
		xpath = compositeRuntimeXpath(xpath);
		
		String showLength = (String) attributes.get("showLength");
		String length = (String) attributes.get("length");
		String left = (String) attributes.get("align");
		// Incremented per array so nested arrays get distinct array, size and loop variable names.
		arrayVariableIndex++;
		writer.write("\n Object array" + arrayVariableIndex + " = "+"sdo"+".getList(\"" + xpath + "\");");
		writer.write("\n if(array" + arrayVariableIndex + " !=null){");
		writer.write("\n int size" + arrayVariableIndex + " = "+"sdo"+".getList(\"" + xpath + "\").size();;");
		// With showLength true, the count is written with width length: e.g. length 3 and 5
		// elements give '5  ' when align is left and '  5' otherwise.
		if("true".equals(showLength)){
			if("left".equals(left)){
				writer.write("\n out.write(String.format(\"%1$-"+length+"d\", size"+ arrayVariableIndex + ").getBytes());");
			}else{
				writer.write("\n out.write(String.format(\"%1$"+length+"d\", size"+ arrayVariableIndex + ").getBytes());");
			}
		}
		writer.write("\n for (int i" + arrayVariableIndex + " = 0; i"
				+ arrayVariableIndex + " < size" + arrayVariableIndex + "; i"
				+ arrayVariableIndex + "++) {");
		String childXpath = xpath+"[i"+arrayVariableIndex+"]";
		for (IMetaNode iMetaNode : children) {
			this._traversalFixStruct(iMetaNode, childXpath);
		}

		writer.write("\n}");
		writer.write("\n}");		
		if("true".equals(showLength)){
			// A null list still writes a count of zero, always left-aligned, when showLength is
			// true.
			writer.write("else{\n out.write(String.format(\"%1$-"+length+"d\",0).getBytes());}");
		}
	}

}
