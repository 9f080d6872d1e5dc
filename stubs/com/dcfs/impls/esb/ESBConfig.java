package com.dcfs.impls.esb;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the bus node's configuration: the install root and the values set at run time.
 */
public class ESBConfig {

	private static final ESBConfig config = new ESBConfig();

	private volatile String root;

	private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

	public static ESBConfig getConfig() {
		return config;
	}

	public static void setRoot(String root) {
		config.root = root;
	}

	/**
	 * The stand-in reads no configuration file, so there is nothing to re-read.
	 */
	public void reload() {
	}

	public String getInstallRoot() {
		if (root != null)
			return root;
		String path = System.getProperty("com.dc.install_path");
		return path != null ? path : System.getProperty("user.dir");
	}

	/**
	 * 1 = in (channel side), 2 = out (provider side); 1 when unset.
	 */
	public int getNodeType() {
		try {
			return Integer.parseInt(getProperty("node.type").trim());
		} catch (Exception e) {
			return 1;
		}
	}

	public String getProperty(String key) {
		return key == null ? null : values.get(key);
	}

	public String getProperty(String key, String def) {
		String value = getProperty(key);
		return value != null ? value : def;
	}

	public void setPoperValue(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}
}
