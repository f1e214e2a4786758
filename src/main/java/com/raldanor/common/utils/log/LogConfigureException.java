package com.raldanor.common.utils.log;

/**
 * Thrown when a logging configuration can't be read.
 */
public class LogConfigureException extends Exception {

    private static final long serialVersionUID = 1L;

    public LogConfigureException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
