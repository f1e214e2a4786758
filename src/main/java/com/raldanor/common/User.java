package com.raldanor.common;

import com.raldanor.common.utils.xml.SessionValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A user of the portal: the name it logged in with and its settings for the session.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    private final String loginName;
    private final Map<String, SessionValue> sessionSettings = new HashMap<String, SessionValue>();

    /**
     * An empty login name means the user name.
     */
    public User(final String username, final String password, final String loginName) {
        this.username = username;
        this.password = password;
        this.loginName = loginName == null || loginName.isEmpty() ? username : loginName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginName() {
        return loginName;
    }

    public Map<String, SessionValue> getSessionSettings() {
        return sessionSettings;
    }

    /**
     * The system account a portal user runs as.
     */
    public static class Mapping implements Serializable {

        private static final long serialVersionUID = 1L;
    }
}
