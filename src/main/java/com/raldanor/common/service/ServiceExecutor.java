package com.raldanor.common.service;

import com.raldanor.common.strategy.ServiceExecuteException;

/**
 * Runs the action of a service.
 */
public interface ServiceExecutor {

    /**
     * @param isLocal whether the service's agent is this server
     * @return the service that holds the action's output
     */
    Service execute(Service service, boolean isLocal) throws ServiceExecuteException;
}
