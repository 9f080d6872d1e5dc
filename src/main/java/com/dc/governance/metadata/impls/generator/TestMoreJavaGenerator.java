/*
 * Writes two Java sources into the compiler's source path: a helper class whose print method
 * prints a row of asterisks, and an IParser implementation whose parse creates the helper and
 * calls it. Both are then compiled, the parser class is loaded and instantiated, and parse is
 * called with null arguments. init must come first, since it names the class and opens the main
 * writer. Any failure, including compile or load errors, is printed and reported as a false
 * return.
 */
package com.dc.governance.metadata.impls.generator;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dc.governance.metadata.impls.util.MySelfWriter;
import com.dc.governance.metadata.interfaces.exception.GenerationException;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dc.governance.metadata.interfaces.parser.IMetaNode;
import com.dc.governance.metadata.interfaces.runtime.IParser;
import com.dcfs.impls.esb.ESBConfig;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

public class TestMoreJavaGenerator implements IParserGenerator {
	
	/**
	 * Names both the generated parser class and, with "_1" appended, its helper.
	 */
	private String javaFileName = null;
	
	/**
	 * Opened by init and closed in generator before compilation, so each init serves one run.
	 */
	private Writer writer = null;

	private static MyLog log = MyLogHelper.getFactory().getLog(TestMoreJavaGenerator.class);

	@Override
	public boolean generator() throws GenerationException {
		try {
			// With the name "PJava", the helper is PJava_1 in PJava_1.java.
			String helperName = javaFileName + "_1";
			File helperFile = new File(JavaCompiler.getSourcepath(), helperName + ".java");
			Writer helperWriter = new MySelfWriter(helperFile, true);
			// No line break follows the package statement, so the class declaration shares its
			// line, which Java accepts.
			helperWriter.append("package com.dc.governance.metadata.impls.runtime;");
			String helperSource = "public class " + helperName + " {\r\n"
					+ "\tpublic void print() {\r\n"
					+ "\t\tSystem.out.println(\"*********************\");\r\n"
					+ "\t}\r\n"
					+ "}";
			helperWriter.append(helperSource);
			// The generated parser imports the helper from the same package, and its parse ignores
			// both arguments and returns null after printing.
			this.writer.append("package com.dc.governance.metadata.impls.runtime;\r\n" +
					"\r\n" +
					"import com.dc.esb.container.core.data.IServiceDataObject;\r\n" +
					"import com.dc.esb.container.core.sclite.IBaseContext;\r\n" +
					"import com.dc.governance.metadata.interfaces.exception.ParserException;\r\n" +
					"import com.dc.governance.metadata.interfaces.runtime.IParser;\r\n" +
					"import com.dc.governance.metadata.impls.runtime." + helperName + ";\r\n" +
					"\r\n" +
					"public class " + javaFileName + " implements IParser {\r\n" +
					"\r\n" +
					"\t/*\r\n" +
					"\t * (non-Javadoc)\r\n" +
					"\t * @see com.dc.governance.metadata.interfaces.runtime.IParser#parse(byte[],\r\n" +
					"\t * com.dc.esb.container.core.sclite.IBaseContext)\r\n" +
					"\t */\r\n" +
					"\tpublic IServiceDataObject parse(byte[] byteMsg, IBaseContext context) throws ParserException {\r\n" +
					"\t\t" + helperName + " a = new " + helperName + "();\r\n" +
					"\t\ta.print();\r\n" +
					"\t\treturn null;\r\n" +
					"\t}\r\n" +
					"\r\n" +
					"}");
			// The helper is listed before the parser that depends on it.
			LinkedList<String> classNames = new LinkedList<String>();
			classNames.add(helperName);
			classNames.add(javaFileName);
			// Closing both writers pushes their text to the files before the compiler reads them.
			helperWriter.close();
			this.writer.close();
			JavaCompiler.compileAll(classNames, JAR_PATH, javaFileName);
			Class clazz = JavaCompiler.loadClass("com.dc.governance.metadata.impls.runtime." + javaFileName);
			// The generated class declares no constructor, so the default public no-argument one
			// serves newInstance.
			IParser parser = (IParser) clazz.newInstance();
			parser.parse(null, null);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static void main(String[] args) throws IOException, GenerationException {
        // Configuration is rooted and reloaded before the generator runs.
        ESBConfig.setRoot("E:\\workspace\\new_container_test\\configs\\in_conf");
        ESBConfig.getConfig().reload();

		TestMoreJavaGenerator test = new TestMoreJavaGenerator();
		// No metadata structures are passed, because generator reads none.
		test.init(null, null, "PJava");
		test.generator();
	}
	
	@Override
	public void init(IMetaNode sourceStruct, IMetaNode desStruct,
			String javaFileName) throws IOException {
		this.javaFileName = javaFileName;
		File sourceFile = new File(JavaCompiler.getSourcepath(), javaFileName + ".java");
		
		if(log.isInfoEnabled()){
			log.info("generate java source file[" + sourceFile + "] begin.");
		}
		
		// 获取生成代码的文件输出流
		writer = new MySelfWriter(sourceFile, true);

	}

}
