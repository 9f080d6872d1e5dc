/*
 * Lazily creates one shared instance that loads a MyBatis configuration from Configuration.xml
 * under the ESB install root. It turns a mapped statement id and its parameters into SQL text.
 * Outside production mode, every getSQL call rereads the configuration first, so mapper changes
 * are picked up without a restart.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dcfs.impls.esb.ESBConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

public class SQLGenerator {
	private static SQLGenerator sqlGenerator = null;
	private Configuration configuration = null;
	private boolean isProductionMode;

	private SQLGenerator() {
		reload();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static SQLGenerator getInstance() {
		if (sqlGenerator == null) {
			sqlGenerator = new SQLGenerator();
		}

		return sqlGenerator;
	}

	/**
	 * Load errors are only printed. configuration then keeps its earlier value, which is null on
	 * the first load, so getSQL fails with GenerationException.
	 */
	private void reload() {
		InputStream is = null;
		try {
			isProductionMode = "true".equalsIgnoreCase(ESBConfig.getConfig()
					.getProperty("production.mode"));
			String configfile = ESBConfig.getConfig().getInstallRoot()
					+ "/Configuration.xml";
			is = new FileInputStream(configfile);
			if (is == null) {
				throw new GenerationException(
						"Resource file does not found :" + configfile + " "
								+ SQLGenerator.class);
			}
			SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
			Reader reader = new InputStreamReader(is);
			// ${installRoot} in Configuration.xml names the install root, e.g. in mapper urls.
			Properties variables = new Properties();
			variables.setProperty("installRoot", ESBConfig.getConfig().getInstallRoot());
			SqlSessionFactory sf = builder.build(reader, variables);
			configuration = sf.getConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getSQL(String queryID, Map<String, String> params)
			throws GenerationException {
		String sql;

		// A null configuration fails at once, before any reload is tried.
		if (configuration == null) {
			throw new GenerationException("sql configuration is null.");
		}
		if (!isProductionMode) {
			reload();
		}
		MappedStatement ms = configuration.getMappedStatement(queryID);

		// MyBatis resolves the dynamic SQL against params and returns the statement text with its
		// placeholders.
		BoundSql sql1 = ms.getBoundSql(params);
		sql = sql1.getSql();
		return sql;
	}
	
	/**
	 * Runs one sample lookup with empty parameters and prints the SQL.
	 */
	public static void main(String[] args) {
		try{			
			Map params = new HashMap();
			
            String sql=SQLGenerator.getInstance().getSQL("BusiUnionQueryCorpSign", params);
            System.out.println(" sql:"+sql);

		}catch(Exception e){
			
		}
		
		System.out.println(" ===== over ==== ");
	}

}
