package com.raldanor.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The portal's web application in Jetty on a free port, as the tests run it, with the roots that the
 * system properties name.
 */
public final class WebApplication {

    private WebApplication() {
    }

    /**
     * Assembles the runtime tree of the given folders (each one's src/main/ef-root: "." for the project's,
     * "stubs" for the stand-ins') in dir/ef-root, and points
     * EF_ROOT at it, EF_DATA_ROOT at dir/data, EF_CONF_ROOT at dir/conf and EF_SPOOLER_DIR at
     * dir/spoolers.
     *
     * @return the runtime tree
     */
    public static Path runtimeTree(final Path dir, final String... parts) throws IOException {
        final Path efRoot = dir.resolve("ef-root");
        for (final String part : parts) {
            FileUtils.copyDirectory(new File(part + "/src/main/ef-root"), efRoot.toFile());
        }
        System.setProperty("EF_ROOT", efRoot.toString());
        System.setProperty("EF_DATA_ROOT", dir.resolve("data").toString());
        System.setProperty("EF_CONF_ROOT", dir.resolve("conf").toString());
        System.setProperty("EF_SPOOLER_DIR", Files.createDirectories(dir.resolve("spoolers")).toString());
        return efRoot;
    }

    public static Server start() throws Exception {
        final Server jetty = new Server(0);
        final WebAppContext webapp = new WebAppContext("src/main/webapp", "/raldanor");
        webapp.setParentLoaderPriority(true);
        jetty.setHandler(webapp);
        jetty.start();
        return jetty;
    }

    /**
     * http://localhost:&lt;port&gt; of the Jetty.
     */
    public static String root(final Server jetty) {
        return "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }
}
