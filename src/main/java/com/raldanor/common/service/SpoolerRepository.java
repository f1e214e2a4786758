package com.raldanor.common.service;

import com.raldanor.common.User;

import java.util.List;

/**
 * Creates, finds and stores the spoolers of the portal.
 */
public interface SpoolerRepository {

    /**
     * @return the spooler with this URI, or null when there is none or it has expired
     */
    Spooler getSpooler(String uri);

    /**
     * Creates a spooler, and its working folder, owned by the given user.
     */
    Spooler create(SpoolerInfo spoolerInfo, User owner);

    /**
     * Stores the changes made to a spooler.
     */
    void update(Spooler spooler);

    /**
     * @return every spooler that has not expired
     */
    List<Spooler> getAllSpoolers();
}
