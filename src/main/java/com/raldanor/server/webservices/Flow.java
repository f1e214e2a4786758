package com.raldanor.server.webservices;

/**
 * A spooler as web services show it: its id and name, and when it was made and expires (ms).
 */
public class Flow {

    private final String id;
    private final String name;
    private final long creationTime;
    private final long expirationTime;

    public Flow(final String id, final String name, final long creationTime, final long expirationTime) {
        this.id = id;
        this.name = name;
        this.creationTime = creationTime;
        this.expirationTime = expirationTime;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
