package com.ef.grid.jobcache;

/**
 * Thrown when the job cache can't be read or written.
 */
public class JobcacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public JobcacheException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
