package com.raldanor.server.webservices;

/**
 * RaldaNor could not answer a web-service call.
 */
public class RaldaNorInternalException extends Exception {

    private static final long serialVersionUID = 1L;

    public RaldaNorInternalException(final String message) {
        super(message);
    }
}
