package com.raldanor.server.webservices;

/**
 * The SDF a web-service call names can't be found or isn't allowed.
 */
public class InvalidSDF extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSDF(final String sdf) {
        super("Invalid SDF (" + sdf + ")");
    }
}
