/*
 * Static helpers shared by the scriptlet code: they decide whether an engine result counts as
 * null, pick the default language, and collect class-path URLs for a plug-in directory. getURLs
 * lists the JARs directly in lib/jars, then lib/classes, and mergeURLs joins the lists for two
 * directories, keeping the first directory's entries first.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

final class ScriptletUtils {

	static final String JYTHON = "jython";

	static final String JYTHON_NONE = "none";

	static final String JAVASCRIPT = "javascript";

	static final String LIB_CLASSES = "lib" + File.separator + "classes";

	static final String LIB_JARS = "lib" + File.separator + "jars";

	private static final String ORG_MOZILLA_JAVASCRIPT_UNDEFINED = "org.mozilla.javascript.Undefined";

	private ScriptletUtils() {}

	/**
	 * A JavaScript result counts as null when it is null or of the engine's Undefined class; a
	 * Jython result when its text is "none" in any case; any other language checks only for null.
	 */
	static boolean isNull(Object result, String scriptletType) {

		if (JAVASCRIPT.equals(scriptletType)) {
			return (result == null) || (result.getClass().getName().equals(ORG_MOZILLA_JAVASCRIPT_UNDEFINED));
		}
		if (JYTHON.equals(scriptletType)) {
			return (result == null) || (JYTHON_NONE.equalsIgnoreCase(result.toString()));
		}
		return (result == null);
	}

	static URL[] getURLs(String rootPath) {

		List<URL> urlList = new ArrayList<URL>();

		// A void root path or one that is not a directory yields an empty array.
		if (Utils.isVoid(rootPath) == false) {
			File scriptDirectory = new File(rootPath);
			if (scriptDirectory.isDirectory()) {
				addJarURLs(urlList, scriptDirectory);
				addClassesURL(urlList, scriptDirectory);
			}
		}

		return urlList.toArray(new URL[urlList.size()]);
	}

	private static void addClassesURL(List<URL> urlList, File scriptDirectory) {

		File classesDirectory = new File(scriptDirectory, LIB_CLASSES);
		if (classesDirectory.exists()) {
			try {
				urlList.add(classesDirectory.toURI().toURL());
			} catch (MalformedURLException mfue) {
				if (getLog().isWarnEnabled()) {
					getLog().warn("couldn't add classes dir (" + classesDirectory + ")", mfue);
				}
			}
		}
	}

	private static void addJarURLs(List<URL> urlList, File scriptDirectory) {

		File libDirectory = new File(scriptDirectory, LIB_JARS);
		if (libDirectory.exists()) {
			for (File f : getJarFiles(libDirectory)) {
				try {
					urlList.add(f.toURI().toURL());
				} catch (MalformedURLException mfue) {
					if (getLog().isWarnEnabled()) {
						getLog().warn("couldn't add JAR (" + f + ")", mfue);
					}
				}
			}
		}
	}

	private static File[] getJarFiles(File libDirectory) {
		return createJarScanner(libDirectory).scan(libDirectory);
	}

	private static DirectoryScanner createJarScanner(final File parent) {

		return new DirectoryScanner(new FileFilter() {

			@Override
			public boolean accept(File file) {
				// The parent check keeps only JARs directly inside lib/jars, even if the scanner
				// returns files from subdirectories.
				return parent.equals(file.getParentFile()) && file.isFile() && file.canRead()
						&& file.getName().endsWith(".jar");
			}
		});
	}

	static URL[] mergeURLs(String firstPath, String secondPath) {

		URL[] firstArray = getURLs(firstPath);
		URL[] secondArray = getURLs(secondPath);

		// The result length is the sum of both, e.g. two URLs from the first path and one from the
		// second give three, with the first path's entries first.
		URL[] finalArray = new URL[firstArray.length + secondArray.length];

		System.arraycopy(firstArray, 0, finalArray, 0, firstArray.length);
		System.arraycopy(secondArray, 0, finalArray, firstArray.length, secondArray.length);

		return finalArray;
	}

	private static Log getLog() {
		return LogFactory.getLog(ScriptletUtils.class);
	}

	static String getLanguage(String lang) {
		// A void COMMAND_TYPE defaults to javascript; any other value is passed through unchanged.
		return (Utils.isVoid(lang)) ? JAVASCRIPT : lang;
	}
}
