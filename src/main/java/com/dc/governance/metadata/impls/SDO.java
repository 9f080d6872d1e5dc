/*
 * Stores service data in a flat HashMap from lowercased path strings to values; a value can be a
 * List of nested SDO records whose own keys begin with "/sdo/". Reads and writes lowercase the
 * path and rewrite an unindexed record path to use record [0]. They then walk each "[n]" step: the
 * text before it names a List in the current record, n picks a record, and the rest of the path is
 * resolved inside that record. clone copies only the top map, and _iterator renders the tree into
 * a dom4j document.
 */
package com.dc.governance.metadata.impls;

import com.dc.esb.container.core.data.ISDOWithAttr;
import com.dc.esb.container.core.data.IServiceDataObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 此类是服务数据对象（ServiceDataObject）的基本实现类。
 * 
 */
public class SDO implements ISDOWithAttr, Serializable {

	/** 对象 Map */

	private HashMap objects = new HashMap();
	private String name = "";

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * 获取指定 xPath 的对象
	 * 
	 * @param xpath
	 *            指定要获取的xPath对象
	 * @return Object 获取的对象
	 * 
	 */
	@Override
	public Object get(String xpath) {

		// Lowercasing makes paths case-insensitive, so a value set under "/A" is found with "/a".
		if (xpath != null)
			xpath = xpath.toLowerCase();

		// An unindexed record path gets [0] before each "/sdo/", so "/sdoroot/a1/sdo/x" reads from
		// record 0.
		if (isArrayXpathWithNoIndex(xpath))
			xpath = dealXpath(xpath);

		String thePath = xpath;
		SDO sdo = this;
		int idx, idx1;
		String parentPath, index;

		// Each pass consumes one "[n]" step: for "/sdoroot/a1[0]/sdo/a" it fetches the List under
		// "/sdoroot/a1", moves into its record 0 and continues with "/sdo/a".
		while ((idx = thePath.indexOf('[')) != -1) {
			parentPath = thePath.substring(0, idx);

			List list = (List) sdo.get(parentPath);
			if (list == null)
				return null;

			// 取index
			idx1 = thePath.indexOf(']', idx);
			index = thePath.substring(idx + 1, idx1);
			// A non-numeric index throws NumberFormatException, and an index past the end of the
			// list throws IndexOutOfBoundsException.
			int index_ = Integer.parseInt(index);
			sdo = (SDO) list.get(index_);
			thePath = thePath.substring(idx1 + 1);
		}
		return sdo._get(thePath);

	}

	/**
	 * Rewrites each "/sdo/" as "[0]/sdo/", e.g. "/sdoroot/a1/sdo/a2/sdo/a" becomes
	 * "/sdoroot/a1[0]/sdo/a2[0]/sdo/a"; the text before the first marker and after the last one is
	 * kept.
	 */
	private String dealXpath(String xpath) {
		int sdoindex = 0;
		StringBuffer buffer = new StringBuffer();
		String profix = null;
		while ((sdoindex = xpath.indexOf("/sdo/")) != -1) {
			profix = xpath.substring(0, sdoindex);
			buffer.append(profix);
			buffer.append("[0]");
			buffer.append("/sdo/");
			xpath = xpath.substring(sdoindex + 5);
		}
		buffer.append(xpath);
		return buffer.toString();
	}

	/**
	 * Returns the map of a clone, so adding or removing its keys leaves this record unchanged,
	 * while stored lists and records stay shared.
	 */
	public HashMap getMap() throws CloneNotSupportedException {
		IServiceDataObject sdo = this.clone();
		return ((SDO) sdo).objects;
	}

	/**
	 * 获取指定 xPath 的对象
	 * 
	 * @param xpath
	 *            指定要获取的xPath对象
	 * @return Object 获取的对象
	 * 
	 */
	private Object _get(String xpath) {
		return objects.get(xpath);
	}

	/**
	 * 获取指定 xPath 的对象集
	 * 
	 * @param xpath
	 *            指定要获取的xPath对象集
	 * @return IServiceDataObject 获取的对象集
	 * 
	 */
	@Override
	public List<IServiceDataObject> getList(String xpath) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		List list = (List) get(xpath);
		if (list == null)
			return null;
		// The stored list must be a LinkedList; the caller gets a copy, so changing what it
		// contains does not alter the stored list.
		return (List) ((LinkedList) get(xpath)).clone();

	}

	/**
	 * 获取指定 xPath 的对象集
	 * 
	 * @param xpath
	 *            指定要获取的xPath对象集
	 * @return IServiceDataObject 获取的对象集
	 * 
	 */
	private List<IServiceDataObject> _getList(String xpath) {
		return (List) get(xpath);
	}

	/**
	 * Walks like get but creates missing lists; an index at or past the end appends obj and stays
	 * in the current record, otherwise it steps into the old record and replaces it with obj in
	 * the list.
	 */
	public void set_bak(String xpath, Object obj) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		String thePath = xpath;
		SDO sdo = this;
		int idx, idx1;
		String parentPath, index;

		while ((idx = thePath.indexOf('[')) != -1) {
			parentPath = thePath.substring(0, idx);
			List list = (List) sdo.get(parentPath);
			if (list == null) {
				list = new LinkedList();
				sdo._set(parentPath, list);
			}

			// 取index
			idx1 = thePath.indexOf(']', idx);
			index = thePath.substring(idx + 1, idx1);

			int index_ = Integer.parseInt(index);
			if (index_ >= list.size()) {
				list.add(obj);
			} else {
				sdo = (SDO) list.get(index_);
				list.set(index_, obj);
			}

			thePath = thePath.substring(idx1 + 1);
		}
		sdo._set(thePath, obj);
	}

	/**
	 * 设置指定 xPath 的对象
	 * 
	 * @param xpath
	 *            指定要设置的xPath
	 * @param obj
	 *            指定要设置的对象
	 * 
	 */
	@Override
	public void set(String xpath, Object obj) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		if (isArrayXpathWithNoIndex(xpath))
			xpath = dealXpath(xpath);
		_setNormal(xpath, obj);
	}

	private void _setArrayWithNoIndex(String xpath, Object obj) {
		int indexOf = xpath.indexOf("/sdo/");
		String arrayProfix = xpath.substring(0, indexOf);
		String reinitXpath = xpath.substring(indexOf);
		SDO sdo = _reinitSDO(reinitXpath, obj);
		List list = this.getList(arrayProfix);
		if (list == null)
			list = new LinkedList();
		list.add(sdo);
		_set(arrayProfix, list);
	}

	/**
	 * With one "/sdo/" left, the value is set directly; otherwise the text between the first two
	 * markers becomes a list key holding a recursively built record, so "/sdo/a/sdo/b" yields a
	 * "/sdo/a" list whose record has "/sdo/b" = obj.
	 */
	private SDO _reinitSDO(String xpath, Object obj) {
		SDO sdo = new SDO();
		if (isLastArray(xpath)) {
			sdo.set(xpath, obj);
		} else {
			int firstSDO = xpath.indexOf("/sdo/");
			int secondSdo = xpath.indexOf("/sdo/", firstSDO + 5);
			String arrayProfix = xpath.substring(firstSDO, secondSdo);
			xpath = xpath.substring(secondSdo);
			List list = this.getList(arrayProfix);
			if (list == null)
				list = new LinkedList();
			list.add(_reinitSDO(xpath, obj));
			sdo._set(arrayProfix, list);
		}
		return sdo;
	}

	/**
	 * True only for exactly one "/sdo/": "/sdo/a" is true, while "/sdo/a/sdo/b" and "a" are false.
	 */
	private boolean isLastArray(String xpath) {
		int count = 0;
		int index = 0;
		while ((index = xpath.indexOf("/sdo/")) != -1) {
			count++;
			xpath = xpath.substring(index + 5);
		}
		return (count == 1);
	}

	/**
	 * Only root-relative record paths qualify: "/sdoroot/a1/sdo/x" does, while "/sdo/x" (already
	 * inside a record) and "/sdoroot/a1[1]/sdo/x" do not.
	 */
	private boolean isArrayXpathWithNoIndex(String xpath) {
		return (xpath.indexOf("[") == -1) && (xpath.indexOf("/sdo/") != -1) && !xpath.startsWith("/sdo/");
	}

	/**
	 * Creates lists and records as needed; for "/sdoroot/a1[0]/sdo/a" on an empty object it stores
	 * a new list, adds one empty record at 0 and puts obj under "/sdo/a" in that record.
	 */
	private void _setNormal(String xpath, Object obj) throws NumberFormatException {
		String thePath = xpath;
		SDO sdo = this;
		int indexstart = -1;
		int indexend = -1;
		boolean flag = true;
		indexstart = thePath.indexOf("[");
		int length = thePath.length();
		outerLoop: while ((indexstart != -1)) {
			if (flag == true)
				flag = false;
			String parentPath = thePath.substring(0, indexstart);
			List list = (List) sdo.get(parentPath);
			if (list == null) {
				list = new LinkedList();
				sdo._set(parentPath, list);
			}
			indexend = thePath.indexOf("]", indexstart);
			int value = Integer.valueOf(thePath.substring(indexstart + 1, indexend));
			// When the path ends with this index, obj itself is inserted at that position and
			// later entries shift; an index beyond the list size throws IndexOutOfBoundsException.
			if (indexend == length - 1) {
				list.add(value, obj);
				break outerLoop;
			}
			if (value < list.size()) {
				sdo = (SDO) list.get(value);
			} else {
				// Pads the list with empty records up to the index and leaves sdo on the last one:
				// index 2 on an empty list adds records at 0, 1 and 2.
				int size = list.size();
				int indext = -1;
				if (!list.isEmpty()) {
					indext = size - 1;
				}
				for (int i = indext; i < value; i++) {
					indext++;
					sdo = new SDO();
					list.add(indext, sdo);
				}
			}
			flag = true;
			thePath = thePath.substring(indexend + 1);
			indexstart = thePath.indexOf("[");
			length = length - (indexend + 1);
		}
		// flag is false only after the break above, when obj has already gone into the list.
		if (!flag)
			return;
		sdo._set(thePath, obj);
	}

	private void _set(String path, Object obj) {
		objects.put(path, obj);
	}

	/**
	 * 添加指定指定 xPath 的对象
	 * 
	 * @param xpath
	 *            指定要添加到的xPath
	 * @param data
	 *            要添加的对象
	 * 
	 */
	@Override
	public void add(String xpath, IServiceDataObject data) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		// Without an index, data is appended to the list stored exactly under that key in this
		// record, which is created if absent; with an index, set inserts data at that position.
		if (xpath.indexOf("[") == -1) {
			List list = (List) _get(xpath);
			if (list == null) {
				list = new LinkedList();
			}
			list.add(data);
			_set(xpath, list);
		} else {
			set(xpath, data);
		}

	}

	/**
	 * 移除指定 xPath 的对象
	 * 
	 * @param xpath
	 *            要移除对象的xPath
	 * @return IServiceDataObject 移除的对象
	 * 
	 */
	public IServiceDataObject remove(String xpath) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		// The path must end with an index: for "/sdoroot/a1[0]/sdo/b[2]" the list at
		// "/sdoroot/a1[0]/sdo/b" is resolved, and its element 2 is removed and returned.
		int lastIndex = xpath.lastIndexOf('[');

		List list = _getList(xpath.substring(0, lastIndex));

		int indexOf = xpath.indexOf("]", lastIndex);
		int idx = Integer.parseInt(xpath.substring(lastIndex + 1, indexOf));

		return (IServiceDataObject) list.remove(idx);
	}

	/**
	 * 
	 * @return 克隆对象
	 */
	@Override
	public IServiceDataObject clone() throws CloneNotSupportedException {
		SDO copy = null;
		copy = (SDO) super.clone();
		// The map is copied but its values are not, so nested lists and records are shared with
		// the original.
		copy.objects = (HashMap) objects.clone();
		return copy;
	}

	/**
	 * Reuses the first child with a matching name, or adds one, for each slash-separated segment,
	 * stripping "[n]" from inner segments; the leaf gets text only for a non-null value.
	 */
	private Element initRoot(Element root, String xpath, Object value) {
		Element parentElement = root;
		Element currentElement = null;
		int index;
		while ((index = xpath.indexOf("/")) != -1) {
			String temp = xpath.substring(0, index);
			String nodeName = filterIndex(temp);
			currentElement = parentElement.element(nodeName);
			if (currentElement == null)
				currentElement = parentElement.addElement(nodeName);
			parentElement = currentElement;
			xpath = xpath.substring(index + 1);
		}
		currentElement = parentElement.element(xpath);
		if (currentElement == null)
			currentElement = parentElement.addElement(xpath);
		if (value != null) {
			currentElement.setText(String.valueOf(value));
		}
		return currentElement;

	}

	/**
	 * Drops every bracketed run along with its brackets, e.g. "a[1]b" becomes "ab".
	 */
	public static String filterIndex(String str) {
		BufferedReader reader = new BufferedReader(new StringReader(str));
		StringWriter out = new StringWriter();
		BufferedWriter writer = new BufferedWriter(out);
		char c;
		boolean skiped = false;
		try {
			// At end of input read() returns -1, which becomes char 0xFFFF; its byte cast is -1,
			// which ends the loop.
			while ((byte) (c = (char) reader.read()) != -1) {
				switch (c) {
				case '[': {
					skiped = true;
					break;
				}
				case ']': {
					skiped = false;
					continue;
				}
				}

				if (!skiped) {
					writer.write(c);
				}
			}

			writer.flush();
		} catch (Exception e) {
		} finally {
			try {
				writer.close();
				reader.close();
			} catch (IOException e) {
			}
		}
		return out.getBuffer().toString();
	}

	private Document createDocument() {
		Document doc = DocumentHelper.createDocument();
		Element root;
		root = doc.addElement("sdoroot");
		_iterator(root, this.objects, "");
		return doc;
	}

	private void _iterator(Element root, HashMap map, String parentPath) {
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();

		for (Map.Entry<String, Object> entry : entrySet) {

			String xpath = entry.getKey();
			xpath = parentPath + xpath;
			Object value = entry.getValue();
			if (value instanceof SDO) {
				SDO innerSDO = (SDO) value;
				HashMap oo = innerSDO.objects;
				_iterator(root, oo, xpath);
			} else if (value instanceof List) {
				List ll = (List) value;
				for (int i = 0; i < ll.size(); i++) {
					// Every list element must be an SDO; each record adds a new "sdo" child under
					// one shared array element, so a two-record list at "/sdoroot/list" yields a
					// list element with two sdo children.
					SDO record = (SDO) ll.get(i);
					if (xpath.startsWith("/sdoroot/"))
						xpath = xpath.substring(xpath.indexOf("/sdoroot/") + 9);
					else if (xpath.startsWith("/sdo/"))
						xpath = xpath.substring(xpath.indexOf("/sdo/") + 5);
					Element arrayElement = initRoot(root, xpath, null);
					Element recordElement = arrayElement.addElement("sdo");
					_iterator(recordElement, record.objects, parentPath);
				}
			} else {
				if (xpath.startsWith("/sdoroot/"))
					xpath = xpath.substring(xpath.indexOf("/sdoroot/") + 9);
				else if (xpath.startsWith("/sdo/"))
					xpath = xpath.substring(xpath.indexOf("/sdo/") + 5);
				initRoot(root, xpath, value);
			}

		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		Set<Map.Entry<String, Object>> entrySet = objects.entrySet();
		buffer.append("\n");
		buffer.append("******************SDO Start Content***********************");
		buffer.append("\n");
		for (Map.Entry entry : entrySet) {
			String xpath = (String) entry.getKey();
			Object value = entry.getValue();
			buffer.append(xpath + "=");
			buffer.append(value);
			buffer.append("\n");
		}
		buffer.append("******************SDO End Content***********************");
		buffer.append("\n");
		return buffer.toString();
	}

	/**
	 * Each "/sdo/" step takes record 0 of the list named by the text before it; the remaining text
	 * is then looked up in the last record reached.
	 */
	private Object getValue(String xpathwithsdo, SDO sdo) {
		Object value = null;
		String currentpath = xpathwithsdo;
		int beginIndex = 0;
		SDO currentsdo = sdo;
		while ((beginIndex = xpathwithsdo.indexOf("/sdo/")) != -1) {
			currentpath = xpathwithsdo.substring(0, beginIndex);
			List<IServiceDataObject> sdos = currentsdo.getList(currentpath);
			currentsdo = (SDO) sdos.get(0);
			xpathwithsdo = xpathwithsdo.substring(beginIndex + 5);
		}
		value = currentsdo.get(xpathwithsdo);
		return value;
	}

	public static void main(String... strings) {
		try {
			SDO sdo = new SDO();
			String xpath = "/sdoroot/A1/sdo/A2/sdo/a";
			String s = sdo.dealXpath(xpath);
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void set(String xpath, Object obj, Properties attrProps) {
		if (xpath != null)
			xpath = xpath.toLowerCase();
		this.set(xpath, obj);
	}

	public boolean isEmpty() {
		return objects.isEmpty();
	}

}
