package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that a service run by a web-service call is given.
 */
public class WSHttpServletResponseWrapper extends HttpServletResponseWrapper {

    public WSHttpServletResponseWrapper(final HttpServletResponse response) {
        super(response);
    }
}
