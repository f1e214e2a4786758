/*
 * Fills a PicoContainer with the RaldaNor server's components, but only when the composition scope
 * is a ServletContext; any other scope registers nothing. composeContainer runs the steps in a
 * fixed order. It first installs a service locator and server utilities, then registers the EC2
 * detector and context, the logger and the base components. Next come the edition-specific
 * RaldaNor class, its store, the post-processor and the licensing components, and finally the
 * chosen store is handed to the utilities. The static maps link an edition key to a RaldaNor
 * class, a fallback edition and that class's store and reaper. loadRaldaNor walks the fallback
 * chain until some class loads.
 */
package com.raldanor.server.pico;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.AuthorizationManagerImpl;
import com.raldanor.agent.AgentCreator;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.environment.EC2Detector;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.environment.FileBasedEC2Detector;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.DefaultRaldaNorVersion;
import com.raldanor.common.license.RaldaNorVersion;
import com.raldanor.common.license.LicenseConstants;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.messagebus.DefaultMessageBus;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.service.DefaultServiceParserFactory;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.strategy.scriptlet.Performance;
import com.raldanor.common.utils.DefaultSystemProperties;
import com.raldanor.common.utils.EFSystemProperties;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.DefaultSourceFactory;
import com.raldanor.source.FallbackFileSource;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;
import com.raldanor.xml.DefaultDocumentCache;
import com.raldanor.common.utils.xml.DefaultStylesheetCacheFactory;
import com.raldanor.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.xml.DocumentCache;
import com.raldanor.common.utils.xml.FixedStylesheetCacheFactory;
import com.raldanor.xml.JAXPParser;
import com.raldanor.common.utils.xml.JAXPTransformer;
import com.raldanor.common.utils.xml.StylesheetCacheFactory;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.DefaultUserPreferencesManager;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.audit.AuditSystem;
import com.raldanor.server.audit.EFPortalAuditSystem;
import com.raldanor.server.authorization.AccountLocker;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.authorization.DefaultAccountLocker;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.services.DefaultServiceFactory;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.nanocontainer.integrationkit.ContainerComposer;
import org.picocontainer.MutablePicoContainer;

/**
 * Used as a NanoContainer ContainerComposer; all state lives in the static maps and in the
 * container passed to composeContainer.
 */
public class RaldaNorContainerComposer implements ContainerComposer {

  /**
   * Maps an edition key to the RaldaNor class name to load for it.
   */
  private static final Map<String, String> ENGINFRAMES;
  /**
   * Fallback chain between edition keys, walked by loadRaldaNor when an edition's class cannot
   * be loaded: "ent" and "elements" go to "pro", then "pro" to "std". A cycle here would make
   * loadRaldaNor loop forever.
   */
  private static final Map<String, String> VERSIONS;
  /**
   * Keyed by the loaded RaldaNor class name, not by the edition key. Every class reachable
   * through ENGINFRAMES needs an entry, or loadServiceDefinitonStore throws an Error.
   */
  private static final Map<String, String> STORES;
  /**
   * Keyed like STORES by loaded class name; all four editions name the same reaper class.
   */
  private static final Map<String, String> REAPERS;

  static {
    ENGINFRAMES = new HashMap<String, String>(5);
    ENGINFRAMES.put("ent", "com.raldanor.server.enterprise.RaldaNor");
    ENGINFRAMES.put("pro", "com.raldanor.server.repository.pro.RaldaNor");
    ENGINFRAMES.put("std", "com.raldanor.server.repository.std.RaldaNor");
    ENGINFRAMES.put("elements",
        "com.raldanor.server.repository.elements.RaldaNor");

    VERSIONS = new HashMap<String, String>(5);
    VERSIONS.put("ent", "pro");
    VERSIONS.put("pro", "std");
    // The explicit null ends the fallback chain: findNextVersion returns null for "std", so
    // loadRaldaNor breaks out and throws.
    VERSIONS.put("std", null);
    VERSIONS.put("elements", "pro");

    STORES = new HashMap<String, String>(5);
    STORES.put("com.raldanor.server.repository.std.RaldaNor",
        "com.raldanor.server.repository.std.StandardServiceDefinitionStore");
    STORES.put("com.raldanor.server.repository.pro.RaldaNor",
        "com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore");
    STORES.put("com.raldanor.server.enterprise.RaldaNor",
        "com.raldanor.server.enterprise.EnterpriseServiceDefinitionStore");
    STORES
        .put(
            "com.raldanor.server.repository.elements.RaldaNor",
            "com.raldanor.server.repository.elements.ElementsServiceDefinitionStore");

    REAPERS = new HashMap<String, String>(5);
    REAPERS.put("com.raldanor.server.repository.std.RaldaNor",
        "com.raldanor.server.repository.DefaultSpoolerReaper");
    REAPERS.put("com.raldanor.server.repository.pro.RaldaNor",
        "com.raldanor.server.repository.DefaultSpoolerReaper");
    REAPERS.put("com.raldanor.server.enterprise.RaldaNor",
        "com.raldanor.server.repository.DefaultSpoolerReaper");
    REAPERS.put("com.raldanor.server.repository.elements.RaldaNor",
        "com.raldanor.server.repository.DefaultSpoolerReaper");
  }

  @Override
  public void composeContainer(MutablePicoContainer container,
      Object compositionScope) {
    // Fails fast before any global state such as the service locator or Utils is touched.
    if (container == null) {
      throw new IllegalArgumentException("The container can not be NULL");
    }

    // For any other scope, including null, nothing is registered and only the message at the end
    // is printed.
    if (compositionScope instanceof ServletContext) {
      // Installed before anything is registered; the locator wraps this same container, which the
      // steps below then fill.
      Utils.setServiceLocator(new PicoLocator(container));
      final ServletContext servletContext = (ServletContext) compositionScope;
      // Strips the leading slash of the context path, for example "/raldanor" becomes
      // "raldanor". The root context "" stays "".
      final String prefix = servletContext.getContextPath().replaceFirst("/",
          "");
      // The ServerUtils built here from the context prefix is what makeUtils is cast back to
      // further down; any other type there would throw ClassCastException.
      Utils.loadUtils(new ServerUtils(prefix));

      registerEC2Detector(container);

      // Registration only: the context is built on its first lookup, which happens inside
      // LicensingMethod.registerLicensingComponents.
      container.registerComponentImplementation(RaldaNorContext.class,
          RaldaNorContext.class);

      // Runs before the other registration steps, so later getLog calls, such as the edition
      // message in loadRaldaNor, go through the configured manager or the console fallback.
      registerLoggerManager(container);
      registerBaseComponents(container);

      final ServerUtils utils = (ServerUtils) Utils.makeUtils();
      // Set up before registerRaldaNor, which reads the repository directory and the
      // processor.conf property through Utils.
      utils.setup(servletContext);

      registerDataStructureProvider(container);
      container.registerComponentImplementation(
          RaldaNorSessionManager.class, DefaultRaldaNorSessionManager.class);
      container.registerComponentImplementation(AccountLocker.class,
          DefaultAccountLocker.class);
      registerRaldaNor(container);
      // Comes after registerEC2Detector because licensing instantiates RaldaNorContext here to
      // pick its method.
      LicensingMethod.registerLicensingComponents(container);
      // Looking up the store instantiates the class picked in registerServiceDefinitionStore. Its
      // constructor dependencies must be registered by now, which is why this comes after every
      // registration step.
      utils.setServiceDefinitionStore((ServiceDefinitionStore) container
          .getComponentInstance(ServiceDefinitionStore.class));

      // The result is discarded; the call only makes sure the context instance exists once
      // composition ends.
      container.getComponentInstance(RaldaNorContext.class);
    }

    // Printed for every scope, even when nothing was registered.
    System.out.println("PicoContainer classes registered.");

  }

  /**
   * Package-private, so code in this package can override it to bind another provider.
   */
  void registerDataStructureProvider(final MutablePicoContainer container) {
    container.registerComponentImplementation(
        FullDataStructureProvider.class,
        HazelcastDataStructuresProvider.class);
  }

  /**
   * Must run before RaldaNorContext is first looked up, because building the context resolves the
   * detector.
   */
  void registerEC2Detector(
      final MutablePicoContainer container) {
    container.registerComponentImplementation(EC2Detector.class,
        FileBasedEC2Detector.class);
  }

  /**
   * Looked up on each call, so it goes through whichever logger manager registerLoggerManager
   * installed.
   */
  private Log getLog() {
    return LogFactory.getLog(getClass());
  }

  /**
   * Reads EF_CONF_ROOT/raldanor/log.server.xconf, falling back to EF_ROOT/conf/log.server.xconf.
   * A configuration failure does not stop startup; logging then goes to the console.
   */
  private void registerLoggerManager(final MutablePicoContainer container) {
    // If EF_ROOT or EF_CONF_ROOT is unset, the File constructor gets a null parent and the path
    // resolves against the working directory, for example "conf/log.server.xconf".
    final File confFile = new File(System.getProperty("EF_ROOT"),
        "conf/log.server.xconf");
    final File primaryFile = new File(System.getProperty("EF_CONF_ROOT"),
        "raldanor/log.server.xconf");

    try {
      LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(
          new FallbackFileSource(primaryFile, confFile)));
    }
    catch (LogConfigureException | SourceCreateException lce) {
      // Only these two exception types are caught; anything else thrown while configuring aborts
      // composition.
      lce.printStackTrace(System.err);
      System.err
          .println("Unable to configure default logger manager, using console");
      LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(2));
    }
  }

  private void registerBaseComponents(MutablePicoContainer container) {
    container.registerComponentImplementation(CacheManager.class,
        ExecutionContextCacheManager.class);
    // SourceFactory has to be registered here because findPostProcessorSource looks it up from the
    // container while registerRaldaNor is running.
    container.registerComponentImplementation(SourceFactory.class,
        DefaultSourceFactory.class);
    container.registerComponentImplementation(DocParser.class,
        JAXPParser.class);
    container.registerComponentImplementation(DocTransformer.class,
        JAXPTransformer.class);
    container.registerComponentImplementation(DocumentCache.class,
        DefaultDocumentCache.class);
    container.registerComponentImplementation(AuthorizationManager.class,
        AuthorizationManagerImpl.class);
    container.registerComponentImplementation(ServiceStrategyFactory.class,
        ServiceStrategyFactory.class);
    container.registerComponentImplementation(AgentCreator.class,
        DefaultAgentCreator.class);
    container.registerComponentImplementation(ServiceExecutor.class,
        DefaultServiceExecutor.class);
    container.registerComponentImplementation(ServiceParserFactory.class,
        DefaultServiceParserFactory.class);
    container.registerComponentImplementation(ServiceFactory.class,
        DefaultServiceFactory.class);

    // The stylesheet cache factory is picked by license edition: Elements gets the fixed factory,
    // every other edition the default one.
    final Class<?> stylesheetCache =
        LicenseUtil.isElements() ? FixedStylesheetCacheFactory.class
            : DefaultStylesheetCacheFactory.class;
    container.registerComponentImplementation(StylesheetCacheFactory.class,
        stylesheetCache);

    container.registerComponentImplementation(MessageBus.class,
        DefaultMessageBus.class);
    container.registerComponentImplementation(ServiceScheduler.class,
        ServiceScheduler.class);
    container.registerComponentImplementation(Performance.class,
        Performance.class);
    container.registerComponentImplementation(EFSystemProperties.class,
        DefaultSystemProperties.class);
  }

  private void registerRaldaNor(final MutablePicoContainer container) {
    // Throws Error if no edition in the fallback chain loads, so nothing after this line is
    // registered in that case.
    final Class<?> raldanor = loadRaldaNor(container);

    container.registerComponentImplementation(RaldaNor.class, raldanor);
    container.registerComponentImplementation(AuditSystem.class,
        EFPortalAuditSystem.class);
    container.registerComponentImplementation(AuthenticationManager.class,
        CentralAuthority.class);
    // Registers the spooler factory, the repository directory and the spooler repository.
    registerSpoolerRepository(raldanor, container);
    // Must follow loadRaldaNor, since the store is chosen by the class actually loaded, which
    // may be a fallback.
    registerServiceDefinitionStore(raldanor, container);
    // Registers the processor configuration as the container's Source and a RaldaNorPostProcessor
    // to use it; throws Error when the configuration is missing or cannot be loaded.
    registerPostProcessor(container);
    container.registerComponentImplementation(UserPreferencesManager.class,
        DefaultUserPreferencesManager.class);
    container.registerComponentImplementation(RaldaNorVersion.class,
        DefaultRaldaNorVersion.class);
  }

  /**
   * Returns the edition key. An enterprise license always yields "ent". Otherwise the "RaldaNor
   * " prefix is cut from PRODUCT and the rest lowercased, for example "RaldaNor PRO" gives
   * "pro". A PRODUCT shorter than that prefix throws StringIndexOutOfBoundsException.
   */
  String findRaldaNorVersion(final MutablePicoContainer container) {
    if (LicenseUtil.isEnterprise()) {
      return "ent";
    }

    String version = LicenseConstants.PRODUCT;
    version = version.substring("RaldaNor ".length(), version.length());
    return version.toLowerCase();
  }

  /**
   * Tries the class for the current edition key; on any Exception it moves to the next key in
   * VERSIONS. For example, if "elements" fails to load, it tries "pro", then "std", and after
   * "std" it throws Error.
   */
  private Class<?> loadRaldaNor(final MutablePicoContainer container) {

    String currentVersion = findRaldaNorVersion(container);
    // The original key is kept unchanged for the log and error messages while currentVersion moves
    // along the fallback chain.
    final String version = currentVersion;
    getLog().info("Starting RaldaNor " + version);

    Class<?> raldanor = null;
    while (raldanor == null) {

      // An edition key missing from ENGINFRAMES yields null here, and Class.forName(null) throws
      // NullPointerException. That is caught below like a missing class, and since VERSIONS has no
      // entry either, the loop ends in the Error.
      final String className = ENGINFRAMES.get(currentVersion);
      try {
        raldanor = Class.forName(className);
      }
      catch (final Exception e) {
        currentVersion = findNextVersion(currentVersion);
        if (currentVersion != null) {
          getLog().info(
              "RaldaNor " + version + " not found, trying fallback to "
                  + currentVersion);
        }
        else {
          break;
        }
      }
    }

    if (raldanor != null) {
      return raldanor;
    }

    throw new Error("RaldaNor couldn't create repository for (" + version
        + ") version");
  }

  /**
   * Returns null both for "std" and for any key absent from VERSIONS, and either one stops the
   * fallback loop.
   */
  String findNextVersion(final String name) {
    return VERSIONS.get(name);
  }

  private void registerSpoolerRepository(final Class<?> raldanor,
      final MutablePicoContainer container) {

    container.registerComponentImplementation(SpoolerFactory.class,
        DefaultSpoolerFactory.class);
    // Registered under File.class, so Pico injects this directory into any component that takes a
    // File constructor parameter, such as the spooler classes registered here.
    container.registerComponentInstance(File.class, findRepositoryDir());

    container.registerComponentImplementation(SpoolerRepository.class,
        DefaultSpoolerRepository.class);
  }

  private File findRepositoryDir() {

    final File repositoryDir = Utils.getRepositoryDir();

    // Creates the repository directory tree when it is absent; a failed mkdirs stops startup with
    // an Error.
    if ((!repositoryDir.exists()) && (!repositoryDir.mkdirs())) {
      throw new Error("RaldaNor couldn't create repository in ("
          + repositoryDir.getAbsolutePath() + ")");
    }

    return repositoryDir;
  }

  private void registerServiceDefinitionStore(final Class<?> raldanor,
      final MutablePicoContainer container) {
    container.registerComponentImplementation(ServiceDefinitionStore.class,
        loadServiceDefinitonStore(raldanor));
  }

  /**
   * A class with no STORES entry, or a store class that cannot be found, ends in the same Error;
   * the ClassNotFoundException is only printed.
   */
  private Class<?> loadServiceDefinitonStore(final Class<?> raldanor) {
    final String storeName = STORES.get(raldanor.getName());
    if (storeName != null) {
      try {
        return Class.forName(storeName);
      }
      catch (final ClassNotFoundException cnfe) {
        cnfe.printStackTrace();
      }
    }
    throw new Error("RaldaNor couldn't create store for (" + raldanor + ")");
  }

  private void registerPostProcessor(
      final MutablePicoContainer container) {
    final Source source = findPostProcessorSource(container);
    if (source != null) {
      container.registerComponentInstance(Source.class, source);
      container.registerComponentImplementation(RaldaNorPostProcessor.class,
          RaldaNorPostProcessor.class);
    }
  }

  private Source findPostProcessorSource(
      final MutablePicoContainer container) {

    // The ef.processor.conf property overrides the default path; both forms go through
    // Utils.expand before the file is checked.
    String processorConf = Utils.getProperty("ef.processor.conf");
    if (Utils.isVoid(processorConf)) {
      processorConf = "${EF_ROOT}/conf/processor.conf";
    }
    processorConf = Utils.expand(processorConf);

    final File conf = new File(processorConf);
    // A missing or unreadable file is fatal, so startup needs a processor configuration.
    if (!conf.exists() || !conf.canRead()) {
      throw new Error("'" + conf + "' does not exist or is not readable");
    }

    final SourceFactory factory = (SourceFactory) container
        .getComponentInstance(SourceFactory.class);

    try {
      // The source is created from the expanded path string, not from the File object checked
      // above.
      return factory.create(processorConf);
    }
    catch (final SourceCreateException se) {
      throw new Error("Unable to load (" + processorConf + ")", se);
    }
  }

}
