package com.raldanor.server.webservices;

/**
 * The session a web-service call names is not the caller's.
 */
public class InvalidSession extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSession(final String sessionID) {
        super("Invalid session (" + sessionID + ")");
    }
}
