/*
 * Rewrites namespace prefixes in xpath keys so that a prefix used in the incoming message becomes
 * the prefix the interface binds to the same namespace URI. The constructor turns both declaration
 * sets into prefix-to-URI tables (filter) and URI-to-prefix tables (reverse). filterXpathWithAlias
 * is the entry point: it acts only when shouldMapping finds a URI whose prefixes differ. It
 * rewrites each path with mappingXpath and caches the result in xpathMapping.
 */
package com.dc.governance.metadata.impls.runtime;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMLNameSapceMapping {

	private Properties resverpkgns;
	private Properties resverIinterns;
	private Properties pkgns;
	private Properties interns;
	// 存放所有xpath路径的映射
	private Properties xpathMapping = new Properties();

	/**
	 * Either argument may be null; shouldMapping then returns false and paths pass through
	 * unchanged.
	 */
	public XMLNameSapceMapping(Properties pkgNameSpace,
			Properties interNameSpace) {
		this.pkgns = filter(pkgNameSpace);
		this.interns = filter(interNameSpace);
		this.resverpkgns = reverse(pkgNameSpace);
		this.resverIinterns = reverse(interNameSpace);
	}

	/**
	 * Keys lose everything up to ':', so xmlns:ns1=urn:x yields urn:x -> ns1. If two prefixes
	 * share a URI, only one of them survives.
	 */
	private Properties reverse(Properties pro) {
		Properties resPro = null;
		if (pro != null) {
			resPro = new Properties();
			Set<Map.Entry<Object, Object>> set = pro.entrySet();
			for (Map.Entry<Object, Object> entry : set) {
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				key = key.substring(key.indexOf(":") + 1);
				resPro.setProperty(value, key);
			}
		}
		return resPro;
	}

	// xmlns:ns2=""
	private Properties filter(Properties pro) {
		Properties newPro = null;
		if (pro != null) {
			newPro = new Properties();
			Set<Map.Entry<Object, Object>> set = pro.entrySet();
			for (Map.Entry<Object, Object> entry : set) {
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				key = key.substring(key.indexOf(":") + 1);
				newPro.setProperty(key, value);
			}
		}
		return newPro;
	}

	/**
	 * Maps a message prefix to its URI, then that URI to the interface prefix; it is called only
	 * for prefixes that pkgns declares.
	 */
	private String mapping2InterAlias(String pkgAlias) {
		String alias = "";
		String url = pkgns.getProperty(pkgAlias);
		// 反过来查找
		alias = resverIinterns.getProperty(url);
		return alias;
	}

	/**
	 * 根据传入报文xml的名称空间和接口xml的名称空间来判断是否允许进行名称空间部分的匹配
	 */
	private boolean shouldMapping() {
		// Example: message ns1=urn:x and interface ns2=urn:x differ, so this returns true; a URI
		// missing on the interface side also counts as different.
		if (pkgns == null || interns == null
				|| (pkgns != null && pkgns.size() == 0)
				|| (interns != null && interns.size() == 0)) {
			return false;
		} else {
			Enumeration<Object> enm = resverpkgns.keys();
			while (enm.hasMoreElements()) {
				String url = (String) enm.nextElement();
				if (!resverpkgns.getProperty(url).equals(
						resverIinterns.getProperty(url))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 给定一组xpath路径，对于那些需要进行别名匹配的xpath，通过查找到的别名对应的url地址在通过url地址找到对应的别名(两边可以是两个不同的
	 * 别名，即实时报文和接口报文中的别名部分可以是不一样的)，然后将新的别名与原来的xpath进行配对
	 * 
	 * @param values
	 * @return
	 */
	public Map<String, Object> filterXpathWithAlias(Map<String, Object> values) {
		if (shouldMapping()) {
			Map<String, Object> temp = new HashMap<String, Object>();
			Set<Map.Entry<String, Object>> entrySet = values.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				String xpath = entry.getKey();
				// 先从Properties中查找对应的映射
				String mappingXpath = xpathMapping.getProperty(xpath);
				if (mappingXpath == null) {
					mappingXpath = mappingXpath(xpath);
					xpathMapping.setProperty(xpath, mappingXpath);
				}
				temp.put(mappingXpath, entry.getValue());
			}
			// When mapping applies, a new map is returned; otherwise the method returns the
			// argument itself.
			values = temp;
		}
		return values;
	}

	/**
	 * 给定url在两边的别名映射关系中是否一一对应
	 */
	private boolean equal(String url) {
		String aliasI = resverIinterns.getProperty(url);
		String aliasP = resverpkgns.getProperty(url);
		// Returns false only when both sides declare the URI with different prefixes; a prefix
		// missing on either side counts as equal.
		if ((aliasI != null && aliasP != null)
				&& (aliasI == null || aliasP == null || !aliasI
						.equals(aliasP))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 对一条xpath路径进行处理，将其中那些需要进行别名匹配的xpath替换成实际接口报文中的别名
	 */
	@SuppressWarnings("unchecked")
	private String mappingXpath(String xpath) {
		if (xpath.contains(":")) {
			LinkedList<String> aliasInXpath = new LinkedList<String>();
			char[] chars = xpath.toCharArray();
			StringBuilder buffer = new StringBuilder();
			for (int index = 0; index < chars.length; index++) {
				char c = chars[index];
				switch (c) {
				case ':':
					// Example: for /ns1:a/ns1:b, the first ':' sees buffer /ns1 and takes ns1.
					// After the clear, the second ':' sees a/ns1 and takes ns1 again. A ':' itself
					// is never appended.
					int flag = buffer.lastIndexOf("/");
					// 别名
					String alias = buffer.substring(flag + 1);
					if (pkgns.getProperty(alias) != null
							&& !equal(pkgns.getProperty(alias))) {
						aliasInXpath.add(alias);
						buffer.delete(0, buffer.length());// 将StringBuilder中的值清空，以便于下一个别名的获取
					}
					break;
				default:
					buffer.append(c);
				}
			}
			StringBuilder regex = new StringBuilder();
			for (String alias : aliasInXpath) {
				// Every occurrence of each whole prefix is rewritten in one pass, not only the one
				// found.
				regex.append(regex.length() == 0 ? "" : "|").append(
						Pattern.quote(alias));
			}
			if (regex.length() > 0) {
				Matcher matcher = Pattern.compile(
						"(?<![\\w.\\-])(" + regex + "):").matcher(xpath);
				StringBuffer result = new StringBuffer();
				while (matcher.find()) {
					matcher.appendReplacement(result, Matcher
							.quoteReplacement(this.mapping2InterAlias(matcher
									.group(1)) + ":"));
				}
				matcher.appendTail(result);
				xpath = result.toString();
			}
		}
		return xpath;
	}
}
