/*
 * Writes recursive SDO data as nested XML at run time for the methods generated by
 * PackerDesignerTimeHelper. Each SDO in a list becomes an element named by desChildPath that holds
 * its mapped field elements. Its children, read again at the same sdoChildPath, follow inside it,
 * so each level nests within its parent.
 */
package com.dc.governance.metadata.impls.util.selfjoin;

import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.governance.metadata.impls.runtime.AbstractPacker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PackerRuntimeHelper {
	/**
	 * Writes nothing for a null or empty list; otherwise the whole tree is first built as text and
	 * then appended to out as bytes in the given encoding.
	 */
	public static void write(List<IServiceDataObject> sdos,
			ByteArrayOutputStream out, String sdoChildPath,
			Properties sdo2desOtherPaths, String desChildPath,String encoding)
			throws IOException {
		if (sdos != null && sdos.size() > 0) {
			StringWriter writer = new StringWriter();
			write(sdos, writer, sdoChildPath, sdo2desOtherPaths, desChildPath);
			writer.flush();
			writer.close();
			out.write(writer.getBuffer().toString().getBytes(encoding));
		}
	}

	/**
	 * With desChildPath node, sdoChildPath child and mapping name to title, the SDO {name:A,
	 * child:[{name:B}]} becomes <node><title>A</title><node><title>B</title></node></node>. A
	 * single SDO found at the child path is wrapped in a list, and recursion stops at an SDO with
	 * nothing at that path.
	 */
	public static void write(List<IServiceDataObject> sdos, Writer out,
			String sdoChildPath, Properties sdo2desOtherPaths,
			String desChildPath) throws IOException {
		for (int k = 0; k < sdos.size(); k++) {
			IServiceDataObject nextLevelSdo = sdos.get(k);
			LinkedList<String> joinselfChild = getTag(desChildPath);
			Object nextLevel = null;
			for (String tag : joinselfChild) {
				out.write("<");
				out.write(tag);
				out.write(">");
			}
			writeCurrentLevelData(out, sdo2desOtherPaths, nextLevelSdo);
			if ((nextLevel = nextLevelSdo.get(sdoChildPath)) != null) {
				if (nextLevel instanceof List)
					write((List) nextLevel, out, sdoChildPath,
							sdo2desOtherPaths, desChildPath);
				else {
					List<IServiceDataObject> list = new LinkedList<IServiceDataObject>();
					list.add((IServiceDataObject) nextLevel);
					write(list, out, sdoChildPath, sdo2desOtherPaths,
							desChildPath);
				}
			}
			for (int j = joinselfChild.size() - 1; j >= 0; j--) {
				out.write("</");
				out.write(joinselfChild.get(j));
				out.write(">");
			}
		}
	}

	private static void writeCurrentLevelData(Writer out,
			Properties sdo2desOtherPaths, IServiceDataObject nextLevelSdo)
			throws IOException {
		// Properties iterate in hash order, so field elements have no fixed order; keys and values
		// must be Strings, or the casts in writeData fail.
		Set<Map.Entry<Object, Object>> entrySet = sdo2desOtherPaths.entrySet();
		writeAllData(out, nextLevelSdo, entrySet);
	}

	private static void writeAllData(Writer out,
			IServiceDataObject nextLevelSdo, Set<Map.Entry<Object, Object>> entrySet)
			throws IOException {
		for (Map.Entry<Object, Object> entry : entrySet) {
			writeData(out, nextLevelSdo, entry);
		}
	}

	/**
	 * Writes one value wrapped in the tags of desxpath, e.g. "a/b" gives <a><b>v</b></a>. A
	 * missing value is written as "null", and values are XML-escaped.
	 */
	private static void writeData(Writer out, IServiceDataObject nextLevelSdo,
			Map.Entry<Object, Object> entry) throws IOException {
		String sdoxpath = (String) entry.getKey();
		String desxpath = (String) entry.getValue();
		Object value = nextLevelSdo.get(sdoxpath);
		LinkedList<String> tags = getTag(desxpath);
		for (String tag : tags) {
			out.write("<");
			out.write(tag);
			out.write(">");
		}
		out.write(escapeXml(String.valueOf(value)));
		while (tags.size() > 0) {
			out.write("</");
			out.write(tags.removeLast());
			out.write(">");
		}
	}

	/**
	 * Only &, < and > are replaced; quote characters pass through unchanged.
	 */
	private static String escapeXml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Like the packer's own escaping, an '&' that already begins an entity is kept.
			if (c == '&' && !AbstractPacker.containESC(s.substring(i)))
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * StringTokenizer drops empty tokens, so /a//b gives [a, b] and an empty path gives no tags.
	 */
	private static LinkedList<String> getTag(String xpath) {
		LinkedList<String> tags = new LinkedList<String>();
		StringTokenizer token = new StringTokenizer(xpath, "/");
		while (token.hasMoreTokens()) {
			String tag = token.nextToken();
			tags.add(tag);
		}
		return tags;
	}
}
