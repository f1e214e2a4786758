package com.raldanor.common.utils;

/**
 * Thrown when a setting that a plug-in needs is missing.
 */
public class MissingConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingConfigurationException(final String message) {
        super(message);
    }
}
