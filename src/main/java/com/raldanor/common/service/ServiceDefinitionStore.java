package com.raldanor.common.service;

/**
 * The services of the service definition files (SDF) loaded so far, by URI.
 */
public interface ServiceDefinitionStore {

    /**
     * Loads the SDF at this path, unless it is loaded and has not changed since.
     */
    void ensureSDF(String path);

    /**
     * @return the service with this URI, or null when no loaded SDF declares it
     */
    ServiceInfo getService(String uri);
}
