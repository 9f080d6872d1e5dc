package com.dc.esb.monitor.impls.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.container.sclite.ServiceInterfaceManager;

/**
 * Stand-in for the monitor's jar loader: loads a class from a jar or a folder of jars with a new
 * class loader, creates it and registers it in the rule table under its class name.
 */
public class JarLoadUtils {

	private static final MyLog log = MyLogHelper.getFactory().getLog(JarLoadUtils.class);

	public static void loadServiceInterface(ClassLoader parent, String jarOrDir, String className) {
		try {
			List<URL> urls = new ArrayList<URL>();
			File file = new File(jarOrDir);
			File[] jars = file.isDirectory() ? file.listFiles() : new File[] { file };
			for (int i = 0; jars != null && i < jars.length; i++) {
				if (jars[i].isFile())
					urls.add(jars[i].toURI().toURL());
			}
			if (parent == null)
				parent = Thread.currentThread().getContextClassLoader();
			if (parent == null)
				parent = JarLoadUtils.class.getClassLoader();
			URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
			Object rule = loader.loadClass(className).getDeclaredConstructor().newInstance();
			ServiceInterfaceManager.getInstance().putRule(className, rule);
		} catch (Exception e) {
			log.error("load " + className + " from " + jarOrDir + " failed", e);
		}
	}
}
