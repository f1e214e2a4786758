package com.raldanor.common.service;

import com.raldanor.common.User;

/**
 * Makes the spoolers that a {@link SpoolerRepository} keeps.
 */
public interface SpoolerFactory {

    /**
     * Makes a new spooler, with its working folder, as the spooler info says.
     * 
     * @param id the spooler's identifier, unique in its repository
     */
    Spooler create(String id, SpoolerInfo spoolerInfo, User owner);
}
