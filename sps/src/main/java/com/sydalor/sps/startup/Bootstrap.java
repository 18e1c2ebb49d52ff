/*
 * Launches the application: it refuses to run on Java older than 1.8 and resolves a home folder,
 * which it publishes as the sps.home and user.dir system properties. It then builds a class loader
 * from the jars in the home's lib folder, loads the main application class through it and calls
 * that class's static main with the same arguments. The order matters: initClassLoader reads
 * sps.home, and loadSpsClass reads the context class loader that initClassLoader installs.
 */
package com.sydalor.sps.startup;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Bootstrap for SPS
 */
public class Bootstrap {

    public final static String SPS_HOME = "sps.home";

    public static void main(String[] args) {
        if (!checkJava()) {
            return;
        }
        String home = findSpsHome();
        if (home == null) {
            // The classpath root: a classes folder, or the folder holding bootstrap.jar, which has
            // no root folder of its own.
            File root = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            if (root.isFile()) {
                root = root.getParentFile();
            }
            // Home is the parent of the classpath root, so a jar sitting in <home>/bin resolves to
            // <home>.
            home = root.getAbsoluteFile().getParentFile().getAbsolutePath();
        }
        System.setProperty(SPS_HOME, home);
        System.setProperty("user.dir", home);
        initClassLoader();
        Class<?> spsClass = loadSpsClass();
        try {
            Method method = spsClass.getMethod("main", String[].class);
            // Wrapping args in an Object array passes the whole array as main's single parameter
            // instead of spreading its items as varargs.
            method.invoke(null, new Object[]{args});
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    static boolean checkJava() {
        String version = System.getProperty("java.version");
        // Worked cases: "1.8.0_292" gives major 1 and minor 8 and passes; "1.7.0" gives minor 7
        // and fails; "17.0.2" passes on major 17 alone. A first token that is not a plain number
        // sets major to 0, which fails.
        String[] tokens = version.split("\\.");
        int major = 1, minor = 0;
        if (tokens != null && tokens.length > 0) {
            try {
                major = Integer.parseInt(tokens[0]);
            } catch (Exception e) {
                major = 0;
            }
            if (tokens.length > 1) {
                try {
                    minor = Integer.parseInt(tokens[1]);
                } catch (Exception e) {
                    minor = 0;
                }
            }
        }
        if (major >= 1 && !(major == 1 && minor < 8)) {
            return true;
        }
        System.err.println("Java version 1.8.0 or later is required");
        return false;
    }

    static String findSpsHome() {
        String path = System.getProperty(SPS_HOME);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
        }
        // Walks up from the working folder to the first folder containing bootstrap.jar and
        // returns that folder's parent, or null when none is found.
        File file = new File(System.getProperty("user.dir"));
        while (file != null) {
            if (new File(file, "bootstrap" + ".jar").exists()) {
                return file.getParent();
            }
            file = file.getParentFile();
        }
        return null;
    }

    static void initClassLoader() {
        File libDir = new File(System.getProperty(SPS_HOME), "lib");
        if (!libDir.exists()) {
            return;
        }
        List<URL> ls = new ArrayList<>(100);
        for (File file : libDir.listFiles()) {
            // Only the top level of lib is scanned, and only names ending in .jar are added.
            if (!file.getName().endsWith(".jar")) {
                continue;
            }
            try {
                ls.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                // nothing
            }
        }
        ClassLoader parent = Bootstrap.class.getClassLoader();
        // The bootstrap's own loader is the parent, so classes it can see take precedence over the
        // lib jars. When lib is absent the method has already returned and the context loader is
        // left unchanged.
        ClassLoader loader = new URLClassLoader(ls.toArray(new URL[ls.size()]), parent);
        Thread.currentThread().setContextClassLoader(loader);
    }

    static Class<?> loadSpsClass() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return loader.loadClass("com.sydalor.sps.SPS");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
