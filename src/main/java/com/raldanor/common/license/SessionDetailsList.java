package com.raldanor.common.license;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The HTTP sessions of the portal's users.
 */
public class SessionDetailsList extends ArrayList<SessionDetails> {

    private static final long serialVersionUID = 1L;

    /**
     * @return the names of the users that have a session
     */
    public Set<String> loggedUsers() {
        final Set<String> users = new HashSet<>();
        for (SessionDetails details : this) {
            users.add(details.getUsername());
        }
        return users;
    }
}
