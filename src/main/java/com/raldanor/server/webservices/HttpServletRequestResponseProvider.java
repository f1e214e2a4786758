package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the HTTP request and response of the web-service call being answered.
 */
public interface HttpServletRequestResponseProvider {

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
