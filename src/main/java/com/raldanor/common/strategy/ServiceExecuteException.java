/*
 * Checked exception that the strategy factory throws for a context it has no strategy for, and
 * that strategies may throw from doExecute.
 */
package com.raldanor.common.strategy;

/**
 * A service's action could not be run.
 */
public class ServiceExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(final String message) {
        super(message);
    }

    public ServiceExecuteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
