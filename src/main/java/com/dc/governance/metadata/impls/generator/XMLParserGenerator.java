/*
 * Generates Java source for a parser that reads an XML message into a service data object, then
 * compiles it. Without a switchfield attribute on the struct root, one class is written to the
 * inherited writer; with one, _travsal maps each switch value to a per-mode class,
 * generateAllClass writes those classes and generateEntryClass writes a dispatcher that picks one
 * at runtime. Inside each class, getStaticBlock numbers every node and fills caseValues, which
 * getPreReadMethod then reads to label its switch cases, so the static block must be built first.
 * createReadMethod likewise fills readVirtualMethodNames, which getReadVirutalMethod reads
 * afterwards. mepToSDOXpath maps a metadata ID to a path in the request or response subtree of
 * sdoRoot.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.impls.util.SwitchFieldHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.template.XMLParserCodeTemplate;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates java source for an XML to SDO parser.
 */
public class XMLParserGenerator extends com.dc.governance.metadata.impls.generator.BaseParserGenerator implements XMLParserCodeTemplate {

	/**
	 * XML structure tree given to init; generation starts from this root.
	 */
	protected IMetaNode metaStruct;
	private MyLog logger = MyLogHelper.getFactory().getLog(XMLParserGenerator.class);
	/**
	 * Lowercased xpath relative to the struct root, mapped to the case number that iterator
	 * assigns; _iterator reads it to label switch cases. Entries from every class this instance
	 * generates accumulate here, and a key seen again takes the newer number.
	 */
	private Map caseValues = new HashMap();
	/**
	 * For each struct root, the read-method names of its virtual leaves in traversal order; filled
	 * by getReadLeafNodeMethod and emitted by getReadVirutalMethod.
	 */
	private HashMap<IMetaNode, ArrayList<String>> readVirtualMethodNames = new HashMap<IMetaNode, ArrayList<String>>();
	/**
	 * Keyed by the switchfield attribute text; each value maps a switch value to the name of the
	 * class generated for that mode. Filled by _travsal.
	 */
	private Map<String, Map<String, String>> javaFileNames = new HashMap<String, Map<String, String>>();
	/**
	 * Generated class name mapped to the mode root node it is built from.
	 */
	private Map<String, IMetaNode> roots = new HashMap<String, IMetaNode>();
	/**
	 * Class names handed to JavaCompiler.compileAll in the switch case; mode classes come first,
	 * the entry class last.
	 */
	private LinkedList<String> javaFiles = new LinkedList<String>();
	/**
	 * True when the struct root is named sdoroot, ignoring case; it flips which subtree
	 * mepToSDOXpath searches.
	 */
	private boolean isServiceParser;

	@Override
	public void init(IMetaNode xmlStruct, IMetaNode sdoRoot, String javaFileName) throws IOException {
		this.metaStruct = xmlStruct;
		this.sdoRoot = sdoRoot;
		this.javaFileName = javaFileName;
		super.init();
		// Decided once here; every later mepToSDOXpath call depends on it.
		isServiceParser = xmlStruct.getMetaNodeName().equalsIgnoreCase("sdoroot");
	}

	@Override
	public boolean generator() throws GenerationException {
		// A blank or absent switchfield counts as no switch, so a single parser class is
		// generated.
		String switchField = this.metaStruct.getAttributes().getProperty("switchfield");
		boolean hasSwitch = switchField != null && switchField.trim().length() > 0;
		if (hasSwitch) {
			// Must run first: it fills javaFileNames and roots, which both generate calls below
			// read.
			_travsal(this.metaStruct);
			Set<Entry<String, Map<String, String>>> entrySet = this.javaFileNames.entrySet();
			boolean result;
			try {
				result = this.generateAllClass(entrySet);
				if (!result)
					return false;
			} catch (IOException e) {
				// An IOException while opening or writing a mode class is only logged, so the
				// entry class is still written and compilation is still attempted.
				this.logger.error("generateAll class failed!", e);
			}
			result = this.generateEntryClass(entrySet);
			if (result) {
				// The entry class is added after the mode classes, so it is compiled with them in
				// one call.
				this.javaFiles.add(this.javaFileName);
				try {
					JavaCompiler.compileAll(javaFiles, JAR_PATH, javaFileName);
				} catch (Exception e) {
					String message = "compile " + javaFiles + " failed!";
					this.logger.error(message);
					throw new GenerationException(e, message);
				}
			}
			return result;
		} else {
			// generateClass closes this.writer, so nothing else can be written to it afterwards.
			boolean result = generateClass(this.javaFileName, this.metaStruct, this.writer);
			try {
				JavaCompiler.compile(JAR_PATH, this.javaFileName);
			} catch (Exception e) {
				e.printStackTrace();
				String message = "compile " + this.javaFileName + " failed!";
				this.logger.error(message);
				throw new GenerationException(e, message);
			}
			return result;
		}
	}

	/**
	 * Writes the dispatcher class to this.writer. Its generated parse pre-reads the message, reads
	 * every switch field's value, creates the mode parser whose value matches and delegates to it.
	 * If no value matches, it throws a ParserException quoting the message as UTF-8 text. Any
	 * Throwable during writing is wrapped in a GenerationException, and the writer is closed in
	 * every case.
	 */
	private boolean generateEntryClass(Set<java.util.Map.Entry<String, Map<String, String>>> entrySet)
			throws GenerationException {
		try {
			this.writer.write("package com.dc.governance.metadata.impls.runtime;");
			this.writer.append('\n');
			for (int i = 0; i < IMPORTS_DECLARE.length; i++) {
				this.writer.write(IMPORTS_DECLARE[i]);
				this.writer.append('\n');
			}

			this.writer.write("public class # extends Xml2SDOParser implements IParser  {".replace("#", this.javaFileName));
			writer.append("private static  MyLog log = MyLogHelper.getFactory().getLog("+javaFileName+".class);\r\n");
			this.writer.append('\n');
			this.writer.append("public IServiceDataObject parse(byte[] msg, IBaseContext contxt) throws ParserException {\r\n" + 
					"\t\tIParser parser = null;\r\n" + 
					"\t\tIPreReader reader = new XMLPreReader();\r\n" + 
					"\t\ttry {\r\n" + 
					"\t\t\treader.preRead(msg);\r\n");
			// First pass: switch field number N gets locals switchFieldN and switchValueN, with N
			// being the entry's position in iteration order. With two switch fields the code
			// declares switchValue0 and switchValue1.
			Iterator<java.util.Map.Entry<String, Map<String, String>>> iterator = entrySet.iterator();
			int index = 0;
			while (iterator.hasNext()) {
				Entry<String, Map<String, String>> entry = iterator.next();
				String switchFieldxpath = entry.getKey();
				int i = index++;
				this.writer.append("String switchField" + i + "= \"" + switchFieldxpath + "\";\r\n");
				this.writer.append("String switchValue" + i + "= reader.getValue(switchField" + i + ");\r\n");
				this.writer.append("if(log.isInfoEnabled()){\r\n");
				this.writer.append("log.info(\"the value of ["+switchFieldxpath+"] is:\"+switchValue" + i + ");\r\n");
				this.writer.append("}");
			}
			// Second pass over the same unmodified set, so the iteration order repeats and index i
			// names the same switchValue declared in the first pass.
			iterator = entrySet.iterator();
			int valueIndex = 0;
			while (iterator.hasNext()) {
				Entry<String, Map<String, String>> entry = iterator.next();
				Map<String, String> value_javaFile = entry.getValue();
				Set<Entry<String, String>> valueItem = value_javaFile.entrySet();
				Iterator<java.util.Map.Entry<String, String>> iterator1 = valueItem.iterator();
				int i = valueIndex++;

				while (iterator1.hasNext()) {
					Entry<String, String> inner = iterator1.next();
					String value = inner.getKey();
					String javaFile = inner.getValue();
					// Each if has no else, so when several values match, the last assignment wins.
					// For switchValue0 and value A the output is
					// if(switchValue0.equalsIgnoreCase("A")) followed by parser = new <class>();.
					String piece = "if(#1.equalsIgnoreCase(\"#2\"))\r\n";
					String ifStatement = piece.replace("#1", "switchValue" + i);
					ifStatement = ifStatement.replace("#2", value);
					this.writer.append(ifStatement);
					this.writer.write("parser = new " + javaFile + "();\r\n");
				}
			}
			this.writer.append('\n');
			// The generated catch rethrows a ParserException unchanged and wraps any other
			// Throwable in a new one.
			this.writer.append("if (parser == null) {\r\n" + 
					"\t\t\tthrow new ParserException(\"can not find suitable parser for switchStruct with message \"\r\n" + 
					"\t\t\t\t\t+ new String(msg,\"utf-8\"));\r\n" + 
					"\t\t}\r\n" + 
					"\t\treturn parser.parse(msg, contxt);\n" + 
					"\t} catch(ParserException e) {\r\n" + 
					"\t\t\tthrow e;\r\n" + 
					"\t} catch(Throwable e) {\r\n" + 
					"\t\t\te.printStackTrace();\r\n" + 
					"\t\t\tthrow new ParserException(e);\r\n" + 
					"}\r\n");
			this.writer.append("");
			// With the try/catch already closed above, this brace closes parse and the next one
			// closes the class.
			this.writer.append("}");
			this.writer.append("}");
			this.writer.flush();
		} catch (Throwable e) {
			throw new GenerationException(e);
		} finally {
			// this.writer is closed here, so the dispatcher must be the last thing written to it.
			if (this.writer != null)
				try {
					this.writer.close();
				} catch (IOException e) {
				}
		}
		return true;
	}

	/**
	 * Writes one parser class file per mode, in javaFileNames order, and returns false as soon as
	 * a generateClass call does.
	 */
	private boolean generateAllClass(Set<java.util.Map.Entry<String, Map<String, String>>> entrySet)
			throws GenerationException, IOException {
		Iterator<Entry<String, Map<String, String>>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Map<String, String>> entry = iterator.next();
			Map<String, String> value_javaFileNames = entry.getValue();
			Set<Entry<String, String>> javaFileNameSet = value_javaFileNames.entrySet();
			Iterator<Entry<String, String>> iterator1 = javaFileNameSet.iterator();
			while (iterator1.hasNext()) {
				Entry<String, String> entry1 = iterator1.next();
				String javaFile = entry1.getValue();
				// The name is queued for compilation before its source is written.
				this.javaFiles.add(javaFile);
				// Every name in javaFileNames was also put into roots by _travsal, so this lookup
				// finds a node.
				IMetaNode root = roots.get(javaFile);
				// The class is generated from the mode root's first child rather than from the
				// mode root itself; a mode root with no children makes get(0) throw.
				root = root.getChildren().get(0);
				// Each mode class goes into its own <name>.java file under the compiler's source
				// path.
				File javaSource = new File(JavaCompiler.getSourcepath(), javaFile + ".java");
				Writer writer = new MySelfWriter(javaSource, true);
				boolean result = generateClass(javaFile, root, writer);
				if (!result)
					return false;
			}
		}
		return true;
	}

	/**
	 * Collects, for every switch field, the java file name of each mode, recursing into nested switches.
	 *
	 * @param node
	 */
	private void _travsal(IMetaNode node) {
		// A mode whose root carries its own switchfield is handled by recursion and gets no entry
		// under the outer field. That nested field gets its own entry in javaFileNames instead.
		String switchField = node.getAttributes().getProperty("switchfield");
		if (switchField != null && switchField.trim().length() > 0) {
			Map<String, IMetaNode> modes = SwitchFieldHelper.getModes(node);
			Set<Entry<String, IMetaNode>> entrySet = modes.entrySet();
			Iterator<Entry<String, IMetaNode>> iterator = entrySet.iterator();
			Map<String, String> value_javaFileNames = new HashMap<String, String>();
			while (iterator.hasNext()) {
				Entry<String, IMetaNode> entry = iterator.next();
				String value = entry.getKey();
				IMetaNode modeRoot = entry.getValue();
				String switchField1 = modeRoot.getAttributes().getProperty("switchfield");
				if (switchField1 != null && switchField1.trim().length() > 0) {
					_travsal(modeRoot);
				} else {
					// The class name is the base name, an underscore and the mode root's node
					// name, so base P with mode root modeA gives P_modeA.
					String javaFileName = this.javaFileName + "_" + modeRoot.getMetaNodeName();
					value_javaFileNames.put(value, javaFileName);
					this.roots.put(javaFileName, modeRoot);
				}
			}
			// Keyed by the field text, so a second switch with the same switchfield replaces the
			// first one's map.
			this.javaFileNames.put(switchField, value_javaFileNames);
		}
	}

	/**
	 * Writes one complete parser class for xmlStruct to the given writer. The order is fixed: the
	 * static block fills caseValues before preRead reads it, and createReadMethod registers
	 * virtual leaves before readVirtual lists them. The method returns true or throws, and it
	 * closes the writer in every case.
	 */
	protected boolean generateClass(String javaFileName, IMetaNode xmlStruct, Writer writer)
			throws GenerationException {
		try {
			writer.write("package com.dc.governance.metadata.impls.runtime;");
			writer.append('\n');
			for (int i = 0; i < IMPORTS_DECLARE.length; i++) {
				writer.write(IMPORTS_DECLARE[i]);
				writer.append('\n');
			}

			writer.write("public class # extends Xml2SDOParser implements IParser  {".replace("#", javaFileName));
			writer.append('\n');
			// The lowercased root name seeds the generated ElementStack, so generated xpaths start
			// from it.
			String stackRoot = xmlStruct.getMetaNodeName().toLowerCase();
			writer.append(
					("private static Map<String,Integer> imethods = new HashMap<String,Integer>();\n" +
					"\tprivate ElementStack stack = new ElementStack(\"#\");").replace("#", stackRoot));
			writer.append('\n');
			writer.append("private static MyLog log = MyLogHelper.getFactory().getLog(#.class);".replace("#", javaFileName));
			writer.append(getStaticBlock(xmlStruct));
			String readEncoding = "";
			String rootName = xmlStruct.getMetaNodeName();
			String encoding = xmlStruct.getAttributes().getProperty("encoding");
			// With no encoding attribute, the generated parse calls readEncoding(buf) before
			// reading the root; otherwise the ## placeholder becomes empty.
			if (encoding == null || encoding.trim().length() == 0) {
				// encoding not define,we are expect that encoding will be return after read prefix.
				readEncoding = "readEncoding(buf);";
			}
			// The generated parse calls the root reader, named read plus the lowercased root name,
			// so root Msg gives readmsg(buf, sdo), matching what getReadNodeMethod emits. It then
			// drains the remaining elements with readToEnd, fills virtual leaves with readVirtual,
			// and calls finishOperation.
			writer.write(("public IServiceDataObject parse(byte[] msg, IBaseContext contxt)\n" +
					"\t\t\t\tthrows ParserException {\n" +
					"\t\t\tInputStream in = new ByteArrayInputStream(msg);\n" +
					"\t\t\tIServiceDataObject sdo = null;\n" +
					"\t\t\ttry {\n" +
					"\t\t\t\tBufferedInputStream buf = new BufferedInputStream(in);\n" +
					"\t\t\t\ttry {\n" +
					"\t\t\t\t\tsdo = DataFactory.newServiceDataObject();\n" +
					"\t\t\t\t\tclear();\n" +
					"\t\t\t\t\t##\n" +
					"\t\t\t\t\t@(buf, sdo);\n" +
					"\t             readToEnd(buf,sdo);\n" +
					"\t             readVirtual(buf,sdo);\n" +
					"\t\t\t\t\tfinishOperation(sdo, contxt);\n" +
					"\t\t\t\t} catch (IOException e) {\n" +
					"\t\t\t\t\tthrow new ParserException(e);\n" +
					"\t\t\t\t}\n" +
					"\t\t\t\treturn sdo;\n" +
					"\t\t\t} catch (Throwable e) {\n" +
					"\t\t\t\te.printStackTrace();\n" +
					"\t\t\t\tthrow new ParserException(e);\n" +
					"\t\t\t} finally {\n" +
					"\t\t\t\ttry {\n" +
					"\t\t\t\t\tin.close();\n" +
					"\t\t\t\t} catch (IOException e) {\n" +
					"\t\t\t\t}\n" +
					"\t\t\t}\n" +
					"\t\t}").replace("##", readEncoding).replace("@",
					new StringBuffer("read").append(rootName.toLowerCase())));
			writer.append('\n');
			writer.append("public #() {}".replace("#", javaFileName));
			writer.append('\n');
			// The struct is passed as both node and root, so generated method names and xpaths are
			// relative to it.
			createReadMethod(writer, xmlStruct, xmlStruct);

			// getPreReadMethod
			writer.append(getPreReadMethod(xmlStruct));

			// getReadToEndMethod
			writer.append("\tprivate void readToEnd(InputStream in, IServiceDataObject sdo)\n" +
					"\t\t\t\tthrows IOException, ParseException {\n" +
					"\t\t\twhile (in.available() > 0) {\n" +
					"\t\t\t\tpreRead(in, sdo);\n" +
					"\t\t\t}\n" +
					"\t\t}");
			// The readToEnd written above keeps calling preRead while the stream still reports
			// available bytes, which picks up elements the root reader's fixed loop did not reach.
			writer.append('\n');

			// method read virutal
			writer.append(getReadVirutalMethod(xmlStruct));
			// Closes the generated class opened at the class declaration above.
			writer.append("}");
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
			String message = "CD2SDOParserGenerator execute method generator failed!";
			this.logger.error(message);
			throw new GenerationException(e, message);
		} finally {
			try {
				// Closes the caller's writer as well, including each mode writer opened in
				// generateAllClass.
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * @param root
	 * @return source of the readVirtual method calling every virtual leaf reader of root
	 */
	protected StringBuffer getReadVirutalMethod(IMetaNode root) {
		// Looks up the list under the same root object that createReadMethod used. With no virtual
		// leaves the generated readVirtual has an empty body; for leaf a/b it contains
		// reada_b(in,sdo);.
		StringBuffer buffer = new StringBuffer();
		buffer.append("private void readVirtual(InputStream in, IServiceDataObject sdo) throws Exception{");
		ArrayList<String> arrayList = readVirtualMethodNames.get(root);
		if (arrayList != null) {
			Iterator<String> iterator = arrayList.iterator();
			while (iterator.hasNext()) {
				buffer.append('\n');
				String methodName = iterator.next();
				buffer.append(methodName);
				buffer.append("(in,sdo);");
			}
		}
		buffer.append('\n');
		buffer.append("}");
		return buffer;
	}

	/**
	 * Numbering starts at 0 and each node takes the next value before its children do, so the
	 * first child gets 1 and the root itself gets no entry.
	 */
	protected String getStaticBlock(IMetaNode xmlStruct) {
		StringBuffer staticBlock = new StringBuffer("");
		staticBlock.append("static{");
		staticBlock.append('\n');
		// AtomicInteger serves as a mutable counter shared across the recursion, not for
		// threading.
		AtomicInteger counter = new AtomicInteger(0);
		iterator(xmlStruct, xmlStruct, staticBlock, counter);
		staticBlock.append("}");
		staticBlock.append('\n');
		return staticBlock.toString();
	}

	/**
	 * Depth-first pre-order numbering: for children A then B where A has child C, A, C and B get
	 * 1, 2 and 3. Each key goes both into the generated imethods map and into caseValues.
	 */
	private void iterator(IMetaNode root, IMetaNode pnode, StringBuffer staticBlock, AtomicInteger counter) {
		List<IMetaNode> nodeList = pnode.getChildren();
		for (int i = 0; i < nodeList.size(); i++) {
			IMetaNode node = nodeList.get(i);
			int position = counter.addAndGet(1);
			String key = MetaStructHelper.getXpath(node, root);
			key = key.toLowerCase();
			staticBlock.append("imethods.put(\"#\", $);".replace("#", key).replace("$", String.valueOf(position)));
			caseValues.put(key, position);
			staticBlock.append('\n');
			if (node.getChildren().size() > 0) {
				iterator(root, node, staticBlock, counter);
			}
		}
	}

	/**
	 * Leaves get a leaf reader; other nodes get a node reader, and then each child is handled
	 * recursively in order.
	 */
	protected void createReadMethod(Writer writer, IMetaNode node, IMetaNode xmlStruct) throws IOException {
		if (isLeaf(node)) {
			writer.append(getReadLeafNodeMethod(node, xmlStruct));
			writer.append('\n');
		} else {
			writer.append(getReadNodeMethod(node, xmlStruct));
			writer.append('\n');
			List<IMetaNode> children = node.getChildren();
			int size = children == null ? 0 : children.size();
			for (int i = 0; i < size; i++) {
				IMetaNode child = children.get(i);
				createReadMethod(writer, child, xmlStruct);
			}
		}

	}

	protected boolean isLeaf(IMetaNode node) {
		return node.getChildren().size() == 0;
	}

	/**
	 * The generated preRead skips the XML declaration and, while input remains, closing tags. It
	 * returns on an empty, closing or self-closing tag. Otherwise it pushes the tag and maps the
	 * stack's xpath to a case number; an unknown path is logged and popped.
	 */
	protected String getPreReadMethod(IMetaNode xmlStruct) {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("private void preRead(InputStream in, IServiceDataObject sdo)\n" +
				"\t\t\t\tthrows IOException, ParseException {\n" +
				"\t\t\tString tag = \"\";\n" +
				"\tboolean flag = false;\n" +
				"\tdo {\n" +
				"\ttag = readElementTag(in);\n" +
				"\tif(tag.startsWith(\"?xml\"))\n" +
				"\t{flag = true;}\n" +
				"\telse{flag = in.available() > 0 && tag.startsWith(\"/\");\n" +
				// A container stays on the stack while its children are read, so repeated
				// records resolve under it; its own closing tag pops it.
				"\tif (tag.equals(\"/\" + stack.peek()) && imethods.containsKey(stack.getXpath())) stack.pop();}\n" +
				"\t} while (flag);\n" +
				"\tif (tag.trim().length() == 0 || tag.startsWith(\"/\") || tag.endsWith(\"/\"))\n" +
				"\treturn;\n" +
				"\tstack.push(tag);\n" +
				"\ttag = stack.getXpath();\n" +
				"\tInteger integer = imethods.get(tag);\n" +
				"\tif (integer == null) {\r\n" +
				"\t\t\tlog.error(\"There is no metanode define to \" + tag + \" in channel interface.\");\r\n" +
				"\t\tstack.pop();\r\n" +
				"\t\treturn ;}\n" +
				"\t\t\tint method = integer;\n" +
				"\t\t\tswitch (method) {");
		buffer.append('\n');
		 // _iterator labels cases from caseValues, so getStaticBlock must already have run for
		 // this struct.
		 this._iterator(xmlStruct, xmlStruct, buffer);
                // A leaf case breaks to here, skipping to the next '>' and popping the leaf; a
                // container case returns before this point.
                buffer.append("\n\t}skipToChar(in, '>');\n\tstack.pop();}");
		buffer.append('\n');
		return buffer.toString();
	}

	/**
	 * Emits one case per descendant, in the same pre-order as iterator, so each case number
	 * matches the imethods entry for that path. A container returns, so the skip and pop after the
	 * switch are not run; a record container first pops itself.
	 */
	private void _iterator(IMetaNode root, IMetaNode node, StringBuffer buffer) {
		List<IMetaNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IMetaNode child = children.get(i);
			String jumpStatement = "break";
			String other = "";
			if (child.getChildren().size() > 0) {
				if (isRecordNode(child, root)) {
					other = "stack.pop();";
				}
				jumpStatement = "return";
			} else {
				jumpStatement = "break";
			}
			String methodName = getMethodName(child, root);
			String xpath = MetaStructHelper.getXpath(child, root);
			xpath = xpath.toLowerCase();
			// For record container a numbered 1 this gives case 1: reada(in,sdo); stack.pop();
			// return;.
			buffer.append("case $:\n\t read#(in,sdo);\n\t@100\n\t&;".replace("#", methodName.toLowerCase())
					.replace("$", String.valueOf(caseValues.get(xpath))).replaceAll("@100", other).replace("&",
							jumpStatement));
			buffer.append('\n');
			_iterator(root, child, buffer);
		}
	}

	/**
	 * The generated reader for a virtual leaf computes its value with operate when isMet holds,
	 * else defers it with push. A non-virtual leaf reads its text, converts it with processData,
	 * stores it with setValue and, if an expression is set, recomputes it with operate. A non-null
	 * value is set on the sdo at getColumnXpath of sdoxpath.
	 */
	protected String getReadLeafNodeMethod(IMetaNode leafNode, IMetaNode xmlStruct) {
		String methodName = getMethodName(leafNode, xmlStruct);
		String virtualValue = leafNode.getAttributes().getProperty("bevirtual");
		boolean isVirtual = virtualValue != null && virtualValue.trim().equalsIgnoreCase("true");
		String xpath = MetaStructHelper.getXpath(leafNode, xmlStruct);

		// The SDO path defaults to the XML path and is replaced only when metadataid maps to a
		// non-blank path.
		String sdoxpath = xpath;
		Properties attributes = leafNode.getAttributes();
		String mid = attributes.getProperty("metadataid");
		if (mid != null && mid.trim().length() > 0) {
			String temp = this.mepToSDOXpath(mid);
			if (temp != null && temp.trim().length() > 0)
				sdoxpath = temp;
		}
		// Absent settings become empty strings, so the generated literals are always quoted
		// strings.
		String type = this.getDefineAttr(leafNode, "type");
		String format = this.getDefineAttr(leafNode, "format");
		String expression = this.getDefineAttr(leafNode, "expression");
		String template = ("private void read#6(InputStream in, IServiceDataObject sdo)\n" +
				"\t\t\t\tthrows IOException, ParseException {\n" +
				"\t\t\tboolean isVirtual = #9;\n" +
				"\t\t\tString sdoxpath = \"#1\";\n" +
				"\t\t\tString xpath = \"#2\";\n" +
				"\t\t\tString type = \"#3\";\n" +
				"\t\t\tString format = \"#4\";\n" +
				"\t\t\tString expression = \"#5\";\n" +
				"\t\t\tObject value = null;\n" +
				"\t\t\tif (isVirtual) {\n" +
				"\t\t\t\tif (isMet(expression)) {\n" +
				"\t\t\t\t\tvalue = operate(type, expression);\n" +
				"\t\t\t\t} else {\n" +
				"\t\t\t\t\tpush(type, sdoxpath, expression);\n" +
				"\t\t\t\t}\n" +
				"\t\t\t} else {\n" +
				"\t\t\t\tString contentText = readContentText(in);\n" +
				"\t\t\t\tvalue = processData(contentText, type, format);\n" +
				"\t\t\t\tsetValue(xpath, value);\n" +
				"\t\t\t\tif (expression != null && expression.trim().length() > 0)\n" +
				"\t\t\t\t\tvalue = operate(type, expression);\t\t}\n" +
				"\t\t\t\tif (value != null){\n" +
				"\t\t\t\t\t\tString realpath = sdoxpath == null ? xpath : sdoxpath;\r\n" +
				"\t\t\t\trealpath = getColumnXpath(realpath);\r\n" +
				"\t\t\t\tsdo.set(realpath, value);}\n" +
				"\t\n" +
				"\t}").replace("#6", methodName);
		String withType = template.replace("#3", type);
		String withFormat = withType.replace("#4", format);
		String withExpression = withFormat.replace("#5", expression);
		String withXpath = withExpression.replace("#2", xpath);
		String code = withXpath.replace("#1", sdoxpath);
		// Written as the literal true or false in the generated code.
		code = code.replace("#9", String.valueOf(isVirtual));
		// Registering the method under xmlStruct lets getReadVirutalMethod call it from
		// readVirtual, since both produce the name read plus methodName.
		if (isVirtual) {
			ArrayList<String> methods = readVirtualMethodNames.get(xmlStruct);
			if (methods == null) {
				methods = new ArrayList<String>();
			}
			methods.add("read" + methodName);
			readVirtualMethodNames.put(xmlStruct, methods);
		}
		return code;
	}

	/**
	 * Cuts the last segment off a prefix of the column's xpath until the prefix names an array
	 * node, then removes that prefix, leaving the column's path inside the array. If no ancestor
	 * is an array, the loop stops at the first segment, and that segment is removed instead.
	 */
	private String getColumnInArrayXpath(IMetaNode columnNode, IMetaNode xmlStruct) {
		String xpath = MetaStructHelper.getXpath(columnNode, xmlStruct);
		String buffer = xpath;
		IMetaNode node = null;
		int index;
		while ((index = buffer.lastIndexOf("/")) != -1) {
			buffer = buffer.substring(0, index);
			node = MetaStructHelper.findNode(buffer, xmlStruct);
			if (node != null && this.getDefineAttr(node, "type").equalsIgnoreCase("array")) {
				break;
			}
		}
		xpath = xpath.replace(buffer, "");
		return xpath;
	}

	/**
	 * A non-blank node attribute wins; otherwise the metadata attribute is used, and if both are
	 * missing the result is an empty string. For example, a blank node type and metadata type
	 * string give string.
	 */
	protected String getDefineAttr(IMetaNode node, String attrName) {
		Properties attributes = node.getAttributes();
		IMetaData metaData = node.getMetaData();
		String nodeDefineFormat = attributes.getProperty(attrName);
		String midFormat = null;
		if (metaData != null)
			midFormat = metaData.getAttribute(attrName);
		String format = nodeDefineFormat != null && nodeDefineFormat.trim().length() > 0 ? nodeDefineFormat : midFormat;
		format = format == null ? "" : format;
		return format;
	}

	/**
	 * The xpath is lowercased and its slashes are replaced, so A/B gives a_b.
	 */
	protected String getMethodName(IMetaNode node, IMetaNode root) {
		return MetaStructHelper.getXpath(node, root).toLowerCase().replaceAll("/", "_");
	}

	/**
	 * The root reader skips to the end of its start tag and calls preRead once per direct child.
	 * Other readers first call updateIndex on the array path when the node is a record, then call
	 * preRead once per direct child.
	 */
	protected String getReadNodeMethod(IMetaNode node, IMetaNode xmlStruct) {
		String methodDeclare = "";
		if (node == xmlStruct) {
			String temp = ("private void read#6(InputStream in, IServiceDataObject sdo)\n" +
					"\t\t\t\tthrows IOException, ParseException {\n" +
					"\t\t\tskipToChar(in, '>');\n" +
					"\t\t\tfor (int i = 0; i < @7; i++) {\n" +
					"\t\t\t\tpreRead(in, sdo);\n" +
					"\t\t\t}\n" +
					"\t\t}").replace("@7", String.valueOf(node.getChildren().size()));
			methodDeclare = temp.replace("#6", node.getMetaNodeName().toLowerCase());
		} else {
			String xpath = MetaStructHelper.getXpath(node, xmlStruct);
			boolean isRecord = isRecordNode(node, xmlStruct);
			String sdoxpath = xpath;
			IMetaData metaData = node.getMetaData();
			if (metaData != null) {
				String mappedXpath = this.mepToSDOXpath(metaData.getMetaDataID());
				if (mappedXpath != null && mappedXpath.trim().length() > 0)
					sdoxpath = mappedXpath;
			}

			String temp = ("\tpublic void read#6(InputStream in, IServiceDataObject sdo)\n" +
					"\t\t\t\tthrows IOException, ParseException {\n" +
					"\t\t\tIServiceDataObject oldSdo = sdo;\n" +
					"\t\t\tboolean isRecord = #7;\n" +
					"\t\t\tString sdoxpath = \"#1\";\n" +
					"\tString xpath = \"#2\";\n" +
					"\t\t\tif (isRecord) {\n" +
					"\tString arraypath = \"$$\";\n" +
					"\t\t\t\tupdateIndex(arraypath );\n" +
					"\t\t\t}\n" +
					"\t\t\tfor (int i = 0; i < @7; i++) {\n" +
					"\t\t\t\tpreRead(in, sdo);\n" +
					"\t\t\t}\n" +
					"\t\t}").replace("@7", String.valueOf(node.getChildren().size()));

			String methodName = getMethodName(node, xmlStruct);
			methodDeclare = temp.replace("#6", methodName);
			// The child count was substituted for @7 first, so #7 here takes only the record flag.
			methodDeclare = methodDeclare.replace("#7", String.valueOf(isRecord));
			methodDeclare = methodDeclare.replace("#1", sdoxpath);
			methodDeclare = methodDeclare.replace("#2", xpath);
			String arrayXpath = "";
			if (isRecord) {
				boolean isArrayNode = MetaStructHelper.isArray(node);
				if (!isArrayNode) {
					// A record that is not itself an array takes its parent path as the array,
					// assuming sdoxpath contains a "/". An unmapped (xml) parent path is then looked
					// up in the xml struct; a mapped sdo parent path is the array path itself.
					arrayXpath = sdoxpath.substring(0, sdoxpath.lastIndexOf("/"));
					IMetaNode arrayNode = sdoxpath.equals(xpath) ? MetaStructHelper.findNode(arrayXpath, xmlStruct) : null;
					IMetaData metaData2 = arrayNode == null ? null : arrayNode.getMetaData();
					if (metaData2 != null) {
						String mappedArrayXpath = this.mepToSDOXpath(metaData2.getMetaDataID());
						if (mappedArrayXpath != null)
							arrayXpath = mappedArrayXpath;
					}
					// A mapped array path ends in [#], which is removed here, so mapped sdoxpath
					// /body/list[#]/row gives /body/list.
					if (arrayXpath.endsWith("[#]")) {
						arrayXpath = arrayXpath.substring(0, arrayXpath.length() - 3);
					}
				} else {
					// An array record uses its own sdoxpath as it is, without stripping [#].
					arrayXpath = sdoxpath;
				}
			}
			// A non-record gets an empty array path, which the generated code never uses because
			// isRecord is false.
			methodDeclare = methodDeclare.replace("$$", arrayXpath);
		}
		return methodDeclare;
	}

	/**
	 * 
	 * @param node
	 *            The node to be tested
	 * @return true if node can be mapped to a sdo record,otherwise false
	 */
	private boolean isRecordNode(IMetaNode node,IMetaNode xmlStruct) {
		boolean hasIsRecordAttr = false;

		// node has a isRecord Attr
		Properties attr = node.getAttributes();
		String isRecordValue = attr.getProperty("isRecord", "false");
		hasIsRecordAttr = isRecordValue.equalsIgnoreCase("true");
		String currentPath = MetaStructHelper.getXpath(node, xmlStruct);
		String parentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
		IMetaNode parentNode = MetaStructHelper.findNode(parentPath, xmlStruct);
		boolean parentIsStructArray = false;
		if (parentNode != null) {
			Properties parentAttrs = parentNode.getAttributes();
			boolean isArray = MetaStructHelper.isArray(parentNode);
			if (isArray) {
				String isStructArray = parentAttrs.getProperty("is_struct", "true");
				if (isStructArray.equalsIgnoreCase("true"))
					parentIsStructArray = true;
			}
		} else {
			logger.error("parent node of " + node + " is null!");
		}

		boolean selfisNotStructArray = false;
		if (MetaStructHelper.isArray(node)) {
			String selfIsNotStructArrayValue = attr.getProperty("is_struct");
			selfisNotStructArray = selfIsNotStructArrayValue != null
					&& selfIsNotStructArrayValue.equalsIgnoreCase("false") ? true : false;
		}

		return hasIsRecordAttr || parentIsStructArray || selfisNotStructArray;
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException, GenerationException {

	}

	@Override
	public String mepToSDOXpath(String metaDataName) {
		String xpath = "";
		IMetaNode requestNode = null;
		String rootName = null;
		// Node type 1 maps a service parser to the response subtree and any other parser to
		// request; type 2 reverses this. For any other type rootName stays null.
		int nodeType = ESBConfig.getConfig().getNodeType();
		switch (nodeType) {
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
		requestNode = findNodeWithNodeName(rootName, sdoRoot);
		xpath = this.mepToSDOXpath(metaDataName, requestNode);
		if (xpath == null)
			return null;
		return xpath;
	}

	@Override
	public String mepToSDOXpath(String metaDataName, IMetaNode struct) {
		return _traversal(struct, "/", metaDataName);
	}

	/**
	 * Builds the path from metadata IDs: a node without metadata adds no segment, and an array
	 * adds [#]. It returns the first depth-first match, or null. A root without metadata holding
	 * array body, which holds name, gives /body[#]/name.
	 */
	private String _traversal(IMetaNode node, String parentPath, String metaDataID) {
		// The starting "/" becomes empty, so top-level paths begin with a single slash.
		parentPath = parentPath.equals("/") ? "" : parentPath;
		String thePath = parentPath;
		if (node.getMetaData() != null)
			thePath = parentPath + "/" + node.getMetaData().getMetaDataID();
		if (MetaStructHelper.isArray(node))
			thePath += "[#]";
		IMetaData metaData = node.getMetaData();
		if (metaData != null && metaData.getMetaDataID().equals(metaDataID))
			return thePath;
		else {
			List<IMetaNode> children = node.getChildren();
			// A non-matching leaf ends this branch, and the search moves on to the next sibling.
			if (children.size() == 0)
				return null;
			else {
				Iterator<IMetaNode> iterator = children.iterator();
				while (iterator.hasNext()) {
					IMetaNode iMetaNode = iterator.next();
					String traversal = _traversal(iMetaNode, thePath, metaDataID);
					if (traversal != null)
						return traversal;
				}
				return null;
			}
		}
	}

}
