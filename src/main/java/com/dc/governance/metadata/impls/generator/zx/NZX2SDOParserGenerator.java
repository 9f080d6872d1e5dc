/*
 * Generates, writes through the inherited writer, and compiles the Java source of a byte-message
 * parser for metadata trees that contain repeated packages, each made of a length, a code and a
 * body chosen by that code. generator() emits the class skeleton and relies on inherited helpers
 * for imports, method headers, parse body and constructor. _readMetaNode overrides the per-node
 * step, and a node marked loopToPkgEnd is turned by parseInput into a generated while loop. Each
 * switch mode is built by a further generator into its own compiled class. The zxIndex counter and
 * the inherited count keep generated variable names unique within one output class.
 */
package com.dc.governance.metadata.impls.generator.zx;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.Fix2SDOParserGenerator;
import com.dc.governance.metadata.impls.manager.ParserManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.generator.IGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class NZX2SDOParserGenerator extends Fix2SDOParserGenerator implements IParserGenerator{
	/**
	 * Numbers each loopToPkgEnd section handled by this instance, starting at 1. Its value
	 * suffixes the generated len, fcode, body, switchValue and sdos variables and the nested class
	 * names, so two loops in one output class do not collide.
	 */
	private int zxIndex;
	private MyLog log = MyLogHelper.getFactory().getLog(NZX2SDOParserGenerator.class);	
	@SuppressWarnings("unused")
	private List<String> javaFileNames = new LinkedList<String>();
	
	@Override
	public boolean generator() throws GenerationException {
		try {
			generateCommonImportDeclare();
			// The written class extends Fix2SDOParser; its brace is closed by the last write,
			// after the "}" written following the parse body.
			writer.write("\n public class " + javaFileName + " extends Fix2SDOParser implements IParser{");
			generateInterfaceMethodDeclare();
			writer.write("\n encoding = \"" + encoding + "\";");
			generatorParseMethodBody();
			writer.write("\n}");
			generateConstructor();
			writer.write("\n }");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String errInfo = "Fix2SDOParserGenerator execute method generator failed!";
			log.error(errInfo);
			throw new GenerationException(e,errInfo);
		} finally {
			// The writer is closed whether or not writing succeeded, and a failure to close is
			// ignored.
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		// Compilation is reached only after the writing block succeeded, since a failed write
		// throws GenerationException first.
		try {
			JavaCompiler.addClassPath(JAR_PATH, false);
			JavaCompiler.compile(JAR_PATH, javaFileName);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			String errInfo = "load and instance class failed!";
			log.error(errInfo);
			throw new GenerationException(e,errInfo);
		}
	}
	


	@Override
	protected void _readMetaNode(IMetaNode node, String sdoName, String xpath) throws IOException, GenerationException {

		// The path grows only when it was already non-empty, so a null or blank starting path
		// stays that way for the whole subtree.
		if (xpath != null && xpath.trim().length() > 0) {
			xpath += "/" + node.getMetaNodeName();
		}
		List<IMetaNode> children = node.getChildren();
		Properties attributes = node.getAttributes();
		// A non-empty pattern takes precedence over every other kind of handling, and the node's
		// children are not visited from here.
		String pattern = attributes.getProperty("pattern","");
		if(pattern.length()>0)
		{
			patternOperate(node,pattern);
		}else
		{
			IMetaData metaData = node.getMetaData();
		if (metaData != null) { // leaf node
			if (isArrayNode(node)) {
				dealArrayNode(node, attributes);
			} else {
				parseFieldNode(node, sdoName, xpath); 
			}
		} else {// middle node
			if (isArrayNode(node)) {
				dealArrayNode(node, attributes);
				return;
			}
			String beSdoheader = attributes.getProperty("isSdoHeader");
			String loopToPkgEnd= attributes.getProperty("loopToPkgEnd");
			if(beSdoheader!=null&&beSdoheader.equalsIgnoreCase("true")){
				// parse sdo_header
				_parsesdoHeader(node,sdoName);
			}else{
				// parseInput handles all children itself, so the return skips the recursive loop
				// below; its JavaCompilerException is rethrown as GenerationException.
				if(loopToPkgEnd!=null&&loopToPkgEnd.trim().equalsIgnoreCase("true")){
					// parse loop
					
					try {
						parseInput(node,sdoName);
						return;
					} catch (JavaCompilerException e) {
						e.printStackTrace();
						throw new GenerationException(e);
					}
				}else{
					// if header is false, just middle node with only connect children
					parseMiddleNode(node);
				}
			}
			
			
			// Only header nodes and plain middle nodes reach this recursion.
			for (IMetaNode iMetaNode : children) {
				_readMetaNode(iMetaNode, sdoName ,xpath);
			}
			}
		}
	}
	
	
	
	private void parseInput(IMetaNode node, String sdoName) throws IOException, GenerationException, JavaCompilerException {
		zxIndex++;
		// generated code loops over the remaining message until all bytes are consumed
		writer.write("\n while(!isOver("+"currentIndex"+","+"byteMsg"+")){");
		List<IMetaNode> children = node.getChildren();
		writer.write("\n int len"+zxIndex+" = 0;" );
		writer.write("\n String fcode"+zxIndex+" = \"\";");
		 // Children are handled in order, and the generated code depends on it. The length field
		 // must come before the code field, and both before the switch field, so that len holds
		 // the body size when the body is read.
		 for (IMetaNode child : children) {
			 Properties attributes = child.getAttributes();
			 String pkg_len = attributes.getProperty("pkg_length");
			 String switchF =attributes.getProperty("switchfield","");
			 if(pkg_len!=null&&pkg_len.trim().equalsIgnoreCase("true"))
			 {
				 _parseTransit(child);
				 // _parseTransit has just incremented count, so this suffix names the value
				 // variable it declared for this field.
				 writer.write("\n len"+zxIndex+"= (Integer)value"+count+";");
				 continue;
			 }
			 if(switchF.trim().length() > 0){
				// Example: a length field read as 20 and a code field of length 4 leave len at 16,
				// so 16 bytes are read as the body.
				writer.write("\n byte[] body"+zxIndex+" = readBytes(len"+zxIndex+","+"byteMsg"+","+"currentIndex"+");");
				writer.write("\nString switchValue"+zxIndex+ "="+"\"\";");
				writer.write("\n switchValue"+zxIndex+"= fcode"+zxIndex+";");   
				Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(child);
				Set<Map.Entry<String, IMetaNode>> entrySet = modes.entrySet();
				// Numbers the modes so that nested class names come out as, for example, Foo_1_0
				// and Foo_1_1.
				int fi = 0;
				for (Map.Entry<String, IMetaNode> entry : entrySet) {
					String fieldValue = entry.getKey();
					IMetaNode switchNode = entry.getValue();
					if (switchNode == null)
					{
						log.error("\n please review switch node which has "+" an error switchmode!");
					}
					
					// A "*" mode becomes a branch that runs only when the code matches none of the
					// specific modes.
					if(fieldValue.equalsIgnoreCase("*")){
						// Example: modes "01", "02" and "*" give the condition true &&
						// !switchValue1.equals("01") && !switchValue1.equals("02").
						String wildcardCond = "true";
						for (String modeKey : modes.keySet()) {
							if (!modeKey.equalsIgnoreCase("*")) {
								wildcardCond += " && !switchValue"+zxIndex+".equals("+"\""+modeKey+"\")";
							}
						}
						writer.write("\n if("+wildcardCond+"){");
					}else{
					// Each mode gets its own if, not an else-if, and the comparison is exact and
					// case-sensitive.
					writer.write("\n if(switchValue"+zxIndex+".equals("+"\""+fieldValue+"\")){");
					}
					
					String javaFileName = this.javaFileName+"_"+zxIndex+"_"+fi++;
					String pkgType = switchNode.getAttributes().getProperty("package_type");
					if (pkgType == null) {
						String reason =  "node " + switchNode + " has no attribute " + "package_type";
						log.error(reason);
						throw new GenerationException(reason);		
					}
					// The nested generator writes and compiles its class here, before this outer
					// class is compiled.
					IGenerator generator = ((ParserManagerImpl) ParserManagerImpl.getInstance()).getParserGenerator(switchNode,this.sdoRoot,pkgType, javaFileName);
					generator.generator();
					// The body bytes are parsed by the mode's class with the same context, and the
					// result is merged into the outer sdo.
					writer.write("\nIServiceDataObject sdos"+zxIndex+"= new "+javaFileName + "().parse("+"body"+zxIndex+",context);");
					writer.write("\n mergeSdo(sdo,sdos"+zxIndex+");");
					writer.write("\n }");
				}
				
			}else{
				_parseTransit(child);
				writer.write("\n fcode"+zxIndex+"= (String)value"+count+";");
				String fcodelen = child.getAttributes().getProperty("length");
				// The length attribute was already required to be non-blank by _parseTransit, so
				// it is not null here. Subtracting it leaves len counting only the body.
				writer.write("\n len"+zxIndex+" -= " + fcodelen.trim()+";");

			}
		 }
		 writer.write("\n}");
	}
		
	
	public void _parseTransit(IMetaNode fieldNode) throws IOException{
		// count is shared with the inherited generation code, and each call takes the next suffix
		// for its generated totalbytes, storeMode and value variables.
		count++;
		Properties attributes = fieldNode.getAttributes();
		MetaStructHelper.getXpath(fieldNode,this.fixMetaStruct);
		writer.write("\n byte[] totalbytes"+count+"= null;");
		String lengthSeq = attributes.getProperty("length");
		if (lengthSeq == null || lengthSeq.trim().length() == 0) {
			throw new IOException("metastruct error,because attribute named " + "length"+ " of node " + fieldNode
					+ " in struct " + this.fixMetaStruct + " missed.");
		}
		// The length attribute is pasted into the generated code as written, so it may be any int
		// expression valid in that code.
		writer.write("\n totalbytes"+count+" = readBytes("+ lengthSeq + ","+"byteMsg"+","+"currentIndex"+");");
		
		// A missing store-mode is not defaulted; string concatenation turns it into the literal
		// "null" in the generated lookup.
		String modeName = attributes.getProperty("store-mode");// 不进行默认赋值
		String medatatype = attributes.getProperty("type");
		if (medatatype == null || medatatype.trim().length() == 0) {
			throw new IOException("metastruct error,because attribute named type of node " + fieldNode
					+ " in struct " + this.fixMetaStruct + " missed.");
		}
		copyPropertiesToBuffer(attributes, medatatype);
		writer.write("IDataStoreMode storeMode"+count+ "=null;");
		writer.write("\n storeMode"+count+ "= DataStoreModeConfigImpl.getInstance()." + "geMetadataMode(\""+modeName+"\");");
		writer.write("\n Object value"+count+" = null;");
		// The generated conversion uses the dataType variable with the same count suffix.
		writer.write("value"+count+"=storeMode"+count+".toValue(totalbytes"+count+",dataType"+count+");");
		
	}	
}
