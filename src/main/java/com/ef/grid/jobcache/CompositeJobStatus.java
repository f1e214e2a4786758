package com.ef.grid.jobcache;

/**
 * The status of a spooler's jobs taken together. Done and Failed are final: no job of the spooler
 * runs or waits any more.
 */
public enum CompositeJobStatus {
    Pending, Running, Suspended, Unknown, Done(true), Failed(true);

    private final boolean isFinal;

    CompositeJobStatus() {
        this(false);
    }

    CompositeJobStatus(final boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * @return true when the string names a final status; false for any other string or null
     */
    public static boolean isFinalStatus(final String status) {
        for (final CompositeJobStatus value : values()) {
            if (value.name().equals(status)) {
                return value.isFinal;
            }
        }
        return false;
    }
}
