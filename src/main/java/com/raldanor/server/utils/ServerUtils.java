package com.raldanor.server.utils;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The kernel's helpers on the server side: the web application's context, its service definition
 * store, and what a request tells.
 */
public class ServerUtils extends Utils {

    /**
     * The session attribute that holds the logged user.
     */
    public static final String USER = User.class.getName();

    private final String contextPrefix;
    private ServletContext servletContext;
    private ServiceDefinitionStore serviceDefinitionStore;

    /**
     * @param contextPrefix the web application's context path without its leading slash
     */
    public ServerUtils(final String contextPrefix) {
        this.contextPrefix = contextPrefix;
    }

    @Override
    public boolean onServerSide() {
        return true;
    }

    public void setup(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void setServiceDefinitionStore(final ServiceDefinitionStore serviceDefinitionStore) {
        this.serviceDefinitionStore = serviceDefinitionStore;
    }

    /**
     * @return the user logged in the request's session, or null
     */
    public static User getUserFrom(final HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        return session == null ? null : getUser(session);
    }

    /**
     * @return the user logged in the session, or null
     */
    public static User getUser(final HttpSession session) {
        return (User) session.getAttribute(USER);
    }

    /**
     * @return the path of the request's SDF file
     */
    public static String getFileFromRequest(final HttpServletRequest request) {
        return request.getPathTranslated();
    }

    /**
     * @return the URL of the web application's root, for example "http://host:8080/raldanor"
     */
    public static StringBuffer getRootContextUrl(final HttpServletRequest request)
        throws MalformedURLException {
        return new StringBuffer(new URL(request.getScheme(), request.getServerName(),
            request.getServerPort(), request.getContextPath()).toString());
    }

    /**
     * Maps an SDF URL, with or without the context path, to its file:
     * "/&lt;plugin&gt;/&lt;path&gt;" to ${EF_ROOT}/plugins/&lt;plugin&gt;/WEBAPP/&lt;path&gt; when the
     * plug-in exists, any other URL to ${EF_ROOT}/WEBAPP/&lt;URL&gt;. For example
     * "/webservices/com.raldanor.ws.xml" gives ${EF_ROOT}/plugins/webservices/WEBAPP/com.raldanor.ws.xml.
     *
     * @throws IllegalArgumentException for a void URL or one that climbs with ".."
     */
    public static String retrievePathSDF(final HttpServletRequest request, final String sdfUrl) {
        if (isVoid(sdfUrl) || sdfUrl.contains("..")) {
            throw new IllegalArgumentException("Invalid SDF URL (" + sdfUrl + ")");
        }
        String url = sdfUrl.startsWith("/") ? sdfUrl : "/" + sdfUrl;
        final String contextPath = request.getContextPath();
        if (!isVoid(contextPath) && url.startsWith(contextPath + "/")) {
            url = url.substring(contextPath.length());
        }
        final int slash = url.indexOf('/', 1);
        if (slash > 0) {
            final File plugin = new File(new File(getEfRoot(), "plugins"), url.substring(1, slash));
            if (plugin.isDirectory()) {
                return new File(new File(plugin, "WEBAPP"), url.substring(slash + 1)).getPath();
            }
        }
        return new File(new File(getEfRoot(), "WEBAPP"), url.substring(1)).getPath();
    }
}
