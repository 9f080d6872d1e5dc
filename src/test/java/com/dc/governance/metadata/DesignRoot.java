package com.dc.governance.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.dc.governance.metadata.impls.config.Config;
import com.dc.governance.metadata.impls.config.DataStoreModeConfigImpl;
import com.dc.governance.metadata.impls.expression.FunctionsConfig;
import com.dc.governance.metadata.impls.manager.GeneratorFactory;
import com.dc.governance.metadata.impls.parser.MetaDataManagerImpl;
import com.dc.governance.metadata.impls.util.JavaCompiler;
import com.dcfs.impls.esb.ESBConfig;

/**
 * The metadata folder of the design-time jobs (src/test/resources/design, root of the
 * structures under design/metadata) and a guard for the process-wide configuration those jobs
 * change: the once-read settings are read from the test root first, and the root, the
 * properties the jobs set and the metadata of the test root are put back afterwards.
 */
public final class DesignRoot {

	public static final File DIR = new File("src/test/resources/design").getAbsoluteFile();

	public static final File METADATA = new File(DIR, "metadata");

	/**
	 * Only these keys are restored; any other property a job sets stays changed.
	 */
	private static final String[] KEYS = { "node.type", "destDir", "metadata.compile.classpath",
			"metadata.compile.jarnames", "data.store.type", "metadataPath", "install_root" };

	public interface Job {
		void run() throws Exception;
	}

	private DesignRoot() {
	}

	/**
	 * Runs a design-time job and restores the configuration of the test root.
	 */
	public static void run(Job job) throws Exception {
		// The node is set before the once-read settings are touched, so they are read from the
		// test root before the job changes anything.
		TestRoot.node("in");
		GeneratorFactory.getParserGenerator("xml");
		DataStoreModeConfigImpl.getInstance();
		Config.getInstance().getDataStore();
		FunctionsConfig.getInstance();
		JavaCompiler.getDestinationDir();
		ESBConfig config = ESBConfig.getConfig();
		Map<String, String> saved = new HashMap<String, String>();
		for (String key : KEYS)
			saved.put(key, config.getProperty(key));
		try {
			job.run();
		} finally {
			// The root is restored before the properties and before metadata is reloaded.
			ESBConfig.setRoot(TestRoot.ROOT.getPath());
			for (String key : KEYS)
				config.setPoperValue(key, saved.get(key));
			// Reloaded so later tests see the test root's metadata.xml rather than whatever the
			// job loaded.
			MetaDataManagerImpl.getInstance().loadMetaData();
		}
	}

	/**
	 * A fresh output folder target/design/name (its path holds no "classes").
	 */
	public static File out(String name) {
		File dir = new File("target/design/" + name).getAbsoluteFile();
		if (dir.exists()) {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse order deletes files before their folders, because a folder only deletes
				// once it is empty.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * Compiles generated sources into dest against this JVM's classpath and the given jars.
	 */
	public static void javac(File dest, List<File> jars, File... sources) {
		// This JVM's classpath comes first, then the given jars.
		StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
		for (File jar : jars)
			classpath.append(File.pathSeparator).append(jar.getPath());
		List<String> args = new ArrayList<String>(List.of("-nowarn", "-encoding", "utf-8", "-cp",
				classpath.toString(), "-d", dest.getPath()));
		for (File source : sources)
			args.add(source.getPath());
		dest.mkdirs();
		// Null streams mean System.in, System.out and System.err; a result of 0 means the sources
		// compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])),
				"generated sources compile");
	}

	public static ClassLoader loader(File... roots) throws MalformedURLException {
		URL[] urls = new URL[roots.length];
		for (int i = 0; i < roots.length; i++)
			urls[i] = roots[i].toURI().toURL();
		// The test class loader is the parent, so generated classes resolve project types through
		// it.
		return new URLClassLoader(urls, DesignRoot.class.getClassLoader());
	}

	public static Object create(ClassLoader loader, String className) throws Exception {
		return loader.loadClass(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Reads a property of a generated bean through its getter, get + name as the generators
	 * write it.
	 */
	public static Object get(Object bean, String property) throws Exception {
		// The property is used as given, without capitalisation: CustNo calls getCustNo.
		return bean.getClass().getMethod("get" + property).invoke(bean);
	}

	public static void set(Object bean, String property, Object value) throws Exception {
		// The first method with a matching name is used whatever its parameter type. With
		// overloads, the order of getMethods decides.
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals("set" + property)) {
				method.invoke(bean, value);
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + ".set" + property);
	}
}
