/*
 * Translates a source xpath that may carry array indices, such as /a/b[2]/c, into the matching
 * destination xpath, using metadata ids as the link between the two structures. The source path is
 * stripped of indices and mapped to its id, and the id is mapped back to a destination path. When
 * several destination paths share that id, getSuitXpath picks one. If the source path had indices,
 * getDesXpathWithIndex walks the destination path and copies each array's index from the source
 * path, locating the source array through the reversed source array map.
 */
package com.dc.governance.metadata.impls.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class  MappingHelper {

	/**
	 * Source array metadata id to source array path; the reverse of the src map given to the
	 * constructor.
	 */
	private Map<String, String> src_path_mid_array_reverse;

	/**
	 * Destination array path to metadata id; its keys decide which destination segments get an
	 * index.
	 */
	private Map<String, String> des_mid_path_array;

	private Map<String, String> src_path_mid_normal;

	/**
	 * Destination metadata id to path. If two paths share an id, only one of them survives the
	 * reversal.
	 */
	private Map<String, String> des_mid_path_normal_reverse;
	
	private Map<String, String> des_mid_path_normal = null;
	
	private Map<String, String> src = null;

	public MappingHelper(Map<String, String> src, Map<String,String> src_path_mid_normal,
			Map<String, String> des, Map<String,String> des_mid_path_normal) {
		this.src_path_mid_array_reverse = new HashMap<String, String>();
		this.des_mid_path_array = new HashMap<String, String>();
		this.src_path_mid_normal = new HashMap<String, String>();
		this.des_mid_path_normal_reverse = new HashMap<String, String>();
		this.des_mid_path_array = des;
		this.src_path_mid_normal = src_path_mid_normal;
		this.des_mid_path_normal = des_mid_path_normal;
		this.des_mid_path_normal_reverse = _reverseMap(des_mid_path_normal);
		this.src = src;
		this.src_path_mid_array_reverse = _reverseMap(src);
	}

	/**
	 * Swaps keys and values. When values repeat, the key iterated last wins, and HashMap gives no
	 * fixed order.
	 */
	private Map<String, String> _reverseMap(Map<String, String> map) {
		Map<String, String> _reverse = new HashMap<String, String>();
		Set<Map.Entry<String, String>> entrySet = map.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String value = entry.getValue();
			_reverse.put(value, key);
		}
		return _reverse;
	}
	
	
	/**
	 * Removes every bracketed group, for example /a/b[1]/c[2] becomes /a/b/c. It expects each '['
	 * to have a closing ']' after it.
	 */
	public static String filterIndex(String str) {
		if(str.contains("[")) {
			StringBuffer result = new StringBuffer();
			int begin = 0;
			int end = 0;
			while((begin = str.indexOf("["))!=-1) { 
				end = str.indexOf("]",begin);
				result.append(str.substring(0, begin));
				str =  str.substring(end+1);
			}
			return result.append(str).toString();
		}
		return str;
	}
	
	
	/**
	 * Byte-level form of the same stripping: bytes from '[' through ']' are dropped, so
	 * /a/b[123]/c/d gives /a/b/c/d. When no '[' is present, the same instance is returned.
	 */
	public static BString filterIndex(BString str) {
		byte[] source = str.getBytes();
		if(!containIndex(source)) return str;
		
		InputStream in = new ByteArrayInputStream(source);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte currentChar = ' ' ;
		boolean beRecored = true;
		try {
			while((currentChar = (byte) in.read())!=-1) {
				switch(currentChar) {
				case '[':
					beRecored = false;
					break;
				case ']':
					beRecored = true;
					break;
				default:
					if(beRecored) out.write(currentChar);
				}
			}
			out.flush();
			out.close();
			in.close();
			return new BString(out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	   private static boolean containIndex(byte[] path) {
	        if (path != null) {
	            for(byte b : path) {
	                if(b=='[') return true;
	            }
	        }
	        return false;
	    }
	   
	/**
	 * Returns null when the id has no destination path. A path without brackets skips index
	 * insertion entirely.
	 */
	public String getDesXpath(String src_xpath_with_index) {
		String desXpath = "";
		String src_xpath_no_index = filterIndex(src_xpath_with_index);
		String mid = this.src_path_mid_normal.get(src_xpath_no_index);
		String des_xpath_no_index = this.des_mid_path_normal_reverse
				.get(mid);
		
		if (des_xpath_no_index == null) return null;
		
		if (src_xpath_with_index.indexOf("[") == -1) {
			desXpath = getSuitXpath(mid, src_xpath_with_index,
					des_xpath_no_index, false);
		} else {
			des_xpath_no_index = getSuitXpath(mid, src_xpath_with_index,
					des_xpath_no_index, true);
			desXpath = getDesXpathWithIndex(des_xpath_no_index,
					src_xpath_with_index);
		}
		return desXpath;
	}

	/**
	 * Picks among destination paths only when more than one shares the id. With indices, it takes
	 * the first path lying strictly under the destination array that matches the source's
	 * innermost array. Without indices, it takes the last path that is under no destination array.
	 * When nothing fits, the reversed-map choice stays.
	 */
	private String getSuitXpath(String mid, String src_xpath_with_index,
			String des_xpath_no_index, boolean withIndex) {
		String suitXpath = des_xpath_no_index;
		List<String> xpaths = getXpaths(mid);
		if (xpaths.size() > 1) {
			if (withIndex) {
				String srcArrayMid = getSourceArrayMid(src_xpath_with_index);
				String profixArrayXpath = getDesArrayXapth(srcArrayMid);
				for (String xpath : xpaths) {
					// The '/' check accepts /sdo/select/item/name under the prefix
					// /sdo/select/item but rejects a sibling such as /sdo/select/itemx.
					if (xpath.startsWith(profixArrayXpath)) {
						//处理例如/sdo/select/item和/sdo/select/item/name
						if (xpath.length() > profixArrayXpath.length()
								&& xpath.charAt(xpath.indexOf(profixArrayXpath)
								+ profixArrayXpath.length()) == '/') {
							suitXpath = xpath;
							break;
						}
					}
				}
			} else {
				for (String xpath : xpaths) {
					boolean suitable = true;
					Set<String> keys = this.des_mid_path_array.keySet();
					for (String key : keys) {
						if (xpath.startsWith(key)) {
							suitable = false;
							break;
						}
					}
					if (suitable) {
						suitXpath = xpath;
					}
				}
			}
		}
		return suitXpath;
	}

	/**
	 * Collects every destination path whose id equals mid, ignoring case; entries with null ids
	 * are skipped.
	 */
	private List<String> getXpaths(String mid) {
		List<String> xpaths = new LinkedList<String>();
		Set<Map.Entry<String, String>> entrySet = this.des_mid_path_normal
				.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String metadataid = entry.getValue();
			if (metadataid != null) {
				if (mid.equalsIgnoreCase(metadataid)) {
					xpaths.add(entry.getKey());
				}
			}
		}
		return xpaths;
	}

	/**
	 * Returns the first matching destination array path in iteration order, or "" when none
	 * matches.
	 */
	private String getDesArrayXapth(String arrayMid) {
		Set<Map.Entry<String, String>> entrySet = this.des_mid_path_array
				.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String mid = entry.getValue();
			if (arrayMid.equalsIgnoreCase(mid)) {
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * Uses the text before the last '[' with its indices removed. For /a/b[2]/c[3]/d, that text is
	 * /a/b[2]/c, which becomes /a/b/c.
	 */
	private String getSourceArrayMid(String srcXpathWithIndex) {
		int lastFlag = srcXpathWithIndex.lastIndexOf("[");
		String profix = srcXpathWithIndex.substring(0, lastFlag);
		profix  = filterIndex(profix);
		return this.src.get(profix);
	}

	/**
	 * For destination /x/list/name where /x/list is an array whose id leads back to source
	 * /a/items, source /a/items[4]/nm yields /x/list[4]/name. A path without '/' yields "".
	 */
	private String getDesXpathWithIndex(String des_xpat_no_index,
			String src_xpath_with_index) {
		StringBuffer buffer = new StringBuffer();
		String currentNodeName;
		String currentPath = "";
		int i;
		int nextSplit;

		while ((i = des_xpat_no_index.indexOf("/")) != -1) {
			nextSplit = des_xpat_no_index.indexOf("/", i + 1);
			if (nextSplit == -1) {
				nextSplit = des_xpat_no_index.length();
			}
			currentNodeName = des_xpat_no_index.substring(i, nextSplit);
			currentPath += currentNodeName;
			if (this.des_mid_path_array.containsKey(currentPath)) {
				String mid = this.des_mid_path_array.get(currentPath);
				int index = findIndex(
						this.src_path_mid_array_reverse.get(mid),
						src_xpath_with_index);
				currentNodeName += ("[" + index + "]");
			}
			buffer.append(currentNodeName);
			if (nextSplit == des_xpat_no_index.length()) {
				break;
			}
			des_xpat_no_index = des_xpat_no_index.substring(nextSplit);
		}
		return buffer.toString();
	}

	/**
	 * Compares the text before each '[' with the array path and strips non-matching groups as it
	 * goes. For /a/b/c and /a/b[2]/c[3]/d, /a/b fails, the string becomes /a/b/c[3]/d, and 3 is
	 * returned. Returns 0 when nothing matches.
	 */
	private int findIndex(String src_xpath_with_no_index,
			String src_xpath_with_index) {
		int index = 0;
		int _index_tag = 0;
		int _index_tag_end = 0;
		String profixBeforeTag;
		while ((_index_tag = src_xpath_with_index.indexOf("[")) != -1) {
			profixBeforeTag = src_xpath_with_index.substring(0, _index_tag);
			_index_tag_end = src_xpath_with_index.indexOf("]", _index_tag);
			if (profixBeforeTag.equalsIgnoreCase(src_xpath_with_no_index)) {
				String indexStr = src_xpath_with_index.substring(_index_tag + 1,
						_index_tag_end);
				index = Integer.parseInt(indexStr);
				break;
			}
			src_xpath_with_index = profixBeforeTag
					+ src_xpath_with_index.substring(_index_tag_end + 1);
		}
		return index;
	}
	
	public static void main(String[] args) {
		BString ss =  new BString("/a/b[123]/c/d");
		System.out.println(MappingHelper.filterIndex(ss));
	}
}
