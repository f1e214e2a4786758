package com.raldanor.server.webservices;

/**
 * The credentials of a web-service call are not accepted.
 */
public class InvalidCredentials extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentials(final String message) {
        super(message);
    }
}
