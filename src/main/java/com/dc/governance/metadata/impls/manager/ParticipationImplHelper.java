/*
 * Generates, from file-based metadata, a participation implementation class, a service bean and
 * table SQL for one service and system. The setters store paths that createImplsByFile reads
 * later, so they must be called first; installPath starts from the com.dc.install_path system
 * property. creatServiceImpl configures ESBConfig for file storage, loads metadata, reads the
 * service-system struct into a shared field and dispatches on its type attribute. creatServiceSql
 * then uses that same struct to generate SQL once per table name recorded in tablename.Properties.
 */
package com.dc.governance.metadata.impls.manager;

import com.dc.governance.metadata.impls.generator.ParticipationGenerator;
import com.dc.governance.metadata.impls.parser.MetaDataManagerImpl;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.interfaces.exception.ReaderException;
import com.dc.governance.metadata.interfaces.generator.IParticipationGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaDataManager;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.parser.IMetaStructManager;
import com.dcfs.impls.esb.ESBConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ParticipationImplHelper {
	private String installPath = System.getProperty("com.dc.install_path");
	private static ParticipationImplHelper instance = null;
	private String sqlPath = "";
	private String tablenamePath = "";
	private String metaPath = "";
	private String implPath = "";
	private IMetaNode systemStruct = null;

	private IMetaStructManager structManager = MetaStructManagerImpl
			.getInstance();

	/**
	 * Lazily creates the single helper; every path setting lives on this shared instance, so all
	 * callers see the paths set by any one of them.
	 */
	public static ParticipationImplHelper getHelper() {
		if (instance == null) {
			synchronized (ParticipationImplHelper.class) {
				if (instance == null) {
					instance = new ParticipationImplHelper();
				}
			}
		}
		return instance;
	}
	
	public void setImplPath(String implPath) {
		this.implPath = implPath;
	}

	public void setMetaPath(String path) {
		this.metaPath = path;
	}
	
	public void setPath(String path) {
		this.installPath = path;
	}
	
	public void setSqlPath(String sqlpath) {
		this.sqlPath = sqlpath;
	}

	public void setTablenamePath(String tablenamePath) {
		this.tablenamePath = tablenamePath;
	}


	/**
	 * 直接从file读文件
	 * @param serviceID
	 * @param systemID
	 * @param destDir
	 * @param type
	 * @param flag true时实现类名为serviceID，否则为serviceID_systemIDImpl
	 */

	public void createImplsByFile(String serviceID, String systemID, String destDir, int type, boolean flag) {
		
        // Errors are printed and swallowed; the method returns normally either way.
        try {
			this.creatServiceImpl(serviceID, systemID, destDir, type, flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	private void creatServiceImpl(String serviceID, String systemID, String destDir, int type, boolean flag) {
		// Each exception here is printed and swallowed. SQL generation runs after this try block,
		// so it still runs when an earlier step fails.
		try {
			
			// 通过文件初始化metadata
			ESBConfig.setRoot(installPath);
			ESBConfig config = ESBConfig.getConfig();
			config.setPoperValue("install_root", installPath);
			config.setPoperValue("data.store.type", "file");
			config.setPoperValue("node.type", "2");
			// The compile classpath is the lib directory beside the install root: /opt/esb/home
			// gives /opt/esb/lib.
			config.setPoperValue("metadata.compile.classpath", new File(
					installPath).getParent()
					+ File.separatorChar + "lib");
			config.setPoperValue("destDir", destDir);
			// metadataPath is set only when a non-empty metaPath was given; otherwise any earlier
			// config value stays.
			if (metaPath != null && metaPath.length() > 0) {
				config.setPoperValue("metadataPath", metaPath);
			}
			config.setPoperValue(
					"metadata.compile.jarnames",
					"message-server-1.0;esb_all;esb_all-1.0;esb_metadata;esb_metadata-1.0;esb_SG;esb_SG-1.0;esb_sdo;esb_sdo-1.0;Runtime-1.0;esb_log;esb_log-1.0;antlr-4.5.1-complete;hibernate-jpa-2.0-api-1.0.1.Final");
			try {
				IMetaDataManager metaManager = MetaDataManagerImpl.getInstance();
				metaManager.loadMetaData();

			} catch (ReaderException e) {
				e.printStackTrace();
			}
			ServiceBeanCompileHelper bean = ServiceBeanCompileHelper.getHelper();
			String implname = "";
			bean.setMetaPath(metaPath);
			bean.setBoolean(true);
			bean.setFlag(flag);
			this.systemStruct = structManager.getServiceSystemMetaStruct(
					serviceID, systemID);//从读文件直接读

			IParticipationGenerator participat = new ParticipationGenerator();
			// When flag is true the class is named after serviceID alone, such as S01; otherwise
			// S01 with system SYS becomes S01_SYSImpl.
			if (flag) {
				implname = serviceID;
			} else {
				implname = serviceID + "_" + systemID + "Impl";
			}
			participat.init(systemStruct, null, implname, implPath);
			Properties prop = null;
			
			if (systemStruct.getAttributes() != null) {
				prop = systemStruct.getAttributes();
				// Only the type values Add, Update, Query and Detail generate code; any other
				// value generates nothing here but is still passed on to the bean helper.
				if (prop.getProperty("type").equals("Add")) {
					participat.Addgenerator();
				} else if (prop.getProperty("type").equals("Update")) {
					participat.Updategenerator();
				} else if (prop.getProperty("type").equals("Query")) {
					participat.Querygenerator();
				} else if (prop.getProperty("type").equals("Detail")) {
					participat.QueryDetailgenerator();
				}
			}
			
			bean.setType(prop.getProperty("type"));
			bean.createBeanByFile(serviceID, systemID, destDir);

		} catch (Exception e) {
			e.printStackTrace();
		}
		this.creatServiceSql(serviceID, systemID, this.sqlPath, type, this.systemStruct);

	}

	
	private void creatServiceSql (String serviceID, String systemID, String sqlPath, int type, IMetaNode systemStruct) {
		Properties prop = new Properties();
		boolean flag = false;
		InputStream tablein = null;
		OutputStream out = null;
		// tablename.Properties in tablenamePath records which tables already have SQL; it is
		// created empty when missing so the load below succeeds.
		File file = new File(this.tablenamePath + File.separator + "tablename" +".Properties");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			tablein = new BufferedInputStream(new FileInputStream(file));
			prop.load(tablein);
			Enumeration en = prop.propertyNames();
			String strKey = "";
			Properties attributes = systemStruct.getAttributes();
			String tablename = attributes.getProperty("tablename");
			// Only keys are compared; the stored value is just the marker text tablename.
			while (en.hasMoreElements()) {
				strKey = (String) en.nextElement();
				if (strKey.equals(tablename)) {
					flag = true;
					break;
				}
			}
			// For a table not yet recorded, SQL is generated and the table is added. The file is
			// opened for append and store writes the whole property set, so earlier keys repeat in
			// the file; a later load collapses them to one entry each.
			if (!flag) {
				IParticipationGenerator participat = new ParticipationGenerator();
				participat.init(systemStruct);
				participat.createSql(sqlPath, type, tablename);
				out = new FileOutputStream(file, true);
				prop.setProperty(tablename, "tablename");
				prop.store(out, "Update " + tablename + " name");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (tablein != null) {
					tablein.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	
}
