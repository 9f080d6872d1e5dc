/*
 * Writes the Java source of a serializable bean class from an interface metadata tree into the
 * inherited writer. The package and imports come first, then an optional JPA entity header, then
 * one private field with a setter and getter for each child node; a node with children becomes a
 * public static inner class, built by recursing through the same field logic. init must run before
 * generator to set the root node and class name, and setFlag must come before generator to turn on
 * the persistence imports and annotations. The writer is closed in generator's finally block, so
 * each init serves one generation.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.PatternOperationException;
import com.dc.governance.metadata.interfaces.generator.IServiceBeanGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class ServiceBeanGenerator extends BaseParserGenerator implements
		IServiceBeanGenerator {

	private final static MyLog log = MyLogHelper.getFactory().getLog(
			ServiceBeanGenerator.class);

	/**
	 * Root node set by init; its direct children become the fields of the outer class.
	 */
	private IMetaNode interfaceMeta;

	private boolean flag = false; // 判断是否生成 vo

	private int index = 0; // vo公用

	/**
	 * Read from the root's "tablename" attribute only when flag is true, and used by both the
	 * outer and the inner entity headers.
	 */
	private String tablename;

	@Override
	public boolean generator() throws GenerationException {
		try {

			generateCommonImportDeclare();
			if (this.flag) {
				Properties attributes = interfaceMeta.getAttributes();
				this.tablename = (String) attributes.get("tablename");
				// The outer class is annotated only when the tree is flat; otherwise the header
				// lands on the first inner class through createInnerClass.
				if (isHaveChild(interfaceMeta)) {
					writer.write("\r\n @Entity");
					writer.write("\r\n @Table(name=\"" + tablename + "\""
							+ ")");
				}
			}
			writer.write("\r\n public class " + javaFileName + " implements Serializable{");
			createBean(interfaceMeta.getChildren());
			writer.write("\n }");
			writer.flush();

		} catch (Exception e) {
			e.printStackTrace();
			String message = "ServiceBeanGenerator execute method generator failed!";
			log.error(message);
			// Any failure is wrapped and rethrown; the finally block still closes the writer and
			// ignores errors from close.
			throw new GenerationException(e, message);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}

		return true;
	}

	/**
	 * Returns true when no direct child has children of its own, including when there are no
	 * children at all.
	 */
	private boolean isHaveChild(IMetaNode interfaceNode) {
		boolean flag = true;
		for (IMetaNode iMetaNode : interfaceNode.getChildren()) {
			if (iMetaNode.getChildren() != null
					&& iMetaNode.getChildren().size() > 0) {
				flag = false;
			}
		}
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	protected void generateCommonImportDeclare() throws IOException {

		String fullPackage = "com.dcits.saturn.runtime.impl.metadata.runtime";

		writer.write("\r\n package " + fullPackage + ";");

		writer.write("\r\n import java.io.*;");
		writer.write("\r\n import java.util.*;");
		writer.write("\r\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.*;");

		if (this.flag) {
			writer.write("\r\n import javax.persistence.Entity;");
			writer.write("\r\n import javax.persistence.Id;");
			writer.write("\r\n import javax.persistence.Table;");
			writer.write("\r\n import javax.persistence.Column;");
			writer.write("\r\n import javax.persistence.Transient;");
		}
	}

	/**
	 * 为每个子节点生成成员变量
	 *
	 * @param children
	 */
	private void createBean(List<IMetaNode> children) throws IOException {

		for (IMetaNode iMetaNode : children) {
			this.createBean(iMetaNode);
		}

	}

	/**
	 * 创建普通元素，数组，复杂类型，结构类型
	 *
	 * @param iMetaNode
	 * @throws IOException
	 */
	private void createBean(IMetaNode iMetaNode) throws IOException {

		String metaNodeName = iMetaNode.getMetaNodeName();
		Properties attributes = iMetaNode.getAttributes();

		String type = attributes.getProperty("type");
		if (type == null || type.trim().length() == 0) {
			IMetaData metaData = iMetaNode.getMetaData();
			if (metaData != null) {
				type = metaData.getAttribute("type");
			}
		}
		List<IMetaNode> children = iMetaNode.getChildren();
		// Builds an inner class for a node with children unless it is an array whose is_struct is
		// not "true". For example, type "array" with is_struct "false" gets no class, while a node
		// with no type and two children does.
		if (children.size() > 0) {
			String isStruct = attributes.getProperty("is_struct", "true");
			if (!"array".equalsIgnoreCase(type)
					|| ("array".equalsIgnoreCase(type) && "true"
							.equalsIgnoreCase(isStruct))) {
				this.createInnerClass(iMetaNode);
			}
		}

		if (type != null) {
			// A missing is_struct counts as "true" here, as in the check above.
			String isStruct = attributes.getProperty("is_struct", "true");
			// A struct array, e.g. node "Item", becomes List<Item>, which refers to the inner
			// class generated above.
			if ("array".equalsIgnoreCase(type)) {
				if ("true".equalsIgnoreCase(isStruct)) {
					type = "List<" + metaNodeName + ">";
				} else {
					// A non-struct array takes its element type and its field name from its first
					// child only, e.g. child "code" of type "string" gives List<String> code.
					IMetaNode childNode = children.get(0);
					String childType = childNode.getAttributes().getProperty(
							"type");
					if (childType == null || childType.trim().length() == 0) {
						IMetaData metaData = childNode.getMetaData();
						if (metaData != null) {
							childType = metaData.getAttribute("type");
						}
					}
					type = "List<" + getValueTypeClass(childType) + ">";
					metaNodeName = childNode.getMetaNodeName();
				}
			}
			// "List<...>" starts with an upper-case 'L', which no case matches, so it passes
			// through unchanged; "int" becomes "Integer".
			type = getValueTypeClass(type);
		}else {
			// An untyped node is typed as its own name, which matches the inner class written for
			// it when it has children.
			type=metaNodeName;
		}

		this.createAnnotation(iMetaNode, type);

		// The node name is used verbatim, so "amount" yields the methods setamount and getamount
		// with no capitalisation.
		writer.write("\r\n private " + type + " " + metaNodeName + ";");

		this.createSetMethod(metaNodeName, type);
		this.createGetMethod(metaNodeName, type);

	}
	/**
	 * 生成注解
	 * @param iMetaNode
	 * @throws IOException
	 */
	private void createAnnotation(IMetaNode iMetaNode, String type) throws IOException {
		// Writes annotations only with flag set and metadata present. If the node has "action",
		// "isPk" gives @Id with the metadata length, and other non-array types get @Column named
		// by the metadata ID. Without "action", non-array types get @Transient, and arrays get no
		// annotation in either case.
		if (this.flag) {
			Properties prop = iMetaNode.getAttributes();
			if(iMetaNode.getMetaData() != null){
				Properties attributes = iMetaNode.getMetaData().getAttributes();
				String numbertype=(String) attributes.get("type");
				if (prop.containsKey("action")) {
					if (prop.containsKey("isPk")) {
						writer.write("\r\n @Id @Column(length="
								+ attributes.getProperty("length") + ")");
					} else if (!numbertype.equals("array")){
						writer.write("\r\n @Column(name = \""
								+ iMetaNode.getMetaData().getMetaDataID() + "\""
								+ ")");
					}
				}else if (!numbertype.equals("array")){
					writer.write("\r\n @Transient");
				}
			}
		}
	}
	/**
	 * 生成内部类
	 *
	 * @param iMetaNode
	 * @throws IOException
	 */
	private void createInnerClass(IMetaNode iMetaNode) throws IOException {
		if (this.flag && this.index == 0) {
			index++;
			writer.write("\r\n @Entity");
			writer.write("\r\n @Table(name=\"" + tablename + "\""
					+ ")");
		}
		// Nesting mirrors the tree, because the children of this node are written inside the inner
		// class before it is closed.
		writer.write("\r\n public static class "
				+ iMetaNode.getMetaNodeName()+ " implements Serializable{");
		this.createBean(iMetaNode.getChildren());

		writer.write("\r\n}");
	}

	/**
	 * 生成赋值方法
	 *
	 * @param metaNodeName
	 * @throws IOException
	 */
	private void createSetMethod(String metaNodeName, String type)
			throws IOException {
		writer.write("\r\n public void set" + metaNodeName + "(" + type + " "
				+ metaNodeName + "){");
		writer.write("\r\n this." + metaNodeName + "=" + metaNodeName + ";");
		writer.write("\r\n }");

	}

	/**
	 * 生成取值方法
	 *
	 * @param metaNodeName
	 * @throws IOException
	 */
	private void createGetMethod(String metaNodeName, String type)
			throws IOException {
		writer.write("\r\n public " + type + " get" + metaNodeName + "(){");
		writer.write("\r\n return " + metaNodeName + ";");
		writer.write("\r\n }");
	}

	/**
	 * 是否为数组强制转换类型
	 *
	 * @param type
	 * @param nodeName
	 * @return
	 */
	private String changeType(String type, String nodeName) {
		// The match is case-insensitive, so "ARRAY" with node "Row" gives List<Row>; any other
		// type is returned as is.
		if (type.equalsIgnoreCase("array")) {
			type = "List<" + nodeName + ">";
		}
		return type;
	}

	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		// Only the source structure and the class name are kept; desStruct is not stored.
		this.interfaceMeta = sourceStruct;
		this.javaFileName = javaFileName;

		super.init();
	}

	@Override
	protected void patternOperate(IMetaNode node, String model)
			throws PatternOperationException, IOException,
			GenerationException {
	}


	/**
	 * Matches on the first character only, for example "int" → Integer and "long" → Long, except
	 * that 's' tells "short" from "string", 'b' "byte" from "boolean" and 'd' "date" (the text)
	 * from "double". Any other non-empty type, or a null or blank one, is returned unchanged.
	 */
	private String getValueTypeClass(String type) {
		if (type != null && type.trim().length() > 0) {
			// Matching is case-sensitive on the first character, so "Int" or "String" return
			// unchanged.
			switch (type.charAt(0)) {
			case 'b':
				return "byte".equals(type) ? "Byte" : "Boolean";
			case 'i':
				return "Integer";
			case 'd':
				return "date".equals(type) ? "String" : "Double";
			case 's':
				return "short".equals(type) ? "Short" : "String";
			case 'l':
				return "Long";
			case 'c':
				return "Character";
			case 'f':
				return "Float";
			default:
				break;
			}
		}
		return type;
	}

}
