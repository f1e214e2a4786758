/*
 * Loads classes and resources for plug-in scriptlet code from a URL path built from the plug-in
 * root and gridlet paths, and blocks com.raldanor. classes that are not on an allow list of exact
 * names and package prefixes. loadClass applies that filter first. It then tries the loaded-class
 * cache, the system class loader, this loader's own URLs through findClass, and finally the
 * inherited delegation through the parent. getResource follows the same system, local, parent
 * order without any filter, and getResources merges all three sources. Both allow sets are static
 * and shared by every instance.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.util.TTL;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.NodeListWrapper;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.webservices.axis.EfWebServiceLogFactory;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * {@link ClassLoader} proper of the scriptlet strategy. This classloader knows
 * the src path for the plug-in and the gridlet.
 * 
 */
class ScriptletClassLoader extends URLClassLoader {

    /**
     * RaldaNor classes that plug-in code is allowed to load.
     */
    private static final Set<String> EF_ALLOWED_CLASSES = new HashSet<String>(
            Arrays.asList(ScriptletEnvironment.class.getName(),
                    ScriptletEnvironment.AclAction.class.getName(),
                    ScriptletEnvironment.LoadMode.class.getName(),
                    Log.class.getName(),
                    EfWebServiceLogFactory.class.getName(),
                    TriggerBuilder.class.getName(),
                    TriggerBuilder.OnDuplicateBehavior.class.getName(),
                    TriggerBuilder.TimeUnit.class.getName(),
                    TriggerDetails.class.getName(), Trigger.class.getName(),
                    InvalidTriggerExcepion.class.getName(),
                    UnauthorizedOperationException.class.getName(),
                    SpoolerDetails.class.getName(),
                    ServiceDetails.class.getName(),
                    InvalidQueryException.class.getName(),
                    ResponseProperties.class.getName(),
                    EFErrorException.class.getName(),
                    SpoolerImpl.class.getName(),
                    AgentInfoImpl.class.getName(),
                    SpoolerGuest.class.getName(),
                    Spooler.Metadata.class.getName(),
                    User.class.getName(),
                    User.Mapping.class.getName(),
                    SessionValue.class.getName(),
                    NodeListWrapper.class.getName(),
                    NodeListWrapper.ArrayListNodeList.class.getName(),
                    SpoolerImpl.AgentInfoWrapper.class.getName(),
                    SessionDetails.class.getName(),
                    SessionDetailsList.class.getName(),
                    DefaultRaldaNorSessionManager.InvalidateSessionTask.class
                            .getName(),
                    Performance.class.getName(),
                    ServerInfo.class.getName(),
                    ServerInfo.Status.class.getName(),
                    Configuration.class.getName(),
                    Configuration.Setting.class.getName(),
                    MissingConfigurationException.class.getName(),
                    TTL.class.getName()
            ));

    /**
     * RaldaNor packages whose classes plug-in code is allowed to load.
     */
    private static final Set<String> EF_ALLOWED_PACKAGES = new HashSet<String>(
            Arrays.asList(
                    "com.raldanor.demo", "com.raldanor.plugin",
                    "com.raldanor.storage.mybatis",
                    "com.raldanor.util"
            ));

    /**
     * The URL search path comes from ScriptletUtils.mergeURLs over the two paths. The parent is
     * consulted only after the system loader and these URLs miss, both for classes and for single
     * resources.
     */
    ScriptletClassLoader(ClassLoader parent, String rootPath,
            String gridletPath) {
        super(ScriptletUtils.mergeURLs(rootPath, gridletPath), parent);
    }

    /**
     * Returns true only for names under com.raldanor. that are neither listed in
     * EF_ALLOWED_CLASSES nor start with an allowed package prefix. For example,
     * com.raldanor.plugin.x.Foo passes by package and com.raldanor.common.User by exact name,
     * while com.raldanor.common.utils.Utils is blocked. Names outside com.raldanor. are never
     * blocked.
     */
    private static boolean isRaldaNorClass(String name) {
        // The three checks short-circuit in order: an exact allowed name ends the test with false,
        // then an allowed package prefix does, and only the remaining names are tested against the
        // com.raldanor. prefix.
        boolean isRaldaNorCLass = !EF_ALLOWED_CLASSES.contains(name);
        if (isRaldaNorCLass) {
            isRaldaNorCLass = isRestrictedPackage(name);
            if (isRaldaNorCLass) {
                isRaldaNorCLass = name.startsWith("com.raldanor.");
            }
        }
        return isRaldaNorCLass;
    }

    private static boolean isRestrictedPackage(String name) {
        // A plain startsWith runs against each allowed entry and the first match returns false, so
        // the HashSet's iteration order never changes the result; with an empty set every name
        // would count as restricted.
        for (String packageName : EF_ALLOWED_PACKAGES) {
            if (name.startsWith(packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This reverses the usual parent-first delegation: the system class loader wins over the
     * plug-in URLs, and the plug-in URLs win over the parent. The method is synchronized on this
     * loader, so concurrent loads through one instance run one at a time.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        // The filter is checked before the cache, so a blocked name fails on every request. The
        // JVM resolves references from a class through its defining loader, so plug-in classes
        // defined here that refer to a blocked class fail to link, since those lookups come back
        // through this method.
        if (isRaldaNorClass(name)) {
            throw new ClassNotFoundException("RaldaNor system class (" + name
                    + ") can not be loaded from plug-in code");
        }

        // A cache hit returns a class this loader already knows and skips all three lookups below.
        Class<?> loadClass = findLoadedClass(name);

        if (loadClass == null) {

            try {

                loadClass = loadClassFromSystem(name);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Class (" + name + ") found in system classloader");
                }

            } catch (ClassNotFoundException e) {

                try {
                    // This is reached only when the system loader misses or is null. findClass
                    // defines the class from this loader's own URLs, which makes this loader the
                    // defining loader of every plug-in class found there.
                    loadClass = loadClassFromLocal(name);

                    if (getLog().isDebugEnabled()) {
                        getLog().debug(
                                "Class (" + name
                                        + ") found in local classloader");
                    }

                } catch (ClassNotFoundException cnfe) {
                    // This is the last resort, through the inherited loadClass, which asks the
                    // parent and then calls findClass again. When every step misses, its
                    // ClassNotFoundException propagates to the caller, and only this path passes
                    // resolve on.
                    loadClass = loadClassFromParent(name, resolve);

                    if (getLog().isDebugEnabled()) {
                        // The debug record attaches cnfe, the reason the local lookup missed, not
                        // any error from the parent.
                        getLog().debug(
                                "Class (" + name
                                        + ") found in parent classloader", cnfe);
                    }
                }

            }

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Class (" + loadClass.getName() + ") from ClassLoader ("
                                + loadClass.getClassLoader() + ")");
            }

        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Class (" + name + ") found in cache");
            }
        }

        return loadClass;

    }

    private Class<?> loadClassFromParent(String name, boolean resolve)
            throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }

    private Class<?> loadClassFromLocal(String name)
            throws ClassNotFoundException {
        return findClass(name);
    }

    private Class<?> loadClassFromSystem(String name)
            throws ClassNotFoundException {
        // A null system loader is logged as an error and turned into ClassNotFoundException, so
        // loadClass moves on to the local lookup instead of failing.
        final ClassLoader cl = getSystemClassLoader();

        if (cl == null) {
            getLog().error("System ClassLoader is null");
            throw new ClassNotFoundException();
        }

        return cl.loadClass(name);
    }

    /**
     * Unlike loadClass, resource lookups apply no RaldaNor name filter.
     */
    @Override
    public URL getResource(String name) {
        URL resURL;

        // search order: system, then local, then parent classloader
        resURL = getResourceFromSystem(name);

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Resource (" + name
                            + ") found in system classloader ("
                            + (resURL != null) + ")");
        }

        if (resURL == null) {
            resURL = getResourceFromLocal(name);

            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "Resource (" + name
                                + ") found in local classloader ("
                                + (resURL != null) + ")");
            }

            if (resURL == null) {
                // When all three sources miss, null is returned, the usual ClassLoader answer for
                // a missing resource.
                resURL = getResourceFromParent(name);

                if (getLog().isDebugEnabled()) {
                    getLog().debug(
                            "Resource (" + name
                                    + ") found in parent classloader ("
                                    + (resURL != null) + ")");
                }
            }
        }

        return resURL;
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        final List<URL> urlList = new ArrayList<URL>();
        // Each source contributes all its URLs, in the same system, local, parent order as
        // getResource; a URL that an earlier source gave is kept once, so an empty enumeration
        // means nothing was found.
        final ClassLoader system = getSystemClassLoader();
        // Arrays.asList evaluates all three sources eagerly before any merging, so an IOException
        // from any one of them aborts the whole call.
        final List<Enumeration<URL>> sources = Arrays.asList(
                system == null ? Collections.<URL>emptyEnumeration()
                        : system.getResources(name),
                findResources(name), getParent().getResources(name));

        for (Enumeration<URL> urls : sources) {
            for (URL url : Collections.list(urls)) {
                if (!urlList.contains(url)) {
                    urlList.add(url);
                }
            }
        }

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Resource (" + name + ") searched URL list ("
                            + urlList + ")");
        }

        return Collections.enumeration(urlList);
    }

    private URL getResourceFromParent(String name) {
        return getParent().getResource(name);
    }

    private URL getResourceFromLocal(String name) {
        return findResource(name);
    }

    private URL getResourceFromSystem(String name) {
        final ClassLoader cl = getSystemClassLoader();

        if (cl == null) {
            // Returning null here lets getResource continue with the local and parent lookups.
            getLog().warn("System ClassLoader is null");
            return null;
        }
        return cl.getResource(name);
    }

    private Log getLog() {
        // The logger is fetched from LogFactory on every call, keyed by the runtime class, rather
        // than held in a field.
        return LogFactory.getLog(getClass());
    }

}
