/*
 * Holds metadata settings read from conf.properties in a metadata folder, falls back to the
 * ESB-wide configuration for keys that are missing or empty, and picks the data store
 * implementation named by "data.store.type". One instance is built lazily, loaded once, and
 * shared. A failed first load is printed and the instance is still published with no local
 * properties, so getProperty then answers only from the ESB configuration. The chosen data store
 * is cached on the instance after the first call that picks one.
 */
package com.dc.governance.metadata.impls.config;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.store.ClassLoaderStore;
import com.dc.governance.metadata.impls.store.DBStoreImpl;
import com.dc.governance.metadata.impls.store.FileStore;
import com.dc.governance.metadata.interfaces.config.IConfig;
import com.dc.governance.metadata.interfaces.exception.LoadConfigException;
import com.dc.governance.metadata.interfaces.store.IDataStore;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config implements IConfig {
	
	private static MyLog log = MyLogHelper.getFactory().getLog(Config.class);
	
	private Properties pro = new Properties();
	
	private IDataStore dataStore;
	
	private static volatile IConfig conf;

	
	private Config() {
	}
	
	/**
	 * Double-checked locking on the volatile field, so only one thread builds and loads the
	 * instance, and later reads skip the lock.
	 */
	public static IConfig getInstance() {
		if(conf == null) {
			synchronized(Config.class) {
				if(conf == null) {
					Config c = new Config();
					try {
						c.reload();
					} catch(LoadConfigException e) {
						e.printStackTrace();
					}
					conf = c;
				}
			}
		}
		return conf;
	}
	
	@Override
	public String getProperty(String key) {
		String property = this.pro.getProperty(key);
		// An empty value counts as absent, so a key set to nothing locally still takes the ESB
		// value.
		if(property == null || property.equals("")) {
			property = ESBConfig.getConfig().getProperty(key);
		}
		return property;
	}

	@Override
	public void reload() throws LoadConfigException {
		InputStream in = null;
		try {
			// The file is <installRoot>/metadata/conf.properties; if it does not exist no stream
			// is opened and the current properties stay as they were.
			File metaConfFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "metadata", "conf.properties");
			if(metaConfFile.exists()) {
				in = new FileInputStream(metaConfFile);
			}
			if(in != null) {
				// Clearing before loading drops keys removed from the file; it happens only when a
				// stream was actually opened.
				this.pro.clear();
				this.pro.load(in);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new LoadConfigException(e);
		}
		finally {
			try {
				if(in != null ) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("load config named conf.properties finished...");
		}
	}
	
	@Override
	public IDataStore getDataStore() {
		if(this.dataStore != null) {
			return this.dataStore;
		}
		try {
			String dataStoreImpl = this.getProperty("data.store.type");
			// Unset or empty means the database store, "classLoader" in any case means
			// ClassLoaderStore, and any other value, such as "file" or "xyz", means FileStore.
			if(dataStoreImpl == null || dataStoreImpl.length() == 0) {
				dataStoreImpl = "db";
				this.dataStore = DBStoreImpl.getInstance();
			}
			else {
				if(dataStoreImpl.equalsIgnoreCase("classLoader")) {
					this.dataStore = ClassLoaderStore.getInstance();
				}
				else {
					this.dataStore = FileStore.getInstance();
				}
			}
			if(log.isDebugEnabled()) {
				log.debug("data.store.type is " + dataStoreImpl);
			}
		} catch(Exception e){
			log.error(e);
		}
		
		return this.dataStore;
	}

	@Override
	public void reload(String parentPath) throws LoadConfigException {
		// The copy under parentPath wins; the install-root copy is used only when it is absent,
		// and with neither the properties are left unchanged.
		File confFile = new File(parentPath + File.separator + "metadata", "conf.properties");
		InputStream in = null;
		try {
			if(confFile.exists()) {
				in = new FileInputStream(confFile);
			}
			else {
				File metaConfFile = new File(ESBConfig.getConfig().getInstallRoot() + File.separator + "metadata", "conf.properties");
				if(metaConfFile.exists()) {
					in = new FileInputStream(metaConfFile);
				}
			}
			if(in != null) {
				this.pro.clear();
				this.pro.load(in);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new LoadConfigException(e);
		}
		finally {
			try {
				if(in != null ) {
					in.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("load config named conf.properties finished...");
		}
	}
}
