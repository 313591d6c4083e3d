/*
 * Finds every top-level class under a package name. It asks the class loader for all resources at
 * the package path, then scans folder locations recursively and jar locations by entry prefix.
 * Names are gathered into one set first, so a class present in several roots is loaded once, and
 * loading starts only after all roots are scanned. A listing failure ends the scan with whatever
 * was found so far.
 */
package com.sap.b1.sld.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the classes of a package through the context class loader.
 */
public class ClassUtils {

	private static final Logger logger = LoggerFactory.getLogger(ClassUtils.class);

	/**
	 * The top-level classes of the package and its sub-packages, from folders and jars alike,
	 * loaded without initialization. Never null; classes that fail to load are logged and left out.
	 */
	public static Set<Class<?>> getClasses(String packageName) {
		Set<Class<?>> classes = new HashSet<Class<?>>();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Threads without a context class loader fall back to the loader of this class.
		if (cl == null) {
			cl = ClassUtils.class.getClassLoader();
		}
		String path = packageName.replace('.', '/');
		Set<String> names = new HashSet<String>();
		try {
			Enumeration<URL> resources = cl.getResources(path);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				if ("file".equals(url.getProtocol())) {
					collectFromFolder(new File(url.toURI()), packageName, names);
				} else if ("jar".equals(url.getProtocol())) {
					collectFromJar(url, path, names);
				} else {
					logger.warn("Unsupported class location: " + url);
				}
			}
		} catch (Exception e) {
			logger.error("Failed to list classes of package " + packageName, e);
		}
		for (String name : names) {
			try {
				// initialize=false keeps static initializers from running. LinkageError is caught
				// too, so a class with missing dependencies is skipped instead of aborting the
				// scan.
				classes.add(Class.forName(name, false, cl));
			} catch (ClassNotFoundException | LinkageError e) {
				logger.warn("Failed to load class " + name, e);
			}
		}
		return classes;
	}

	private static void collectFromFolder(File folder, String packageName, Set<String> names) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String fileName = file.getName();
			if (file.isDirectory()) {
				// Each nested folder extends the package name, so package com.a with folder b
				// yields com.a.b.
				collectFromFolder(file, packageName + "." + fileName, names);
			} else if (fileName.endsWith(".class") && fileName.indexOf('$') < 0) {
				names.add(packageName + "." + fileName.substring(0, fileName.length() - ".class".length()));
			}
		}
	}

	private static void collectFromJar(URL url, String path, Set<String> names) throws IOException {
		URLConnection conn = url.openConnection();
		if (!(conn instanceof JarURLConnection)) {
			return;
		}
		// Uncached, so the JarFile opened here is not a shared cached instance, and closing it
		// below affects no other user.
		conn.setUseCaches(false);
		JarFile jar = ((JarURLConnection) conn).getJarFile();
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				// The prefix covers sub-packages as well: for path com/a, the entry
				// com/a/b/C.class becomes com.a.b.C.
				if (entryName.startsWith(path + "/") && entryName.endsWith(".class") && entryName.indexOf('$') < 0) {
					names.add(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
				}
			}
		} finally {
			jar.close();
		}
	}
}
