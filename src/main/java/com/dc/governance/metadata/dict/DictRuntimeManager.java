/*
 * Translates a value from one dictionary to another using properties-style files named
 * "source_dest.properties" in the install root's metadata/dict directory. The first lookup for a
 * pair reads its file into a HashMap cached in dicMap. When no file exists for the opposite
 * direction, the inverted map is cached for that direction too. Lookups and loads lock on the
 * class object, and reload empties the cache so the files are read again on next use.
 */
package com.dc.governance.metadata.dict;

import com.dc.sg.interfaces.ISession;
import com.dc.sg.interfaces.dict.IDictItem;
import com.dc.sg.interfaces.dict.IDictRuntimeManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 *运行时映射字典工具，首次访问某对字典时装载其映射文件。
 * 
 */
class DictRuntimeManager implements IDictRuntimeManager {
	/**
	 * Keys are file names such as "a_b.properties"; values map source values to destination
	 * values.
	 */
	private HashMap dicMap = new HashMap();

	public DictRuntimeManager() {

	}

	public String map(IDictItem dictItem, String destDictId) {
		return map(dictItem.getDictId(), dictItem.getItemId(), destDictId);
	}

	public void clear(ISession session) {

	}

	public void init(ISession session) {

	}

	public void reload() {
		synchronized (DictRuntimeManager.class) {
			dicMap.clear();
		}
	}

	@Override
	public String map(String srcDictId, String runtimeValue, String destDictId) {
		String fileKey = getFileName(srcDictId, destDictId);
		HashMap valueMap;
		synchronized (DictRuntimeManager.class) {
			valueMap = (HashMap) dicMap.get(fileKey);
		}

		// 同步锁装载字典
		if (valueMap == null) {
			// The second check under the lock means two threads that miss together load the file
			// only once.
			synchronized (DictRuntimeManager.class) {
				valueMap = (HashMap) dicMap.get(fileKey);
				if (valueMap == null)
					valueMap = loadMap(srcDictId, destDictId);
			}
		}

		// 映射数据
		if (valueMap != null) {
			// With {01=A, default=Z}, "01" gives "A" and "02" gives "Z"; without a default entry,
			// "02" is returned unchanged.
			if (valueMap.containsKey(runtimeValue))
				return (String) valueMap.get(runtimeValue);
			else if (valueMap.containsKey("default"))
				return (String) valueMap.get("default");
			return runtimeValue;
		}
		return null;
	}

	/*
	 * 读取一个映射文件，同时登记正向与反向映射
	 */
	private HashMap loadMap(String dicName1, String dicName2) {
		HashMap ret = null;
		String fileKey1 = getFileName(dicName1, dicName2);
		String fileKey2 = getFileName(dicName2, dicName1);
		String path = getDicPath();

		File f = new File(path, fileKey1);
		File f2 = new File(path, fileKey2);

		// A pair can be mapped when either direction's file exists; when neither exists, a
		// RuntimeException is thrown.
		if (!f.exists() && !f2.exists())
			throw new RuntimeException("未找到字典：" + dicName1 + "与" + dicName2 + "的映射，在路径：" + path);

		HashMap map1to2 = new HashMap();
		HashMap map2to1 = new HashMap();
		boolean b1to2 = f.exists();

		BufferedReader br = null;
		FileReader fr = null;
		try {
			if (b1to2)
				fr = new FileReader(f);
			else
				fr = new FileReader(f2);
			br = new BufferedReader(fr);

			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#"))// 注释
					continue;
				int idx = line.indexOf("=");
				if (idx == -1)
					continue;

				// Splits at the first '=' without trimming around it, so "a=b=c" maps "a" to
				// "b=c"; in each map a later duplicate overwrites an earlier one.
				String key = line.substring(0, idx);
				String value = line.substring(idx + 1);
				if (key != null && value != null) {
					map1to2.put(key, value);
					map2to1.put(value, key);
				}
			}

			if (b1to2) {
				dicMap.put(fileKey1, map1to2);
				if (!f2.exists())// 不存在反向映射文件时，使用反向解析结果
					dicMap.put(fileKey2, map2to1);
				ret = map1to2;
			} else {
				// Only the reverse file exists, so its lines read from destination to source;
				// their inversion answers the requested direction.
				dicMap.put(fileKey2, map1to2);
				dicMap.put(fileKey1, map2to1);
				ret = map2to1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("读取字典文件错误：" + (b1to2 ? fileKey1 : fileKey2));
		} finally {
			if (fr != null)
				try {
					fr.close();
				} catch (IOException e) {
				}
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
				}
		}
		return ret;
	}

	private String getDicPath() {
		String deployPath = ESBConfig.getConfig().getInstallRoot();
		return deployPath + File.separator + "metadata" + File.separator + "dict";
	}

	private String getFileName(String dicName1, String dicName2) {
		return dicName1 + "_" + dicName2 + ".properties";
	}

	public static void main(String[] args) {
		System.setProperty("com.dc.esb.deploy_path", "d:\\teststore\\");
		IDictRuntimeManager df = new DictRuntimeManager();
		String mapValue = df.map("tipsdict", "aaa", "brdict");
		System.out.println(" ==== mapValue:" + mapValue);
	}

}
