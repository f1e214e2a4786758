package com.raldanor.common.license;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * The HTTP sessions of the portal's users.
 */
public class SessionDetailsList extends ArrayList<SessionDetails> {

    private static final long serialVersionUID = 1L;

    /**
     * @return the names of the users that have a session
     */
    public Set<String> loggedUsers() {
        final Set<String> users = new TreeSet<>();
        for (SessionDetails details : this) {
            users.add(details.getUsername());
        }
        return users;
    }
}
