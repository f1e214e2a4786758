/*
 * Holds a replaceable Utils instance that says whether code runs on the server, and a static
 * service locator. It also offers static helpers that read properties (system property, then
 * environment variable, then default), expand ${NAME}, split "//agent/service" URIs, find plug-in
 * folders and list cluster servers. Both static slots are volatile, so a value installed by one
 * thread is seen by the others.
 */
package com.raldanor.common.utils;

import com.raldanor.util.StringExpander;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Helpers of the kernel. The installed instance ({@link #makeUtils()}) says on which side the code
 * runs; the server installs a ServerUtils. Properties are system properties, else environment variables.
 */
public class Utils {

    private static final Pattern PROPERTY_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final StringExpander EXPANDER = new StringExpander();

    /**
     * Starts as a plain Utils, so onServerSide gives false until loadUtils installs another
     * instance.
     */
    private static volatile Utils utils = new Utils();
    private static volatile ServiceLocator serviceLocator;

    public static void loadUtils(final Utils instance) {
        utils = instance;
    }

    public static Utils makeUtils() {
        return utils;
    }

    public boolean onServerSide() {
        return false;
    }

    public static void setServiceLocator(final ServiceLocator locator) {
        serviceLocator = locator;
    }

    public static <T> T locate(final Class<T> type) {
        final ServiceLocator locator = serviceLocator;
        // Read once into a local so a concurrent setServiceLocator can't change it between the
        // null check and the call; null when no locator is set.
        return locator == null ? null : locator.locate(type);
    }

    public static String getProperty(final String key) {
        return getProperty(key, null);
    }

    public static String getProperty(final String key, final String defaultValue) {
        // A system property wins over an environment variable of the same name; an empty string
        // counts as a value, not as absent.
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? defaultValue : value;
    }

    public static String getEfRoot() {
        return getProperty("EF_ROOT");
    }

    public static String getEfConfRoot() {
        return getProperty("EF_CONF_ROOT");
    }

    public static String getEfDataRoot() {
        return getProperty("EF_DATA_ROOT");
    }

    /**
     * The spoolers' repository: ef.repository.dir (as the statistics read it), else
     * ${EF_DATA_ROOT}/repository.
     */
    public static File getRepositoryDir() {
        // The default is expanded too: with EF_DATA_ROOT=/data it gives /data/repository.
        return new File(expand(getProperty("ef.repository.dir", "${EF_DATA_ROOT}/repository")));
    }

    public static boolean isVoid(final String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isTrue(final String s) {
        // True only for "true" in any case, after trimming; anything else, null included, is
        // false.
        return s != null && Boolean.parseBoolean(s.trim());
    }

    /**
     * Replaces each ${NAME} by the property NAME; names without a value stay as written.
     */
    public static String expand(final String s) {
        return EXPANDER.expand(s);
    }

    public static boolean isValidPropertyName(final String name) {
        return name != null && PROPERTY_NAME.matcher(name).matches();
    }

    /**
     * "//agent/service" gives "agent".
     */
    public static String uriToAgent(final String uri) {
        // For "//a/b/c", the leading "//" is dropped and the limit of 2 gives ["a", "b/c"], so the
        // agent is "a" and the service "b/c"; with no slash, the service is "".
        final String[] parts = uri.replaceFirst("^//", "").split("/", 2);
        return parts[0];
    }

    /**
     * "//agent/service" gives "service".
     */
    public static String uriToService(final String uri) {
        final String[] parts = uri.replaceFirst("^//", "").split("/", 2);
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * The folder ${EF_ROOT}/plugins/&lt;name&gt; that holds the path, or null.
     */
    public static String findPluginRoot(final String path) {
        if (path == null || getEfRoot() == null) {
            return null;
        }
        final File plugins = new File(getEfRoot(), "plugins").getAbsoluteFile();
        // Walks from the absolute path up through its parents and returns the first folder whose
        // parent is the plugins folder. For example, EF_ROOT/plugins/x/lib/y.jar gives
        // EF_ROOT/plugins/x.
        for (File f = new File(path).getAbsoluteFile(); f != null; f = f.getParentFile()) {
            if (plugins.equals(f.getParentFile())) {
                return f.getPath();
            }
        }
        return null;
    }

    public static String getLocalServerAddress() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            // Falls back to "localhost" when the local host name can't be resolved.
            return "localhost";
        }
    }

    /**
     * The servers of the cluster, from the comma-separated property EF_SERVERS; empty for one server.
     */
    public static Collection<String> getServersAddresses() {
        final Collection<String> servers = new ArrayList<String>();
        // " a, ,b" gives [a, b]: blank entries are dropped and the rest trimmed; an unset
        // EF_SERVERS gives an empty list.
        for (final String server : getProperty("EF_SERVERS", "").split(",")) {
            if (!isVoid(server)) {
                servers.add(server.trim());
            }
        }
        return servers;
    }

    public static Charset getPlatformCharset() {
        return Charset.defaultCharset();
    }

    /**
     * Always UTF-8, unlike getPlatformCharset, which follows the JVM default.
     */
    public static Charset getDefaultCharset() {
        return StandardCharsets.UTF_8;
    }
}
