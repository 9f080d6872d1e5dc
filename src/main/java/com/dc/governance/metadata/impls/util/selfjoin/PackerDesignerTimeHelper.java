/*
 * Produces generated Java source and path mappings for self-join structures, where a node typed
 * selfjoinchild repeats its enclosing array inside itself. From a self-join child in the source
 * tree, the code climbs to the nearest ancestor with metadata, which acts as the array node. It
 * maps that node's metadata id into the SDO tree through the generator, and it derives the
 * repeating child path plus field pairs matched by metadata id. generatePackSelfJoinMethod emits a
 * method that passes these to PackerRuntimeHelper.write, and _trasvalSelfJoinChildNode collects
 * them as Properties per self-join child.
 */
package com.dc.governance.metadata.impls.util.selfjoin;

import com.dc.governance.metadata.impls.generator.BaseGenerator;
import com.dc.governance.metadata.impls.util.CodeTemplate;
import com.dc.governance.metadata.impls.util.MetaStructHelper;
import com.dc.governance.metadata.interfaces.parser.IMetaData;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class PackerDesignerTimeHelper {

	/**
	 * Incremented before each emitted method, so the names run selfjoinchild1, selfjoinchild2 and
	 * so on; getSelfJoinChildMethod returns the latest name.
	 */
	private int count;
	private BaseGenerator generator;

	/**
	 * Matches by identity anywhere below root; returns null when currentNode is root itself or is
	 * not in the tree.
	 */
	public static IMetaNode getParent(IMetaNode root, IMetaNode currentNode) {
		IMetaNode parent = null;
		List<IMetaNode> children = root.getChildren();
		for (IMetaNode child : children) {
			if (child == currentNode)
				parent = root;
			else {
				IMetaNode aim = getParent(child, currentNode);
				if (aim != null)
					parent = aim;
			}
		}
		return parent;
	}

	public PackerDesignerTimeHelper(BaseGenerator generator) {
		super();

		this.generator = generator;
	}

	private IMetaNode findSelfJoinChild(IMetaNode selfJoinArrayNode) {
		IMetaNode selfJoinChildNode = null;
		List<IMetaNode> children = selfJoinArrayNode.getChildren();
		for (IMetaNode child : children) {
			if (isSelfJoinChildNode(child))
				selfJoinChildNode = child;
			else
				selfJoinChildNode = findSelfJoinChild(child);
			if (selfJoinChildNode != null)
				break;
		}
		return selfJoinChildNode;
	}

	public String getSelfJoinChildMethod() {
		return "selfjoinchild" + count;
	}

	/**
	 * If the array node's metadata id has no mapping in des, the child's own xpath in source is
	 * returned; otherwise the mapped array node is looked up in des, and the xpath of its first
	 * self-join descendant is returned.
	 */
	public String getDesJoinSelfNodePath(IMetaNode source, IMetaNode des,
			IMetaNode sourceSelfJoinchild) {
		String xpath = "";
		IMetaNode selfJoinArrayNode = getJoinSelfArrayNode(source,
				sourceSelfJoinchild);
		if (selfJoinArrayNode != null) {
			String mid = selfJoinArrayNode.getMetaData().getMetaDataID();
			String desSelfJoinArrayXpath = generator.mepToSDOXpath(mid, des);
			if (desSelfJoinArrayXpath == null
					|| desSelfJoinArrayXpath.trim().length() == 0) {
				xpath = MetaStructHelper.getXpath(sourceSelfJoinchild, source);
			} else {
				IMetaNode desSelfJoinArrayNode = MetaStructHelper.findNode(
						desSelfJoinArrayXpath, des);
				IMetaNode desSelfJoinChildNode = findSelfJoinChild(desSelfJoinArrayNode);
				xpath = MetaStructHelper.getXpath(desSelfJoinChildNode, des);
			}
			return xpath;
		} else
			throw new IllegalArgumentException(
					"Please check your interface definiation!");
	}

	/**
	 * Same lookup as getDesJoinSelfNodePath, but returns the array path: the mapped xpath in des,
	 * or the array's own xpath in source when the mapping is null or blank.
	 */
	public String getDesJoinSelfArrayNodePath(IMetaNode source, IMetaNode des,
			IMetaNode sourceSelfJoinchild) {
		String xpath = "";
		IMetaNode selfJoinArrayNode = getJoinSelfArrayNode(source,
				sourceSelfJoinchild);
		if (selfJoinArrayNode != null) {
			String mid = selfJoinArrayNode.getMetaData().getMetaDataID();
			xpath = generator.mepToSDOXpath(mid, des);
			if (xpath == null || xpath.trim().length() == 0)
				xpath = MetaStructHelper.getXpath(selfJoinArrayNode, source);
		} else
			throw new IllegalArgumentException(
					"Please check your interface definiation!");
		return xpath;
	}

	/**
	 * Climbs one parent at a time, passing over grouping nodes that have no metadata; each step
	 * rescans the tree from source. The child needs such an ancestor, source included, or the
	 * climb reaches null and throws.
	 */
	private IMetaNode getJoinSelfArrayNode(IMetaNode source,
			IMetaNode sourceSelfJoinchild) {
		IMetaNode parent = getParent(source, sourceSelfJoinchild);
		if (parent.getMetaData() != null)
			return parent;
		else
			return getJoinSelfArrayNode(source, parent);
	}

	private boolean isSelfJoinChildNode(IMetaNode node) {
		if (node != null) {
			String _type = node.getAttributes().getProperty("type");
			if (_type != null
					&& _type.equalsIgnoreCase("selfjoinchild"))
				return true;
		}
		return false;
	}

	private LinkedList<String> getTag(String xpath) {
		LinkedList<String> tags = new LinkedList<String>();
		StringTokenizer token = new StringTokenizer(xpath, "/");
		while (token.hasMoreTokens()) {
			String tag = token.nextToken();
			tags.add(tag);
		}
		return tags;
	}

	/**
	 * Adds one entry for each metadata-carrying descendant of sourceArray and does not descend
	 * into such nodes. The entry pairs that node's path with the path of the desArray node that
	 * has the same metadata id: metadata id m1 at source path S and des path D gives D=S when
	 * isPacker is set and S=D otherwise.
	 */
	private void getSdo2desOtherPaths(Properties pro, IMetaNode sourceArray,
			IMetaNode desArray, boolean isPacker) {
		List<IMetaNode> children = sourceArray.getChildren();
		for (IMetaNode child : children) {
			IMetaData metaData = child.getMetaData();
			if (metaData != null) {
				String mid = metaData.getMetaDataID();
				String sourceXpath = MetaStructHelper.getXpathFilterRoot(child,
						sourceArray);
				String desXpath = MetaStructHelper.getXpathFilterRoot(
						findNodeWithMid(desArray, mid), desArray);
				if (isPacker)
					pro.put(desXpath, sourceXpath);
				else
					pro.put(sourceXpath, desXpath);
			} else
				getSdo2desOtherPaths(pro, child, desArray, isPacker);
		}
	}

	/**
	 * Case-insensitive match on metadata id; like its caller, it only descends through nodes
	 * without metadata, so a node nested under another metadata node is not found.
	 */
	private IMetaNode findNodeWithMid(IMetaNode node, String mid) {
		List<IMetaNode> children = node.getChildren();
		for (IMetaNode child : children) {
			IMetaData metaData = child.getMetaData();
			if (metaData != null) {
				String dmid = metaData.getMetaDataID();
				if (dmid.equalsIgnoreCase(mid))
					return child;
			} else {
				IMetaNode findNodeWithMid = findNodeWithMid(child, mid);
				if (findNodeWithMid != null)
					return findNodeWithMid;
			}
		}
		return null;
	}

	/**
	 * Computes the paths and mappings, increments count, then writes the method header, the copied
	 * mappings and a call to PackerRuntimeHelper.write. The emitted text refers to
	 * ByteArrayOutputStream, IServiceDataObject, List, PackerRuntimeHelper and an encoding
	 * variable, all of which must resolve in the generated class. indexDeclare is appended
	 * verbatim after the sdo parameter, so it must be empty or start with a comma.
	 */
	public void generatePackSelfJoinMethod(String currentPath, Writer writer,
			IMetaNode selfJoinChild, IMetaNode source, IMetaNode sdo,
			String outName, StringBuffer indexDeclare) throws IOException {
		// With child path a/list/item and array path a/list, repeatXpath below becomes /item;
		// replace removes every occurrence of the array path, not only the prefix.
		String selfChildXpath = getDesJoinSelfNodePath(source, sdo,
				selfJoinChild);
		String selfArrayXpath = getDesJoinSelfArrayNodePath(source, sdo,
				selfJoinChild);
		// the child path relative to the array node repeats on every level
		String repeatXpath = selfChildXpath.replace(selfArrayXpath, "");
		Properties sdo2desOtherPaths = new Properties();
		IMetaNode joinSelfArrayNode = getJoinSelfArrayNode(source,
				selfJoinChild);
		String sourceSelfChildXpathInArray = MetaStructHelper.getXpathFilterRoot(
				selfJoinChild, joinSelfArrayNode);
		getSdo2desOtherPaths(sdo2desOtherPaths, joinSelfArrayNode, MetaStructHelper.findNode(
				selfArrayXpath, sdo), true);
		CodeTemplate t = new CodeTemplate(writer);
		count++;
		writer.write("\n private void " + getSelfJoinChildMethod()
				+ "(ByteArrayOutputStream out,IServiceDataObject sdo"
				+ indexDeclare + ") throws IOException {");
		t.copyProperties("sdo2desOtherPaths", sdo2desOtherPaths);
		writer.write("\n List<IServiceDataObject> childsdo = (List<IServiceDataObject>) sdo\r\n\t\t\t\t.get(\""
				+ currentPath + "\");");
		writer
				.write("\n PackerRuntimeHelper.write(childsdo, "
						+ outName + ", \"" + repeatXpath
						+ "\", sdo2desOtherPaths, \""
						+ sourceSelfChildXpathInArray + "\",encoding);");
		writer.write("\n }");
	}

	/**
	 * For each self-join child below currentNode (whose subtree is not searched further), stores
	 * under the child's xpath from root a Properties object. It maps repeat to the child's path
	 * inside its array, maps that path to the repeating SDO path, and maps source field paths to
	 * SDO field paths.
	 */
	public void _trasvalSelfJoinChildNode(Map<String, Properties> mappings,
			IMetaNode root, IMetaNode sdo, IMetaNode currentNode) {
		List<IMetaNode> children = currentNode.getChildren();
		for (IMetaNode child : children) {
			if (isSelfJoinChildNode(child)) {
				Properties inter_sdo = new Properties();
				IMetaNode joinSelfArrayNode = getJoinSelfArrayNode(root, child);
				String sourceSelfChildXpathInArray = MetaStructHelper
						.getXpathFilterRoot(child, joinSelfArrayNode);
				String selfChildXpath = getDesJoinSelfNodePath(root, sdo, child);
				String selfArrayXpath = getDesJoinSelfArrayNodePath(root, sdo,
						child);
				String repeatXpath = selfChildXpath.replace(selfArrayXpath, "");
				inter_sdo.setProperty("repeat", sourceSelfChildXpathInArray);
				inter_sdo.setProperty(sourceSelfChildXpathInArray, repeatXpath);
				getSdo2desOtherPaths(inter_sdo, joinSelfArrayNode, MetaStructHelper.findNode(
						selfArrayXpath, sdo), false);
				String selfJoinChildDefinePath = MetaStructHelper.getXpath(child,
						root);
				mappings.put(selfJoinChildDefinePath, inter_sdo);
			} else
				_trasvalSelfJoinChildNode(mappings, root, sdo, child);
		}
	}
}
