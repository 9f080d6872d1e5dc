package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.generator.IParticipationGenerator;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a service class into the com.dc.service package; its methods must run in order init, then
 * the body, then generateIsStartMehod.
 */
public abstract class BaseParticipationGenerator implements IParticipationGenerator {
	/**
	 * generator's produced Java source file writer
	 */
	protected Writer writer;

	/**
	 * log controller
	 */
	private static MyLog log = MyLogHelper.getFactory().getLog(BaseParticipationGenerator.class);
	
	/**
	 * the output java file's name
	 */
	protected String javaFileName = "";	
	/**
	 * initializat metadata node's bynamic controller's java file
	 * @param implpath
	 * @param jarFilename
	 * @throws IOException 
	 */
	public void init(String implpath, String jarFilename) throws IOException {
		// The given jar file name becomes the Java file and class base name.
		javaFileName = jarFilename;
		File sourceFile = new File(implpath, javaFileName + ".java");
		if(!sourceFile.exists()){
			// The file is created only when absent; the writer replaces the content of an existing
			// file.
			sourceFile.createNewFile();
		}
		if (log.isInfoEnabled()) {
			log.info("generate java source file[" + sourceFile + "] begin.");
		}
		this.writer = new MySelfWriter(sourceFile, true);
		// Imports are written straight after the writer opens, since package and imports must come
		// first in the file.
		this.generateCommonImportDeclare();
	}
	
	public void generateCommonImportDeclare() throws IOException {
		writer.write("package com.dc.service;");
		writer.write("\n import java.sql.SQLException;");
		writer.write("\n import org.apache.log4j.Logger;");
		writer.write("\n import com.dcits.esb.database.impls.DbOperate;");
		writer.write("\n import com.dcits.esb.database.interfaces.IDbOperate;");
		writer.write("\n import java.util.concurrent.atomic.AtomicBoolean;");
		writer.write("\n import com.dcits.esb.database.interfaces.IPagination;");
		writer.write("\n import java.util.*;");
		writer.write("\n import com.dcits.saturn.runtime.interfaces.IService;");
		writer.write("\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.IServiceBean;");
		writer.write("\n import com.dcits.saturn.runtime.impl.metadata.runtime.*;");
		writer.write("\n import com.dcits.saturn.runtime.interfaces.metadata.runtime.*;");
		writer.write("\n import com.dc.esb.container.log.MyLog;");
		writer.write("\n import com.dc.esb.container.log.MyLogHelper;");
	}
	
	/**
	 * writes the isStarted, start and stop methods, closes the class and the writer
	 * @throws IOException
	 */
	public void generateIsStartMehod() throws IOException{
		writer.write("\n public boolean isStarted() {");
		writer.write("\n return false;");
		writer.write("\n }");

		writer.write("\n public void start() {");
		writer.write("\n }");

		writer.write("\n \tpublic void stop() {");
		writer.write("\n }");
		// Closes the generated class body; the writer is closed after this, so nothing may be
		// written afterwards.
		writer.write(" }");
		writer.close();		
	}
}
