package com.raldanor.server.spoolers;

import java.util.Collections;
import java.util.Set;

/**
 * A user who is a guest of a spooler, with the guest groups it is in.
 */
public class SpoolerGuest {

    private final String id;
    private final Set<String> groups;

    public SpoolerGuest(final String id, final Set<String> groups) {
        this.id = id;
        this.groups = Collections.unmodifiableSet(groups);
    }

    public String getId() {
        return id;
    }

    public Set<String> getGroups() {
        return groups;
    }
}
