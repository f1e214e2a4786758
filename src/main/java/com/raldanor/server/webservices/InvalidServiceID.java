package com.raldanor.server.webservices;

/**
 * The service a web-service call names is not defined.
 */
public class InvalidServiceID extends Exception {

    private static final long serialVersionUID = 1L;

    private final String serviceID;

    public InvalidServiceID(final String serviceID) {
        super("Invalid service (" + serviceID + ")");
        this.serviceID = serviceID;
    }

    public String getServiceID() {
        return serviceID;
    }
}
