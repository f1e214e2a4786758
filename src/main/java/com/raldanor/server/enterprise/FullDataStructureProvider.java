package com.raldanor.server.enterprise;

/**
 * All the structures the cluster's servers share.
 */
public interface FullDataStructureProvider extends LicenseDataStructureProvider, DistributedDataStructureProvider {
}
