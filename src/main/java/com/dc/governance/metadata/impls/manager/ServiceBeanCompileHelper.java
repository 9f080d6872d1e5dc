package com.dc.governance.metadata.impls.manager;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.generator.ServiceBeanGenerator;
import com.dc.governance.metadata.impls.parser.MetaStructManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.exception.LoadException;
import com.dc.governance.metadata.interfaces.generator.IServiceBeanGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the service beans of one service and system with ServiceBeanGenerator, from the
 * service-system structure, adds what the generated participation service asks of them (the
 * IServiceBean that carries them, pageNumber() for a query) and compiles them into one jar.
 */
public class ServiceBeanCompileHelper {
	private static MyLog log = MyLogHelper.getFactory().getLog(ServiceBeanCompileHelper.class);

	private static final String BEAN_PACKAGE = "com.dcits.saturn.runtime.impl.metadata.runtime";

	/**
	 * Rows of one page of a query until the caller sets pageNumber on the request bean.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * One shared instance: metaPath, persistence, flag and type set by one caller stay in force
	 * for every later call until set again.
	 */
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
	 * parts of the service-system structure, and &lt;impl&gt;Bean, the IServiceBean that carries
	 * them, and compiles them into &lt;impl&gt;Bean.jar under destDir.
	 */
	public void createBeanByFile(String serviceID, String systemID, String destDir)
			throws LoadException, GenerationException, JavaCompilerException, IOException {
		// A null or empty metaPath keeps the configured metadataPath. A set one goes into the
		// process-wide ESBConfig, and it must be set before the structure is read.
		if (metaPath != null && metaPath.length() > 0) {
			ESBConfig.getConfig().setPoperValue("metadataPath", metaPath);
		}
		IMetaNode systemStruct = MetaStructManagerImpl.getInstance().getServiceSystemMetaStruct(serviceID, systemID);
		// For serviceID S1 and systemID SYS1 this gives S1_SYS1Impl, or S1 when flag is true.
		String implName = flag ? serviceID : serviceID + "_" + systemID + "Impl";
		// Null when the root names no table; the parts then keep whatever table they name
		// themselves.
		String tablename = systemStruct.getAttributes().getProperty("tablename");

		List<String> names = new ArrayList<String>();
		for (IMetaNode part : systemStruct.getChildren()) {
			String partName = part.getMetaNodeName();
			// A part named request gives RequestS1_SYS1ImplBean. These names match what
			// writeServiceBean refers to only for parts named request and response. A part name
			// must not be empty.
			String beanName = Character.toUpperCase(partName.charAt(0)) + partName.substring(1) + implName + "Bean";
			// ServiceBeanGenerator reads the table of the JPA annotations from the part it is given,
			// while the structure names it on the root.
			if (tablename != null && part.getAttributes().getProperty("tablename") == null)
				part.getAttributes().setProperty("tablename", tablename);
			ServiceBeanGenerator generator = new ServiceBeanGenerator();
			generator.setFlag(persistence);
			generator.init(part, null, beanName);
			generator.generator();
			// Runs after generator() because it edits the source file just written. Any case of
			// "request" matches.
			if ("Query".equals(type) && "request".equalsIgnoreCase(partName))
				addPageNumber(beanName);
			names.add(beanName);
		}
		// Written after the loop; it only refers to the request and response beans by name, so it
		// needs no generated part.
		writeServiceBean(implName);
		// This name is also the name of the jar, S1_SYS1ImplBean.jar.
		names.add(implName + "Bean");
		if (log.isDebugEnabled())
			log.debug("compile beans " + names + " of type " + type);
		// A null destDir falls back to IServiceBeanGenerator.JAR_PATH.
		JavaCompiler.compileAll(names, BEAN_PACKAGE, destDir == null ? IServiceBeanGenerator.JAR_PATH : destDir,
				implName + "Bean");
	}

	/**
	 * The generated query service reads the page size from the request bean's pageNumber().
	 */
	private void addPageNumber(String beanName) throws IOException {
		File source = new File(JavaCompiler.getSourcepath(), beanName + ".java");
		String text = new String(Files.readAllBytes(source.toPath()), "utf-8");
		// The last closing brace is taken as the end of the class, and the members go in just
		// before it.
		int end = text.lastIndexOf('}');
		// @Transient keeps pageNumber out of the JPA mapping when the bean carries persistence
		// annotations. The setter name is written as it stands.
		String members = (persistence ? "\r\n @Transient" : "") + "\r\n private int pageNumber = " + PAGE_SIZE + ";"
				+ "\r\n public int pageNumber(){\r\n return pageNumber;\r\n }"
				+ "\r\n public void setpageNumber(int pageNumber){\r\n this.pageNumber=pageNumber;\r\n }\n";
		Files.write(source.toPath(), (text.substring(0, end) + members + text.substring(end)).getBytes("utf-8"));
	}

	/**
	 * Writes &lt;impl&gt;Bean, the service bean that the generated service and the bean
	 * (de)serializers get: it carries the request and the response bean of one call.
	 */
	private void writeServiceBean(String implName) throws IOException {
		String request = "Request" + implName + "Bean";
		String response = "Response" + implName + "Bean";
		MySelfWriter writer = new MySelfWriter(new File(JavaCompiler.getSourcepath(), implName + "Bean.java"), false);
		try {
			writer.write("package " + BEAN_PACKAGE + ";");
			writer.write("\r\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.IServiceBean;");
			writer.write("\r\n public class " + implName + "Bean implements IServiceBean{");
			writer.write("\r\n private " + request + " request;");
			writer.write("\r\n private " + response + " response;");
			writer.write("\r\n public " + request + " getRequest(){\r\n return request;\r\n }");
			writer.write("\r\n public void setRequest(" + request + " request){\r\n this.request=request;\r\n }");
			writer.write("\r\n public " + response + " getResponse(){\r\n return response;\r\n }");
			writer.write("\r\n public void setResponse(" + response + " response){\r\n this.response=response;\r\n }");
			writer.write("\r\n}");
		} finally {
			// Closed in finally so the file is released even when a write fails.
			writer.close();
		}
	}
}
