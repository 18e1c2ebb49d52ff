/*
 * Launches the application: it checks that the runtime is Java 8 or later, works out a home
 * directory, sets it as both sps.home and user.dir, then builds a class loader over the jars in
 * the home's lib folder and calls com.sydalor.sps.SPS main by reflection. The home property must
 * be set before initClassLoader reads it, and loadSpsClass uses the context class loader that
 * initClassLoader installs.
 */
package com.sydalor.sps.startup;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Bootstrap {


	public final static String SPS_HOME = "sps.home";


	public static void main(String[] args) {

		if (!checkJava()) {
			return;
		}

		String spsHome = findSpsHome();
		if (spsHome == null) {
			// The classpath root: a classes folder, or the folder holding bootstrap.jar, which has
			// no root folder of its own.
			File root = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().getPath());
			if (root.isFile()) {
				root = root.getParentFile();
			}
			// The home is the parent of that root, so /opt/sps/bin/bootstrap.jar gives /opt/sps.
			spsHome = root.getAbsoluteFile().getParentFile().getAbsolutePath();
		}
		System.setProperty(SPS_HOME, spsHome);
		System.setProperty("user.dir", spsHome);


		initClassLoader();

		Class<?> mainClass = loadSpsClass();


		try {
			Method method = mainClass.getMethod("main", String[].class);
			// The cast passes args as the single String[] parameter rather than spreading it as
			// varargs.
			method.invoke(null, (Object) args);

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

	}
	
	static boolean checkJava() {

		int major = 1, minor = 0;
		String runtimeVer = System.getProperty("java.version");
		
		// "1.8.0_292" gives major 1 and minor 8; "17" has one part, so only major 17 is parsed.
		String[] vers = runtimeVer.split("\\.");
		if (vers != null && vers.length > 1) {
			try {
				major = Integer.parseInt(vers[0]);
			} catch (Exception e) {
				major = 0;
			}

			try {
				minor = Integer.parseInt(vers[1]);
			} catch (Exception e) {
				minor = 0;
			}
		} else {
			try {
				major = Integer.parseInt(vers[0]);
			} catch (Exception e) {
				major = 0;
			}
		}


		if (major < 1 || (major == 1 && minor < 8) ) {
			String message = "Java version 1.8.0 or later is required, runtime:" + runtimeVer;
			System.err.println(message);
			return false;
		}

		return true;

	}

	static String findSpsHome() {

		String spsHome = System.getProperty(SPS_HOME);
		if (spsHome != null && spsHome.length() > 0 && (new File(spsHome)).exists()) {
			return spsHome;
		}
		
		File dir = new File(System.getProperty("user.dir"));
		while (dir != null) {
			File bootstrap = new File(dir, "bootstrap.jar");
			if (bootstrap.exists()) {
				// The jar sits one level below the home, so a match in /opt/sps/bin returns
				// /opt/sps.
				return dir.getParent();
			}
			dir = dir.getParentFile();
		}

		return null;
	}
	

	static void initClassLoader() {

		String spsHome = System.getProperty(SPS_HOME);
		File libDir = new File(spsHome, "lib");

		// Without lib the context loader is left unchanged, and loadSpsClass searches the existing
		// one.
		if (!libDir.exists()) {
			return;
		}

		File[] libs = libDir.listFiles();

		List<URL> jarUrls = new ArrayList<>(100);
		for (File jar: libs) {
			if (jar.getName().endsWith(".jar")) {
				try {
					jarUrls.add(jar.toURI().toURL());
				} catch (MalformedURLException e) {
				}
			}
		}

		ClassLoader bootstrapCl = Bootstrap.class.getClassLoader();
		// Parent delegation lets the jars see classes already visible to Bootstrap.
		URLClassLoader spsClassLoader = new URLClassLoader(jarUrls.toArray(new URL[jarUrls.size()]), bootstrapCl);

		Thread.currentThread().setContextClassLoader(spsClassLoader);
	}




	static Class<?> loadSpsClass() {
		ClassLoader spsClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			return spsClassLoader.loadClass("com.sydalor.sps.SPS");
		} catch (ClassNotFoundException e) {
			// This is thrown outside main's try, so it ends startup uncaught.
			throw new RuntimeException(e);
		}

	}



}
