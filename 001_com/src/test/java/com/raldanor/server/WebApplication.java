package com.raldanor.server;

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

    public static Server start() throws Exception {
        final Server jetty = new Server(0);
        final WebAppContext webapp = new WebAppContext("001_com/src/main/webapp", "/raldanor");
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
