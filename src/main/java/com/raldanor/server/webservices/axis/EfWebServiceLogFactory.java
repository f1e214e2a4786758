package com.raldanor.server.webservices.axis;

/**
 * The log factory of the web-service engine, which plug-ins may load; it is completed with the
 * web services.
 */
public final class EfWebServiceLogFactory {

    private EfWebServiceLogFactory() {
    }
}
