/*
 * Loads functions.xml from the install root's metadata folder into a map from each entry's
 * "profix" attribute to either a class or a new instance of it. The expression engine uses this
 * map as its function namespaces. The instance is created and loaded on the first getInstance
 * call. Load failures are only logged, so the map may hold just the entries parsed before the
 * error, or none at all.
 */
package com.dc.governance.metadata.impls.expression;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class FunctionsConfig {

	private static MyLog logger = MyLogHelper.getFactory().getLog(FunctionsConfig.class);
	
	private static FunctionsConfig config;
	
	private Map<String, Object> functions = new HashMap<String,Object>();
	
	/**
	 * The declared exceptions do not arise here, because reload catches and logs every failure.
	 */
	public static FunctionsConfig getInstance() throws FileNotFoundException, DocumentException, ConfigException {
		if(config == null) {
			config = new FunctionsConfig();
			config.reload();
		}
		return config;
	}
	
	@SuppressWarnings("unused")
	private FunctionsConfig() {
		
	}
	
	private void reload() {
		String install_root = ESBConfig.getConfig().getInstallRoot();
		File functionConfig = new File(install_root+ File.separator + "metadata", "functions.xml");
		try {
			InputStream in = new FileInputStream(functionConfig);
			reload(in);
			
		} catch(Exception e) {
			logger.error(e);
		} 
	}
	
	private void reload(InputStream in) throws DocumentException, ConfigException {
			parse(in);
	}
	
	@SuppressWarnings("unchecked")
	private void parse(InputStream in) throws DocumentException, ConfigException {
		SAXReader reader = new SAXReader();
		// external entities and DTDs are never fetched
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = reader.read(in);
		Element root = doc.getRootElement();
		// Every child element of the root is treated as a function entry, whatever its tag name.
		List<Element> functions = root.elements();
		for(Element function : functions) {
			_parseFunctionElement(function);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void _parseFunctionElement(Element function) throws ConfigException {
		String profix = function.attributeValue("profix");
		String clazz = function.attributeValue("class");
		// isstatic defaults to "false"; only "true", in any case, registers the Class itself, and
		// any other value registers a new instance.
		String isStatic = function.attributeValue("isstatic", "false");
		// A blank profix or class ends the whole parse, and the entries registered before it
		// remain.
		if(profix == null || profix.trim().length() == 0) {
			throw new ConfigException("attribute named [profix] is null!");
		}
		
		if(clazz == null || clazz.trim().length() == 0) {
			throw new ConfigException("attribute named[clazz] is null!");
		}
		try {
			Class c = Class.forName(clazz);
			if(isStatic.equalsIgnoreCase("true")) {
				this.functions.put(profix, c);
				if(logger.isInfoEnabled()) {
					logger.info("add function "+c+" with profix "+ profix + " finish.");
				}
			} else {
				Object newInstance = c.newInstance();
				this.functions.put(profix, newInstance);
				if(logger.isInfoEnabled()) {
					logger.info("add function "+newInstance+" with profix "+ profix + " finish.");
				}
			}
		}  
		catch(Exception e) {
			e.printStackTrace();
			throw new ConfigException("check function configuration.",e);
		}	
	}
	
	/**
	 * Returns the internal map itself, and JEXLExpressionImpl adds its "default" entry directly
	 * into it.
	 */
	public Map<String, Object> getFunctions() {
		if(logger.isInfoEnabled()) {
			logger.info("functions is "+this.functions);
		}
		return functions;
	}
	
}
