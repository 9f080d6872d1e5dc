package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.ServiceBeanGenerator;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IServiceBeanGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the service beans of one service and system with ServiceBeanGenerator, from the
 * service-system structure, and compiles them into one jar.
 */
public class ServiceBeanCompileHelper {
	private static MyLog log = MyLogHelper.getFactory().getLog(ServiceBeanCompileHelper.class);

	private static final String BEAN_PACKAGE = "com.dcits.saturn.runtime.impl.metadata.runtime";

	private static ServiceBeanCompileHelper instance = new ServiceBeanCompileHelper();

	private String metaPath = "";

	/**
	 * true writes the JPA annotations into the beans.
	 */
	private boolean persistence = false;

	/**
	 * true names the implementation serviceID, otherwise serviceID_systemIDImpl.
	 */
	private boolean flag = false;

	/**
	 * The participation type of the service-system root: Add, Update, Query or Detail.
	 */
	private String type;

	public static ServiceBeanCompileHelper getHelper() {
		return instance;
	}

	public void setMetaPath(String metaPath) {
		this.metaPath = metaPath;
	}

	public void setBoolean(boolean persistence) {
		this.persistence = persistence;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Writes Request&lt;impl&gt;Bean and Response&lt;impl&gt;Bean from the request and response
	 * parts of the service-system structure and compiles them into &lt;impl&gt;Bean.jar under
	 * destDir.
	 */
	public void createBeanByFile(String serviceID, String systemID, String destDir)
			throws LoadException, GenerationException, JavaCompilerException, IOException {
		if (metaPath != null && metaPath.length() > 0) {
			ESBConfig.getConfig().setPoperValue("metadataPath", metaPath);
		}
		IMetaNode systemStruct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct(serviceID, systemID);
		String implName = flag ? serviceID : serviceID + "_" + systemID + "Impl";

		List<String> names = new ArrayList<String>();
		for (IMetaNode part : systemStruct.getChildren()) {
			String partName = part.getMetaNodeName();
			String beanName = Character.toUpperCase(partName.charAt(0)) + partName.substring(1) + implName + "Bean";
			ServiceBeanGenerator generator = new ServiceBeanGenerator();
			generator.setFlag(persistence);
			generator.init(part, null, beanName);
			generator.generator();
			names.add(beanName);
		}
		if (log.isDebugEnabled())
			log.debug("compile beans " + names + " of type " + type);
		JavaCompiler.compileAll(names, BEAN_PACKAGE, destDir == null ? IServiceBeanGenerator.JAR_PATH : destDir,
				implName + "Bean");
	}
}
