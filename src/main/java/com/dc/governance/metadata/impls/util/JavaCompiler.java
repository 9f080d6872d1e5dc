/*
 * Compiles generated Java sources in-process through javac's Main entry point, packs the resulting
 * class files (with their sources or extra files) into jars, and loads classes either from the
 * context class loader or from jars under the parser and packer jar folders. The static
 * initializer runs first: it reads the jar-name filter and the classpath directories from
 * ESBConfig and fills two static lists that getClassPath later joins into the -cp argument. Public
 * compile methods build source paths under getSourcepath and call _compile. They then hand the
 * slash-separated package path it returns to a jar builder, which collects files from
 * getDestinationDir and writes them through createJar. All working folders sit under the
 * configured destDir (or user.dir) and are created on demand while holding the class monitor.
 */
package com.dc.governance.metadata.impls.util;

import com.dc.governance.metadata.interfaces.exception.JavaCompilerException;
import com.dc.governance.metadata.interfaces.generator.IPackerGenerator;
import com.dc.governance.metadata.interfaces.generator.IParserGenerator;
import com.dcfs.impls.esb.ESBConfig;
import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

/**
 * 调用com.sun.tools.javac包中的类来编译java文件成class文件<br>
 * 可以编译指定路径下的java文件或者指定包名的java文件<br>
 * 会根据配置文件配置的目录和资源文件的加载对java文件进行编译<br>
 */
public class JavaCompiler {

	private static Logger log = Logger.getLogger(JavaCompiler.class);

	/**
	 * Used when no package is given; it is already slash-separated, so it serves both as the
	 * folder under the classes directory and as the jar entry prefix.
	 */
	private static final String DEFAULT_PACKAGE_PATH = "com/dc/governance/metadata/impls/runtime";

	/**
	 * Classpath entries in the order addClassPath accepted them; getClassPath appends them after
	 * "." and the loader root. The list is static and shared by all callers.
	 */
	private static LinkedList<File> classpaths = new LinkedList<File>();

	/**
	 * Base names without extension that a jar file must equal to pass the filter in addClassPath;
	 * filled once by the static block, duplicates kept.
	 */
	private static List<String> jarNames = new LinkedList<String>();

	static {

		//移除编译失败的文件
		FileUtil.deletFolder(getErrorSourcepath());

		//include this names's jar into JavaCompiler
		String metadataCompileJarName = ESBConfig.getConfig().getProperty("metadata.compile.jarnames");

		//if didn't settings metadata.compile.jarnames, use default
		metadataCompileJarName = metadataCompileJarName == null
				? "message-server-1.0;esb_all;esb_all-1.0;esb_metadata;esb_metadata-1.0;esb_SG;esb_SG-1.0;esb_sdo;esb_sdo-1.0;Runtime-1.0;esb_log;esb_log-1.0;antlr-4.5.1-complete"
				: metadataCompileJarName;

		// Must run before loadClasspath, because the filter in addClassPath checks jarNames; in
		// the other order only jars whose name contains log4j would be added.
		loadJarNames(metadataCompileJarName);

		//reset the classpath
		String metadataCompileLibDir = ESBConfig.getConfig().getProperty("metadata.compile.classpath");

		String installRoot = ESBConfig.getConfig().getInstallRoot();
		String parentPath = null;
		try {
			// getESBAppPath yields the grandparent of the install root when that folder has a lib
			// child, otherwise null.
			parentPath = getESBAppPath(installRoot);
		} catch (Exception e) {
			log.warn(e);
			// When resolving the app path throws, shareLib under the install root replaces the
			// classpath, even one set explicitly in the config.
			metadataCompileLibDir = ESBConfig.getConfig().getInstallRoot() + File.separator + "shareLib";
		}

		// Default is "<app>/classes/;<app>/lib". The trailing separator on classes makes
		// addClassPath add that folder as one entry, while lib, without one, is walked and each
		// jar filtered by name.
		metadataCompileLibDir = ((metadataCompileLibDir == null || metadataCompileLibDir.trim().length() == 0)
				? parentPath + File.separator + "classes" + File.separator + ";" + parentPath + File.separator + "lib"
				: metadataCompileLibDir);

		loadClasspath(metadataCompileLibDir);
		System.out.println("***********************************************************");
		System.out.println("set classpath to " + metadataCompileLibDir
				+ " to compile metadata runtime java source generated.\n" + " include following jars "
				+ metadataCompileJarName);
		System.out.println("***********************************************************");
	}

	/**
	 * 添加依赖资源的路径
	 * 
	 * @param compilerDir 多个路径以;分开
	 */
	static void loadClasspath(String compilerDir) {
		// Splits on ";" on every OS; each piece goes through addClassPath with filtering on.
		String[] dirs = compilerDir.split(";");

		for (int i = 0; i < dirs.length; i++) {
			String dir = dirs[i];
			JavaCompiler.addClassPath(dir);
		}
	}

	/**
	 * get esb application path, so can calc lib and classes dir
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	static String getESBAppPath(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.exists()) {
			// Two levels up from the given path; for /opt/esb/app/conf/x the candidate is
			// /opt/esb/app, accepted only if /opt/esb/app/lib exists.
			File appDir = file.getParentFile().getParentFile();
			File libDir = new File(appDir, "lib");
			if (libDir.exists()) {
				return appDir.getPath();
			}
		}

		return null;
	}

	/**
	 * get the names of required jar to load into JavaCompiler's classpath
	 * @param jarNames
	 */
	static void loadJarNames(String jarNames) {

		String[] jars = jarNames.split(";");
		for (int i = 0; i < jars.length; i++) {

			String jarName = jars[i];
			JavaCompiler.jarNames.add(jarName);
		}

	}

	/**
	 * 对指定的java文件进行编译<br>
	 * 如果编译失败则抛出异常
	 * 
	 * @param javaFileName 需要编译的java文件的类名, must not be null
	 * @param fullPackage 类名对应的类路径名 , null if default
	 * @param jarParentPath 输出路径
	 * @throws JavaCompilerException 编译失败
	 */
	public static void compile(String javaFileName, String fullPackage, String jarParentPath) throws JavaCompilerException {
		String src = getSourcepath();
		String[] javas = new String[1];
		// The source must be named after the class and sit directly in the source folder, because
		// the jar builders look it up as <sourcepath>/<className>.java.
		javas[0] = src + "/" + javaFileName + ".java";

		//编译java文件
		String packagepath = _compile(javas, fullPackage);

		// A jar failure after a successful compile is logged and reported to the caller.
		try {
			//生成jar
			_createJar(jarParentPath, javaFileName, packagepath);
		} catch (IOException e) {
			log.error("create jar failed...", e);
			// The class files already written stay in the classes folder; only the jar step
			// failed.
			throw new JavaCompilerException("create jar failed...", e);
		}
	}

	/**
	 * 产生指定java文件的class文件,指定了类包名
	 * 
	 * @param javaFileNames
	 *            java绝对路径文件名
	 * @param fullPackage
	 * @throws JavaCompilerException
	 * @return 类路径
	 */
	public static String _compile(String[] javaFileNames, String fullPackage) throws JavaCompilerException {

		// For example "com.x.runtime" becomes "com/x/runtime"; the returned path tells the jar
		// builders which classes subfolder to read.
		String packagepath = fullPackage == null ? DEFAULT_PACKAGE_PATH : fullPackage.replaceAll("\\.", "/");

		String src = getSourcepath();
		String cp = getClassPath();
		// The list holds 10 option items plus the files, or 11 with -verbose. toArray reuses this
		// array when the size matches exactly and otherwise allocates one of the right size, so
		// javac never sees a trailing null.
		String[] source = new String[10 + javaFileNames.length];

		LinkedList<String> items = new LinkedList<String>();

		// Defaults to "error"; only the value "debug" adds -verbose and lists the compiled files
		// in the success log.
		String run_mode = ESBConfig.getConfig().getProperty("run_mode", "error");
		items.add("-cp");
		items.add(cp);
		items.add("-d");
		// Class files land under destDir/jar/classes/<package path>, which getJavaAndClassFile and
		// createJar later read.
		items.add(getDestinationDir());
		items.add("-nowarn");
		if (run_mode.equals("debug")) {
			items.add("-verbose");
		}
		items.add("-Xlint:unchecked");
		items.add("-encoding");
		items.add("utf-8");
		items.add("-sourcepath");
		items.add(src);

		for (int i = 0; i < javaFileNames.length; i++) {
			items.add(javaFileNames[i]);
		}

		source = items.toArray(source);

		// Runs javac in this JVM; a zero return means success, any other value is treated as
		// failure.
		int state = Main.compile(source);

		if (state != 0) {
			String message = "compile java files " + Arrays.toString(javaFileNames) + " failed,the statecode is " + state;
			log.error(message);

			// The whole source folder is copied, not just the failing files. A copy error is
			// swallowed so the compile error below is still the one thrown.
			try {
				//若编译失败，将源文件复制到失败目录
				FileUtil.copyFolder(getSourcepath(), getErrorSourcepath());
			} catch (IOException e) {
			}
			throw new JavaCompilerException(message);
		} else {
			// The builder is filled only in debug mode, so in other modes nothing is logged even
			// when info is on.
			if (log.isInfoEnabled()) {
				StringBuilder builder = new StringBuilder();
				if (run_mode.equals("debug")) {
					for (String fileName : javaFileNames) {
						builder.append(fileName).append('\n');
					}
				}

				if (builder.length() > 1) {
					// Drops the trailing newline after the last file name.
					builder.deleteCharAt(builder.length() - 1);
					log.info("compile java file {" + builder.toString() + "} finished...");
				}
			}
		}

		return packagepath;

	}

	/**
	 * 生成所有的class,并将这些class文件放在一个jar中
	 * 指定类包
	 * 
	 * @param fileNames 类名(不带路径)
	 * @param fullPackage 类的包名
	 * @param jarParentPath 类的父路径
	 * @param jarName jar包名
	 * @throws JavaCompilerException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void compileAll(List fileNames, String fullPackage, String jarParentPath, String jarName) throws JavaCompilerException, FileNotFoundException, IOException {

		String src = getSourcepath();
		String[] javas = new String[fileNames.size()];
		for (int i = 0; i < javas.length; i++) {
			// Elements are class names without path or extension; they must be Strings, because
			// _createJarAll reads them back as List<String>.
			javas[i] = src + "/" + fileNames.get(i) + ".java";
		}
		//编译java文件
		String packagepath = _compile(javas, fullPackage);

		//用生成的配置定义的目标路径覆盖给定的目标路径
		String destDir = ESBConfig.getConfig().getProperty("destDir");
		// destDir only moves the jar here; sources and classes already live under destDir through
		// getSourcepath and getDestinationDir.
		jarParentPath = (destDir == null ? jarParentPath : destDir);

		//生成jar
		_createJarAll(jarParentPath, fileNames, packagepath, jarName);

	}

	/**
	 * 生成所有的class,并将这些class文件和配置文件放在一个jar中
	 * 指定类包
	 * 
	 * @param files 需要打包的文件(java文件会被编译)
	 * @param fullPackage 类的包名
	 * @param jarParentPath 类的父路径
	 * @param jarName jar包名
	 * @throws JavaCompilerException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void compileAllAndConfig(List<File> files, String fullPackage, String jarParentPath, String jarName) throws JavaCompilerException, FileNotFoundException, IOException {

		ArrayList<String> arrayList = new ArrayList<String>();

		// Only .java files are compiled, using their path as given; every file in the list,
		// compiled or not, later goes into the jar.
		for (File file : files) {
			String fileName = file.getName();
			if (fileName.endsWith(".java")) {
				arrayList.add(file.getPath());
			}
		}

		//编译java文件
		String packagepath = _compile(arrayList.toArray(new String[arrayList.size()]), fullPackage);

		//生成jar
		_createJarContainConfig(jarParentPath, files, packagepath, jarName);

	}

	private static void _createJarContainConfig(String jarParentPath, List<File> files, String packagepath, String jarName) throws FileNotFoundException, IOException {

		//加载全部文件
		File dir = new File(JavaCompiler.getDestinationDir());
		// Appends every file found under the classes folder to the caller's list, so after the
		// call that list also holds all class files, including those of earlier compiles still on
		// disk.
		loadAllClass(dir, files);

		//生成jar
		createJar(jarParentPath, packagepath, jarName, files);
		if (log.isDebugEnabled())
			log.debug("create jar " + jarName + " in directory " + jarParentPath + " finished...");
	}

	//加载所有的class文件
	private static void loadAllClass(File dir, List<File> jarFiles) {

		File[] files = dir.listFiles();

		for (File file : files) {
			// Recurses into subfolders; the folder structure is lost later, since createJar files
			// every entry under one package prefix.
			if (file.isDirectory()) {
				loadAllClass(file, jarFiles);
			} else {
				jarFiles.add(file);
			}
		}
	}

	/**
	 * 生成所有的class,并将这些class文件放在一个jar中
	 * 不指定类包
	 * 
	 * @param fileNames 类名(不带路径)
	 * @param jarParentPath 类的父路径
	 * @param jarName jar包名
	 * @throws JavaCompilerException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void compileAll(List fileNames, String jarParentPath, String jarName) throws JavaCompilerException, FileNotFoundException, IOException {
		// A null package falls back to DEFAULT_PACKAGE_PATH inside _compile.
		compileAll(fileNames, null, jarParentPath, jarName);
	}

	/**
	 * 添加资源路径(默认进行校验)
	 * 
	 * @param dir 资源路径,可以是jar也可以是目录
	 */
	public static void addClassPath(String dir) {
		addClassPath(dir, true);
	}

	/**
	 * 添加资源路径
	 * 
	 * @param dir 资源路径,可以是jar也可以是目录
	 * @param filter 是否要进行后缀校验
	 */
	public static void addClassPath(String dir, boolean filter) {

		File item = new File(dir);
		if (item.exists()) {
			if (item.isDirectory()) {
				//如果目录以斜线结尾，表示需要将目录添加为目标类库；否则表示需要遍历目录
				if (dir.endsWith(File.separator) && !dir.equalsIgnoreCase(IParserGenerator.JAR_PATH)) {
					classpaths.add(item);
					if (log.isDebugEnabled()) {
						log.debug("add [" + item.getAbsolutePath() + "] to JavaCompiler classpath finish.");
					}
				} else {
					File[] child = item.listFiles();
					for (int i = 0; i < child.length; i++) {
						JavaCompiler.addClassPath(child[i].getAbsolutePath(), filter);
					}
				}
			} else { //进行jar的校验后在加入资源目录列表
				String name = item.getName();

				// Strips only the last extension: "esb_all-1.0.jar" becomes "esb_all-1.0", which
				// matches an entry of the default name list.
				if (name.contains("."))
					name = name.substring(0, name.lastIndexOf("."));

				if (filter) {
					// Besides listed names, any file whose name contains log4j passes the filter.
					if (jarNames.contains(name) || name.contains("log4j")) {
						classpaths.add(item);
						if (log.isDebugEnabled()) {
							log.debug("add [" + item.getAbsolutePath() + "] to JavaCompiler classpath finish.");
						}
					}
				} else {
					classpaths.add(item);
					if (log.isDebugEnabled()) {
						log.debug("add [" + item.getAbsolutePath() + "] to JavaCompiler classpath finish.");
					}
				}
			}
		} else {
			// Missing paths are skipped, so a wrong entry in the config only narrows the
			// classpath.
			log.info("classpath " + item + " doesnot exist!");
		}
	}

	//获取使用的资源目录列表
	private static String getClassPath() {
		// The joining separator follows os.name, while loadClasspath always splits its input on
		// ";".
		String split = ":";
		String os = System.getProperties().getProperty("os.name");
		if (os.toLowerCase().contains("windows")) {
			split = ";";
		}

		// On Linux the result looks like ".:/app/classes:/app/lib/esb_all-1.0.jar", starting with
		// the current folder and the loader root.
		StringBuffer classPath = new StringBuffer(".").append(split);

		// getResource("") gives the root the loader serves; without one, the bin folder under the
		// com.dc.esb.deploy_path system property is used instead.
		URL resource = JavaCompiler.class.getClassLoader().getResource("");
		if (resource != null)
			classPath.append(new File(resource.getFile()).getAbsolutePath());
		else
			classPath.append(new File(System.getProperty("com.dc.esb.deploy_path") + File.separator + "bin").getAbsolutePath());

		for (int j = 0; j < classpaths.size(); j++) {
			File path = classpaths.get(j);
			classPath.append(split).append(path.getAbsolutePath());
		}
		String classPathText = classPath.toString();
		if (log.isDebugEnabled())
			log.debug("the classpath of JavaCompiler is :" + classPathText);
		return classPathText;
	}

	/**
	 * 编译单一的java文件,不指定类路径
	 * 
	 * @param jarParentPath jar父路径
	 * @param javaFileName java类名
	 * @throws JavaCompilerException 编译出错
	 */
	public static void compile(String jarParentPath, String javaFileName) throws JavaCompilerException {
		// destDir, when set, replaces the given jar folder, as in compileAll.
		compile(javaFileName, null, ESBConfig.getConfig().getProperty("destDir") == null ? jarParentPath : ESBConfig.getConfig().getProperty("destDir"));
	}

	public static String getSourcepath() {
		// Resolves to <destDir or user.dir>/jar/src. Creating it under the class monitor keeps the
		// mkdirs from interleaving with _deleteFile, which holds the same lock.
		String src = ESBConfig.getConfig().getProperty("destDir", System.getProperty("user.dir")) + "/jar/src";
		synchronized (JavaCompiler.class) {
			File srcFile = new File(src);
			if (!srcFile.exists()) {
				srcFile.mkdirs();
			}
		}
		return src;
	}

	private static String getErrorSourcepath() {
		int location = ESBConfig.getConfig().getNodeType();
		String _location = "";
		// Node type 1 gives "in" and 2 gives "out"; any other value leaves it empty, so the folder
		// becomes "-error-src".
		switch (location){
		case 1:
			_location = "in";
			break;
		case 2:
			_location = "out";
			break;
		}
		// With destDir /data and node type 2 this is /data/jar/out-error-src.
		String src = ESBConfig.getConfig().getProperty("destDir", System.getProperty("user.dir")) + File.separator + "jar" + File.separator + _location + "-error-src";
		synchronized (JavaCompiler.class) {
			File srcFile = new File(src);
			if (!srcFile.exists()) {
				srcFile.mkdirs();
			}
		}
		return src;
	}

	public static String getDestinationDir() {
		// Same root as the source folder; javac writes here through -d and the jar builders read
		// from here.
		String destDir = ESBConfig.getConfig().getProperty("destDir", System.getProperty("user.dir")) + "/jar/classes";
		synchronized (JavaCompiler.class) {
			File tempFile = new File(destDir);
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}
		}
		return destDir;
	}

	//生成所有的jar文件
	private static void _createJarAll(String jarParentpath, List<String> classNames, String packagePath, String jarName) throws FileNotFoundException, IOException {
		List<File> files = new LinkedList<File>();
		for (int i = 0; i < classNames.size(); i++) {
			// Files are collected per class and deduplicated by name across classes before one jar
			// is written for all of them.
			String className = classNames.get(i);
			//获取需要添加到jar文件中的java和class文件
			addJavaAndClassFile(getJavaAndClassFile(className, packagePath), files);
		}
		//创建jar文件
		createJar(jarParentpath, packagePath, jarName, files);
		if (log.isDebugEnabled())
			log.debug("create jar " + jarName + " in directory " + jarParentpath + " finished...");
	}

	//创建单个jar文件。文件名与类名一致
	private static void _createJar(String jarParentpath, String className, String packagePath) throws IOException {
		List<File> files = new LinkedList<File>();
		//获取需要添加到jar文件中的java和class文件
		addJavaAndClassFile(getJavaAndClassFile(className, packagePath), files);
		//创建jar文件
		createJar(jarParentpath, packagePath, className, files);
		if (log.isDebugEnabled())
			log.debug("create jar " + className + " in directory " + jarParentpath + " finished...");
	}

	private static void addJavaAndClassFile(File[] fs, List<File> files) {
		for (int i = 0; i < fs.length; i++) {
			// Skipping repeated names keeps createJar from writing two entries with the same name,
			// which JarOutputStream rejects.
			if (!isContain(files, fs[i])) {
				files.add(fs[i]);
			}
		}
	}

	/**
	 * Compares file names only, not full paths.
	 */
	private static boolean isContain(List<File> files, File file) {
		for (File f : files) {
			if (f.getName().equals(file.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据指定的类名查询类路径下符合类名格式的所有java和class文件
	 * 
	 * @param className
	 * @param packagePath
	 * @return 类名为className的class文件和className.java文件
	 */
	private static File[] getJavaAndClassFile(final String className, String packagePath) {

		final String tempClassName = className;
		String classpath = getDestinationDir() + "/" + packagePath;
		File file = new File(classpath);
		File[] fs = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Prefix match: for "Foo" it keeps Foo.class and Foo$1.class, but also
				// FooBar.class if present.
				return name.startsWith(tempClassName);
			}
		});

		// The source is appended last whether or not it exists; _addToJar logs and skips missing
		// files.
		File sourceFile = new File(JavaCompiler.getSourcepath(), className + ".java");
		File[] tempFiles = new File[fs.length + 1];
		System.arraycopy(fs, 0, tempFiles, 0, fs.length);
		tempFiles[fs.length] = sourceFile;
		return tempFiles;
	}

	//创建一个jar文件。当文件不存在时创建,否则覆盖已有的文件
	private static void createJar(String jarParentpath, String packagePath, String jarName, List<File> files) throws FileNotFoundException, IOException {

		File parentFile = new File(jarParentpath);
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}
		String classsespath = getDestinationDir() + "/" + packagePath;
		// FileOutputStream replaces any jar of the same name.
		File jarFile = new File(jarParentpath, jarName + ".jar");
		if (log.isDebugEnabled())
			log.debug("begin create jar " + jarFile.getName() + " in directory " + jarParentpath);
		OutputStream outStream = new FileOutputStream(jarFile);
		JarOutputStream jarOut = null;
		try {
			Manifest manifest = new Manifest();
			Attributes mainAttributes = manifest.getMainAttributes();
			mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			jarOut = new JarOutputStream(outStream, manifest);
			//跳过"classes"及其后的路径分隔符
			int begin = classsespath.indexOf("classes") + "classes".length() + 1;
			String parentPath = classsespath.substring(begin);
			// Every file, wherever it lives on disk, becomes entry <prefix>/<name>.
			for (int i = 0; i < files.size(); i++) {
				File f = files.get(i);
				_addToJar(jarOut, f, parentPath);
			}
			// finish completes the jar; the streams are closed below.
			jarOut.finish();
		} finally {
			// Closing the jar stream also closes the file stream; the else branch covers a failure
			// before the jar stream existed.
			if (jarOut != null) {
				jarOut.close();
			} else {
				outStream.close();
			}
		}
		// After the jar is written, .java files and every file for which isServiceClass returns
		// true are deleted, which includes extra files passed to compileAllAndConfig. Only class
		// files matching the two patterns in isServiceClass remain.
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			String name = f.getName();
			if (name.endsWith(".java"))
				_deleteFile(f);
			if (isServiceClass(name))
				_deleteFile(f);
		}

	}

	//判断是否是服务class文件
	private static boolean isServiceClass(String name) {
		if (name.endsWith(".class")) {
			// Cuts at the first dot: "Packer_Service_A_System_B.class" becomes
			// "Packer_Service_A_System_B", which matches the second pattern, so it is kept.
			name = name.substring(0, name.indexOf("."));
			if (name.startsWith("Parser_Channel") && name.contains("_Service_"))
				return false;
			if (name.startsWith("Packer_Service_") && name.contains("_System_"))
				return false;
		}
		// Any name that is not a .class file, or matches neither pattern, yields true and is
		// deleted by createJar.
		return true;
	}

	/**
	 * 递归的删除给定文件
	 * 
	 * @param classFile
	 */
	public static void _deleteFile(File classFile) {
		// Holds the same monitor as the folder getters, so a folder is not created while it is
		// being removed.
		synchronized (JavaCompiler.class) {
			if (classFile.isFile()) {
				classFile.delete();
				return;
			} else if (classFile.isDirectory()) {
				File[] children = classFile.listFiles();
				if (children.length == 0) {
					classFile.delete();
					if (log.isDebugEnabled())
						log.debug("delete " + classFile.getName() + " finished..");
				} else {
					// Children are removed first; the folder itself is then deleted at the end
					// once it is empty.
					for (File file : children) {
						_deleteFile(file);
					}
				}
			}
			classFile.delete();
			if (log.isDebugEnabled())
				log.debug("delete " + classFile.getName() + " finished..");
		}
	}

	private static void _addToJar(JarOutputStream jarOut, File file, String parentPath) throws IOException {
		// A missing file is logged and left out of the jar instead of failing the whole jar.
		if (!file.exists()) {
			log.error("the fie " + file.getName() + " not exists...");
			return;
		}
		String entryPath = parentPath + "/" + file.getName();
		JarEntry nextEntry = new JarEntry(entryPath);
		jarOut.putNextEntry(nextEntry);
		nextEntry.setMethod(ZipEntry.DEFLATED);

		FileInputStream fileIn = new FileInputStream(file);
		// Copies the file into the current entry in 2048-byte chunks.
		byte[] buffer = new byte[2048];
		int bytesRead;
		while ((bytesRead = fileIn.read(buffer)) != -1) {
			jarOut.write(buffer, 0, bytesRead);
		}

		fileIn.close();
		jarOut.flush();
		jarOut.closeEntry();
		if (log.isDebugEnabled())
			log.debug("add " + entryPath + " finished...");
	}

	/**
	 * 根据类的全名去加载对应的类
	 * 
	 * @param classFullName 指定类的全名
	 * @return 创建的类对象
	 * @throws JavaCompilerException 加载指定类出现的问题
	 */
	public static Class loadClass(String classFullName) throws JavaCompilerException {
		List<String> classFullNames = new LinkedList<String>();
		classFullNames.add(classFullName);
		Class clazz = null;
		try {
			//加载环境中已经存在的类
			clazz = Thread.currentThread().getContextClassLoader().loadClass(classFullName);
		} catch (ClassNotFoundException e) {
			String jarFileName = classFullName.substring(classFullName.lastIndexOf('.') + 1) + ".jar";
			//从jar包中加载类，如果不成功则抛出异常
			clazz = _loadByURLClassLoaderFromResourcePath(classFullNames, jarFileName, true);
		}
		if (log.isInfoEnabled()) {
			log.info("load class " + classFullName + " finished...");
		}
		return clazz;
	}

	/**
	 * 根据类的全名加载类,环境中不存在时从jar包中加载
	 * 
	 * @param classFullName
	 * @return
	 * @throws JavaCompilerException
	 */
	public static Class loadClassFromClasses(String classFullName) throws JavaCompilerException {
		List<String> classFullNames = new LinkedList<String>();
		classFullNames.add(classFullName);
		Class clazz = null;
		try {
			//加载环境中已经存在的类
			clazz = Thread.currentThread().getContextClassLoader().loadClass(classFullName);
		} catch (ClassNotFoundException e) {
			String jarFileName = classFullName.substring(classFullName.lastIndexOf('.') + 1) + ".jar";
			//从jar包中加载类，如果不成功则抛出异常
			clazz = _loadByURLClassLoaderFromResourcePath(classFullNames, jarFileName, true);
		}
		if (log.isInfoEnabled()) {
			log.info("load class " + classFullName + " finished...");
		}
		return clazz;
	}

	//从jar包或者classes目录中加载所有的类
	private static Class _loadByURLClassLoaderFromResourcePath(List<String> classFullNames, String jarFileName, boolean jar) throws JavaCompilerException {
		Class clazz = null;
		String classFullName = null;
		try {
			ClassLoader parentClassLoader = JavaCompiler.class.getClassLoader();
			URLClassLoader urlClassLoader = null;
			if (jar) {
				// A new loader is built on each call with this class's loader as parent, so
				// classes found through it are separate from those loaded by another call.
				urlClassLoader = new URLClassLoader(JavaCompiler.geturls(), parentClassLoader);
			} else {
				urlClassLoader = new URLClassLoader(getClassesDir(), parentClassLoader);
			}
			// Loads each name in order and returns the last one; an error names the class that was
			// being loaded when it failed.
			for (int i = 0; i < classFullNames.size(); i++) {
				classFullName = classFullNames.get(i);
				clazz = urlClassLoader.loadClass(classFullName);
			}
			return clazz;
		} catch (Exception e1) {
			e1.printStackTrace();
			log.error(e1);
			throw new JavaCompilerException("class with name " + classFullName + " not be found", e1);
		}
	}

	//获得最新的classes目录
	private static URL[] getClassesDir() throws MalformedURLException {
		LinkedList<URL> list = new LinkedList<URL>();
		List<File> fList = new LinkedList<File>();
		File classesFile = new File(getDestinationDir());
		fList.add(classesFile);

		while (fList.size() > 0) {
			// File.toURL gives an existing folder a trailing slash, so URLClassLoader reads it as
			// a class folder, not a jar.
			list.add((fList.remove(0)).toURL());
		}

		URL[] urls = new URL[list.size()];
		URL[] array = list.toArray(urls);
		if (log.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			for (URL url : array) {
				buffer.append(url.toString());
				buffer.append(";");
			}
			log.debug("Load class from \n" + buffer.toString());
		}
		return array;
	}

	public static URL[] geturls() throws MalformedURLException {
		LinkedList<URL> list = new LinkedList<URL>();
		List<File> fList = new LinkedList<File>();

		// Both jar folders are walked fully, and every regular file, jar or not, becomes a URL; if
		// the two paths name the same folder, its files appear twice.
		loadFileList(new File(IParserGenerator.JAR_PATH), fList);
		loadFileList(new File(IPackerGenerator.JAR_PATH), fList);

		while (fList.size() > 0) {
			list.add((fList.remove(0)).toURL());
		}

		URL[] urls = new URL[list.size()];
		URL[] array = list.toArray(urls);
		if (log.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			for (URL url : array) {
				buffer.append(url.toString());
				buffer.append(";");
			}
			log.debug("Load class from \n" + buffer.toString());
		}
		return array;
	}

	//加载目录下的所有jar或者class包
	private static void loadFileList(File file, List<File> files) {
		// A path that is not a folder, including one that does not exist, is added as a single
		// file.
		if (file.isDirectory()) {
			File[] fileChildren = file.listFiles();
			for (File child : fileChildren) {
				loadFileList(child, files);
			}
		} else {
			files.add(file);
		}
	}
}
