/*
 * Thrown by the scriptlet spooler queries when the XPath expression can't be compiled or
 * evaluated.
 */
package com.raldanor.common.service;

/**
 * A spooler query that can't be run.
 */
public class InvalidQueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidQueryException(final String message) {
        super(message);
    }

    /**
     * The cause carries the underlying XPath or parser error.
     */
    public InvalidQueryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
