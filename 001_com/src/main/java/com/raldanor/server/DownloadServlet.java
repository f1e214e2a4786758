package com.raldanor.server;

import javax.servlet.http.HttpServlet;

/**
 * Serves the files of spoolers, at its servlet path under the portal's root.
 */
public class DownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String SERVLET_PATH = "/download";

    /**
     * @return the path the servlet is mapped to, as the portal's web.xml maps it
     */
    public static String getServletPath() {
        return SERVLET_PATH;
    }
}
