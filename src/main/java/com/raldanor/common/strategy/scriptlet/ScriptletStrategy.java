/*
 * Builds and runs a scriptlet for a service inside a per-plug-in sandbox, then wraps the resulting
 * Process as the returned service. doExecute refuses to run when the JVM runs as super-user,
 * builds a ScriptletRunner through createScripletRunner, runs it and wraps the Process in a
 * ScriptletServiceWrapper. The plug-in directory chosen by findGRIDletPath keys caches that
 * persist across calls, each guarded by its own map's lock: class loaders, logger managers, and
 * the plug-in's conf/properties.conf source with its parsed Properties. Constructing an instance
 * changes JVM-wide state, replacing System.out/err with thread-local streams and installing a
 * ScriptletSecurityManager.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.timing.Traced;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ScriptletStrategy extends AbstractServiceStrategy {

	private final CacheManager cacheManager;
	private final SourceFactory sourceFactory;

	/**
	 * Both caches are keyed by the absolute plug-in directory path and are read and written only
	 * while synchronized on the map itself.
	 */
	private final Map<String, URLClassLoader> loaders = new HashMap<String, URLClassLoader>(13);
	private final Map<String, RaldaNorLoggerManager> loggerManagers = new HashMap<String, RaldaNorLoggerManager>(13);
	/**
	 * Shares keys with propertiesMap; findProperties touches both only while holding the
	 * propertySources lock.
	 */
	private final Map<String, Source> propertySources;
	private final Map<String, Properties> propertiesMap;

	private final File gridletRoot;
	/**
	 * The same two streams are handed to every runner, so per-thread redirection works across
	 * concurrent executions.
	 */
	private final ThreadLocalPrintStream stdout;
	private final ThreadLocalPrintStream stderr;

	public ScriptletStrategy(String context, CacheManager cacheManager, SourceFactory sourceFactory) {
		super(context);
		if (cacheManager == null) {
			throw new IllegalArgumentException("Null CacheManager");
		}
		if (sourceFactory == null) {
			throw new IllegalArgumentException("Null SourceFactory");
		}
		this.cacheManager = cacheManager;
		this.sourceFactory = sourceFactory;

		this.propertySources = new HashMap<String, Source>(13);
		this.propertiesMap = new HashMap<String, Properties>(13);
		this.gridletRoot = findGridletRoot();

		// replace the standard streams with thread-local ones so that
		// scriptlet output/err can be redirected per thread
		stdout = new ThreadLocalPrintStream(System.out);
		stderr = new ThreadLocalPrintStream(System.err);
		// These calls are global, so each new instance wraps whatever streams are current at that
		// moment, including ones installed by an earlier instance.
		System.setOut(stdout);
		System.setErr(stderr);

		// install the scriptlet security manager, wrapping the current one
		System.setSecurityManager(new ScriptletSecurityManager(System.getSecurityManager()));
	}

	private File findGridletRoot() {
		File root = new File(new File(efRoot()), "plugins");
		try {
			// Canonicalising resolves links and ".." so the prefix checks in findPlugin and
			// findGRIDletPath compare like with like; on failure the plain absolute path is used
			// instead.
			root = root.getCanonicalFile();
		} catch (IOException ignore) {
			root = root.getAbsoluteFile();
		}
		return root;
	}

	String efRoot() {
		return Utils.getEfRoot();
	}

	// --------------------------------------------------------------------
	// Methods inherited from the AbstractServiceStrategy class
	// --------------------------------------------------------------------
	@Override
    protected Service doExecute(Service service, boolean isLocal) throws ServiceExecuteException {

		if (isSuperUserRunningJVM()) {
			throw new ServiceExecuteException("This context can not be executed in super-user mode");
		}

		// ---------------------------------------------------------------
		// run the scriptlet
		// ---------------------------------------------------------------
		ScriptletRunner runner = createScripletRunner(service);
		// The run label is service.URI() followed by action.id in parentheses, e.g. a URI of svc
		// with action.id 7 gives "svc(7)".
		Process process = runner.executeScriptlet(service.URI() + "(" + service.getProperty("action.id") + ")");

		// ---------------------------------------------------------------
		// the service wrapper
		// ---------------------------------------------------------------
		return createService(service, process);

    }

    private @Traced Service createService(Service service, Process process) {

    	ScriptletServiceWrapper wrapperService = new ScriptletServiceWrapper(service);
    	wrapperService.update(process);
		return wrapperService;
    }

	private @Traced ScriptletRunner createScripletRunner(Service service) throws ServiceExecuteException {
		
		Log log = getLog();

		ScriptletRunner runner = new ScriptletRunner(log, stdout, stderr);

		// ---------------------------------------------------------------
		// set the class loader for the scriptlet engines
		// ---------------------------------------------------------------
		String gridletRootPath   = findGRIDletPath(service, gridletRoot);

		try {
			// The loader is chosen first because it depends only on the plug-in path and is cached
			// or rebuilt per findClassLoader's rules.
			runner.setClassLoader(findClassLoader(gridletRootPath));
		} catch (MalformedURLException mue) {
			throw new ServiceExecuteException("Unable to create RaldaNor ClassLoader used to protect Scriptlet sandbox", mue);
		}

		// ---------------------------------------------------------------
		// expose the spooler directory
		// ---------------------------------------------------------------
		if (service.getSpooler() != null) {
			String tmpDir = service.getSpooler().getWorkingDirectory().getAbsolutePath();
			// Backslashes become forward slashes, e.g. C:\spool\job1 becomes C:/spool/job1.
			tmpDir = tmpDir.replace('\\', '/');
			if (log.isDebugEnabled()) {
				log.debug("set scriptlet temp dir (" + tmpDir + ")");
			}
			// Set on the service env before the beans are built, so EF_SPOOLER reaches the runner
			// through service.getEnv() below.
			service.setEnv("EF_SPOOLER", tmpDir);
		}
		
		// ---------------------------------------------------------------
		// set the proper scriptlet engine
		// ---------------------------------------------------------------
		String language = ScriptletUtils.getLanguage(service.getProperty("COMMAND_TYPE"));
		if (log.isDebugEnabled()) {
			log.debug("set scriptlet language (" + language + ")");
		}
		runner.setLanguage(language);
		
		// ---------------------------------------------------------------
		// source file
		// ---------------------------------------------------------------
		String src = service.getProperty("action.src");
		if (Utils.isVoid(src) == false) {
			src = Utils.expand(src);
			if (log.isDebugEnabled()) {
				log.debug("set scriptlet src (" + src + ")");
			}
			runner.setSrc(new File(src));
		} else {
			if (log.isDebugEnabled()) {
				log.debug("no action src found");
			}
		}
		
		// ---------------------------------------------------------------
		// text
		// ---------------------------------------------------------------
		String text = service.getProperty("COMMAND");
		// Text that is exactly "command" is treated the same as no text.
		if (Utils.isVoid(text) == false && ! "command".equals(text)) {
			runner.addText(text);
			if (log.isDebugEnabled()) {
				log.debug("set scriptlet text");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("no action text found");
			}
		}

		// ---------------------------------------------------------------
		// the beans
		// ---------------------------------------------------------------
		Properties properties = createScriptletEnvironment(findProperties(gridletRootPath));
		properties.putAll(service.getEnv());
		
		if (service.getUser() != null) {
			properties.putAll(toProperties(service.getUser().getSessionSettings()));
		}
		runner.addBeans(properties);

		// The environment bean is built from the same merged properties, with the plug-in's logger
		// manager and the shared cache manager.
		runner.addBean(ScriptletEnvironment.ENVIRONMENT, findScriptEnvironment(gridletRootPath, properties));
		
		return runner;
	}
	
	private Properties createScriptletEnvironment(Properties env) {

		Properties properties = new Properties();

		// The input is the cached Properties from findProperties, so copying here leaves the cache
		// untouched when service values are merged in later.
		for (String key : env.stringPropertyNames()) {
			if (Utils.isValidPropertyName(key)) {
				properties.setProperty(key, env.getProperty(key));
			} else {
				getLog().warn("property (" + key + ") has been discarded since it is not valid for the environment");
			}
		}

		return properties;
	}
	
	private Properties toProperties(Map<String, SessionValue> sessionSettings) {

		Properties properties = new Properties();
		
		// Each session value is stored as its toString() text.
		for (Map.Entry<String, SessionValue> entry : sessionSettings.entrySet()) {
			properties.setProperty(entry.getKey(), entry.getValue().toString());
		}
		
		return properties;
	}
	
	private ScriptletEnvironment findScriptEnvironment(String gridletRootPath, Properties environment) {		
		return new DefaultScriptletEnvironment(findLoggerManager(gridletRootPath), environment, cacheManager);
	}

	private RaldaNorLoggerManager findLoggerManager(String gridletRootPath) {
		RaldaNorLoggerManager manager = null;
		synchronized (loggerManagers) {
			manager = loggerManagers.get(gridletRootPath);
			// A logger manager is created once per plug-in path; when configuration fails, the
			// console fallback is cached too, so the load is not retried for that path.
			if (manager == null) {
				try {
					manager = createScriptletLoggerManager(findPlugin(gridletRootPath));
				} catch (LogConfigureException lce) {
				    getLog().warn("couldn't load log configuration for plug-in (" + gridletRootPath + ")", lce);
					manager = new ConsoleLoggerManager(0);
				}
				loggerManagers.put(gridletRootPath, manager);
				if (getLog().isDebugEnabled()) {
					getLog().debug("new scriptlet logger manager for path (" + gridletRootPath + ")");
				}
			} else {
				if (getLog().isDebugEnabled()) {
					getLog().debug("cache hit for scriptlet logger manager from path (" + gridletRootPath + ")");
				}
			}
		}
		return manager;
	}

	/**
	 * Package-private so the creation of the logger manager can be replaced.
	 */
	ScriptletLoggerManager createScriptletLoggerManager(String plugin) throws LogConfigureException {
		return new ScriptletLoggerManager(plugin);
	}

	private String findPlugin(String gridletRootPath) {
		String plugin = "";
		String path = gridletRoot.getAbsolutePath();
		// The plug-in name is the path below the root without the leading separator, e.g. root
		// /ef/plugins and path /ef/plugins/foo give "foo"; the root itself or an unrelated path
		// gives "".
		if (gridletRootPath.startsWith(path) && gridletRootPath.length() > path.length()){
			getLog().debug("gridletRootPath (" + gridletRootPath + ")");
			getLog().debug("gridletRoot (" + gridletRoot + ")" );
			plugin = gridletRootPath.substring(path.length() + 1);
		} else {
			if (getLog().isDebugEnabled()) {
				getLog().debug("couldn't find plugin for (" + gridletRootPath + ") using GRIDLET_ROOT (" + gridletRoot + ")");
			}
		}
		return plugin;
	}

	@Override
    protected String getSuperUser() {
		return "root";
    }

	protected URLClassLoader findClassLoader(String gridletRootPath) throws MalformedURLException {
		URLClassLoader loader = null;
		boolean isDynamicClassLoading = isDynamicClassLoading(gridletRootPath);
		getLog().debug("isDynamicClassLoading (" + isDynamicClassLoading + ") for path (" + gridletRootPath + ")");
		// With dynamic loading, every call builds a fresh loader over the current JARs and nothing
		// is cached; otherwise the first loader built for the path is reused.
		if (isDynamicClassLoading) {
			// Plug-in JARs and classes go into a URLClassLoader whose parent is the current
			// loader, which is then wrapped by the common scriptlet loader.
			loader = findCommonClassLoader(gridletRootPath, new URLClassLoader(getURLs(gridletRootPath), findCurrentClassLoader()));
		} else {
			synchronized (loaders) {
				loader = loaders.get(gridletRootPath);
				if (loader == null) {
					loader = findCommonClassLoader(gridletRootPath, new URLClassLoader(getURLs(gridletRootPath), findCurrentClassLoader()));
					loaders.put(gridletRootPath, loader);
					if (getLog().isDebugEnabled()) {
						getLog().debug("new scriptlet loader for path (" + gridletRootPath + ")");
					}
				} else {
					if (getLog().isDebugEnabled()) {
						getLog().debug("cache hit for scriptlet loader from path (" + gridletRootPath + ")");
					}
				}
			}
		}
		return loader;
	}
	
	private boolean isDynamicClassLoading(String gridletRootPath) {
		Properties properties = findProperties(gridletRootPath);
		// Boolean.valueOf returns false for a missing key and true only for "true", ignoring case.
		return Boolean.valueOf(properties.getProperty("ef.dynamic.class.loading"));
	}

	private Properties findProperties(String gridletRootPath) {
		Properties properties = new Properties();
		synchronized (propertySources) {
			Source source = propertySources.get(gridletRootPath);
			if (source == null) {
				source = createSource(gridletRootPath);
				// With no source for the path, an empty Properties is returned and nothing is
				// cached, so the source is tried again on the next call.
				if (source == null) {
					return properties;
				}
				propertySources.put(gridletRootPath, source);
			}
			properties = propertiesMap.get(gridletRootPath);
			// The file is reparsed only when the source reports a change or nothing is cached yet.
			if (source.wasModified() || properties == null) {
				properties = new Properties();
				// If loading fails, the new object holds whatever was read before the error and
				// the map keeps its previous entry.
				try (InputStream inputStream = source.getInputStream()) {
					properties.load(inputStream);
					propertiesMap.put(gridletRootPath, properties);
				} catch (IOException ioe) {
					getLog().warn("unable to load plug-in (" + gridletRootPath + ") configuration", ioe);
				}
			}
			return properties;
		}
	}

	private Source createSource(String gridletRootPath) {
		Source source = null;
		try{
			// Resolves <plug-in path>/conf/properties.conf; a creation failure yields null, which
			// callers handle as "no properties".
			source = sourceFactory.create(gridletRootPath + File.separator + "conf" + File.separator + "properties.conf");
		} catch (SourceCreateException e){}
		return source;
	}

	protected URL[] getURLs(String gridletRootPath) {
		List<URL> urlList = new ArrayList<URL>();
		File scriptDirectory = new File(gridletRootPath);
		// JAR URLs from lib/jars come before the lib/classes directory, so they appear first in
		// the loader's search order.
		if (scriptDirectory != null && scriptDirectory.isDirectory()) {
			File libDirectory = new File(scriptDirectory, "lib/jars");
			if (libDirectory.exists() && libDirectory.isDirectory()) {

				DirectoryScanner dirScanner = new DirectoryScanner(new FileFilter() {
					public boolean accept(File file) {
						// Only readable regular files ending in ".jar" are accepted.
						return file.isFile() && file.canRead() && file.getName().endsWith(".jar");
					}
				});

				for (File f : dirScanner.scan(libDirectory)) {

					try {
						URL url = f.toURI().toURL();
						urlList.add(url);
						if (getLog().isDebugEnabled()) {
							getLog().debug("added JAR (" + url + ")");
						}
					} catch (MalformedURLException mfue) {
						if (getLog().isWarnEnabled()) {
							getLog().warn("couldn't add JAR (" + f + ")", mfue);
						}
					}
				}
			}
			File classesDirectory = new File(scriptDirectory, "lib/classes");
			if (classesDirectory.exists() && classesDirectory.isDirectory()) {
				try {
					URL url = classesDirectory.toURI().toURL();
					urlList.add(url);
					if (getLog().isDebugEnabled()) {
						getLog().debug("added classes dir (" + url + ")");
					}
				} catch (MalformedURLException mfue) {
					if (getLog().isWarnEnabled()) {
						getLog().warn("couldn't add classes dir (" + classesDirectory + ")", mfue);
					}
				}
			}
		}
		return urlList.toArray(new URL[urlList.size()]);
	}

	protected String findGRIDletPath(Service service, File gridletROOT) {
			
		File f = gridletROOT;
		
		// EF_PLUGIN_PATH, once expanded, takes precedence over anything derived from action.src;
		// with neither set, the plug-in root itself is used.
		String path = service.getProperty("EF_PLUGIN_PATH");
		if (Utils.isVoid(path) == false) {	
			
			path = Utils.expand(path);
			if (getLog().isDebugEnabled()) {
				getLog().debug("found plug-in path (" + path + ")");
			}
			f = new File(path);
			
		} else{
		
			String src = service.getProperty("action.src");		
			if (Utils.isVoid(src) == false) {
				
				src = Utils.expand(src);
				if(getLog().isDebugEnabled()) {
					getLog().debug("found action src (" + src + ")");
				}
				// The first path segment below the root names the plug-in, e.g. root /ef/plugins
				// and src /ef/plugins/foo/scripts/a.js reduce to "foo".
				if (src.startsWith(f.getAbsolutePath())) {
					src = src.substring(f.getAbsolutePath().length());
					if (src.startsWith(File.separator)) {
						src = src.substring(1);
					}
					int index = src.indexOf(File.separator);
					if (index >= 0) {
						src = src.substring(0, index);
					}
				}
				if(getLog().isDebugEnabled()) {
					getLog().debug("converted action src to (" + src + ")");
				}
				// When src does not start with the root, the whole expanded string is resolved
				// under the root as it stands.
				f = new File(gridletROOT, src);
			}
		}

		if(getLog().isDebugEnabled()) {
			getLog().debug("using plugin path (" + f + ")");
		}
		
		return f.getAbsolutePath();
	}
	
	protected URLClassLoader findCommonClassLoader(String gridletRootPath, ClassLoader loader) {
		// Adds the EF root and plug-in path to the loader chain through a ScriptletClassLoader.
		return new ScriptletClassLoader(loader, efRoot(), gridletRootPath);
	}
	
	protected ClassLoader findCurrentClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		if (loader == null) {
			loader = getClass().getClassLoader();
		}
		return loader;
	}

	// --------------------------------------------------------------------
	// Object.toString() implementation
	// --------------------------------------------------------------------
	@Override
    public String toString() {
		return "ScriptletStrategy";
	}
}
