package com.raldanor.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * The portal's engine: runs the services that the service definition files (SDF) declare. The
 * container composer loads the edition's implementation by name.
 */
public interface RaldaNor {

    /**
     * Runs a service of the SDF that the request's translated path names.
     *
     * @param uri the service URI, as in "//agent/service"
     * @param mustExecute false when the service is only named, not run; the answer is then an
     *            empty ef:output
     * @return the service's ef:output, or an ef:error when the service is unknown or fails
     */
    Node process(String uri, HttpServletRequest request, HttpServletResponse response,
        boolean mustExecute);
}
