package com.raldanor.server.enterprise;

import java.util.Collection;

/**
 * The cluster of portal servers this server is a member of.
 */
public interface DistributedDataStructureProvider {

    /**
     * @return the host of this server's member
     */
    String getLocalMember();

    /**
     * @return the addresses of the cluster's members, this server's included
     */
    Collection<String> getMembers();
}
