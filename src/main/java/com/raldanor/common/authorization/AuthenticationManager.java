package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;

/**
 * Authenticates the portal's users through the authorities it knows.
 */
public interface AuthenticationManager {

    /**
     * Logs the user of the request in through the authority, which keeps it in the request's
     * session.
     *
     * @param authority the name of the authority that the service's agent names
     * @param uri the service's URI
     * @return null when the user is logged in; else the authority's login to answer with, with
     *         the errors of a login that failed
     */
    Node authenticate(String authority, String uri, HttpServletRequest request);
}
