/*
 * Collects attribute values from an XML message into a map keyed by xpath, treating each attribute
 * as a child path of its element. readXmlContent alternates readToChar for tag text up to '>' with
 * readAllToChar for element text up to '<'. It pushes and pops the caller's stack so getXpath can
 * name the current element. Attributes are also merged into one alias set, which builds
 * aliasMapping only on the first call.
 */
package com.dc.governance.metadata.impls.runtime;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

public class XMLAttrParser extends XMLParser {

	private static MyLog logger = MyLogHelper.getFactory().getLog(
			XMLAttrParser.class);

	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, Object> readXmlContent(InputStream in, boolean isCD,
			Stack stack) throws IOException {
		Map<String, Object> contextValues = new HashMap<String, Object>();
		String tag = "";
		String content = null;
		Properties alias = null;
		// The loop ends when readToChar returns an empty tag; content holds the text read after
		// the latest tag that was not a comment.
		while ((tag = readToChar(in, (byte) '>')).length() > 0) {
			int l;
			// Strips any text before '<', which a tag carries when no readAllToChar ran before it,
			// as for the first tag or one after a skipped comment.
			if ((l = tag.indexOf('<')) != -1) {
				tag = tag.substring(l + 1);
			}
			if (tag.startsWith("!--") || tag.endsWith("--")) {								
				continue;
			}

			int i;
			boolean isLeaf = tag.endsWith("/");
			Properties pro = null;
			if ((i = tag.indexOf(" ")) != -1) {
				if (isLeaf) {
					// The self-closing slash is cut before the attributes are parsed, so it is not
					// read as part of the last attribute; a '/' inside a value stays.
					tag = tag.substring(0, tag.lastIndexOf("/"));
				}
				pro = getProperties(tag);
				// 实际的节点名称
				tag = tag.substring(0, i);
				// 进行别名和code的区分
				if (keyProperty) {
					// 去除名称空间
					if (tag.startsWith(new String(SMALLER))) {
						tag = tag.substring(4, tag.length()).trim();
					}
					// With keyProperty set, any element other than message is renamed to its
					// non-blank code attribute, e.g. <f code="AMT" ...> is stored as AMT.
					if (!tag.equalsIgnoreCase("message")) {
						String code = pro.getProperty("code");
						if (code != null && code.trim().length() > 0) {
							tag = code;
						}
					}
				}
				alias = marge(alias, pro);
			}

			XMLParser.StackItem item = null;
			if (isLeaf) {
				boolean isArray = isArray(tag, isCD, stack);
				// 如果是数组的话，不管是否带有属性都视作数组
				if (isArray) {
					if (isArray(tag, isCD, stack)) {
						item = new XMLParser.StackItem(tag, true, pro);
					} else {
						item = new XMLParser.StackItem(tag, pro);
					}
					if (!tag.startsWith("?xml") && !tag.equals("![CDATA]")) {
						push(item, isCD, stack);
					}

					// Same attribute-to-entry step as for closing tags below, run before the
					// self-closing element is popped.
					if (content.indexOf("\r\n") == -1) {
						String xpath = getXpath(stack);
						StackItem temp = (StackItem) stack.peek();
						// 如果当前节点具有属性，那么将属性当作子节点来处理
						if (temp.getPro() != null && temp.getPro().size() > 0) {
							Set<Map.Entry<Object, Object>> entrySet = temp.getPro()
									.entrySet();
							for (Map.Entry<Object, Object> entry : entrySet) {
								String key = (String) entry.getKey();
								String childxpath = xpath + "/"
										+ key;
								contextValues.put(childxpath, entry.getValue());
							}
						}
					}
					pop(isCD, stack);
				} else {
					// A self-closing element that is not an array is pushed and popped at once,
					// adding no map entries even if it has attributes; the tag "array" is flagged
					// as an array.
					if (tag.equals("array")) {
						item = new XMLParser.StackItem(tag, true);
					} else {
						item = new XMLParser.StackItem(tag);
					}
					push(item, isCD, stack);
					pop(isCD, stack);
				}
			} else if (tag.indexOf("/") == 0) {
				tag = tag.substring(1);
				
				// Attributes become entries only when the preceding text has no CRLF; e.g. for <a
				// x="1">v</a>, reading </a> adds getXpath(stack) + "/x" mapped to "1".
				if (content.indexOf("\r\n") == -1) {
					String xpath = getXpath(stack);
					StackItem temp = (StackItem) stack.peek();
					// 如果当前节点具有属性，那么将属性当作子节点来处理
					if (temp.getPro() != null && temp.getPro().size() > 0) {
						Set<Map.Entry<Object, Object>> entrySet = temp.getPro()
								.entrySet();
						for (Map.Entry<Object, Object> entry : entrySet) {
							String key = (String) entry.getKey();
							String childxpath = xpath + "/" + key;
							contextValues.put(childxpath, entry.getValue());
						}
					}
				}
				
				pop(isCD, stack);
			} else {
				if (isArray(tag, isCD, stack)) {
					item = new XMLParser.StackItem(tag, true, pro);
				} else {
					item = new XMLParser.StackItem(tag, pro);
				}
				// The XML declaration and "![CDATA]" tags are never pushed, so they never appear
				// in a path.
				if (!tag.startsWith("?xml") && !tag.equals("![CDATA]")) {
					push(item, isCD, stack);
				}
			}
			content = readAllToChar(in, (byte) '<');
		}
		// Built only when absent, so later calls keep the alias set gathered from the first
		// message.
		aliasMapping = (aliasMapping == null ? new XMLNameSapceMapping(alias,
				xpath_nodeAttr.get("alias")) : aliasMapping);

		if (logger.isDebugEnabled()) {
			logger.debug("contextValues is "
					+ contextValues.toString().replaceAll(",", "\n"));
		}
		return contextValues;
	}

	/**
	 * 节点所有属性保存到Properties对象中
	 */
	@Override
	protected Properties getProperties(String tagWithAttr) throws IOException {
		// Precondition: tagWithAttr contains a space, as at the call in readXmlContent. Each key
		// runs up to '=', and its value sits between the next two double quotes, so a="1" b="2"
		// gives a=1 and b=2. Null is returned when nothing but blanks follows the space.
		Properties pro = null;
		String attr = tagWithAttr.substring(tagWithAttr.indexOf(" "));
		if (attr != null && attr.trim().length() > 0) {
			pro = new Properties();
			attr = attr.trim();
			while (attr.indexOf("=") != -1) {
				String key = attr.substring(0, attr.indexOf("="));
				attr = attr.substring(attr.indexOf("\"") + 1);
				String value = attr.substring(0, attr.indexOf("\""));
				attr = attr.substring(attr.indexOf("\"") + 1);
				attr = attr.trim();
				pro.put(key, value);
			}
		}
		return pro;
	}
}
