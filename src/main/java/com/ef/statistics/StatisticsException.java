package com.ef.statistics;

/**
 * Exception thrown when the statistics cannot be read yet, such as a database that its spooler
 * has not had the time to create.
 */
public class StatisticsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates new exception with the specified message.
     * @param message the message
     */
    public StatisticsException(final String message) {
        super(message);
    }
}
