package com.raldanor.common.utils.xml;

import java.io.Serializable;

/**
 * A value of a user's session settings, handed to scriptlets as its text.
 */
public class SessionValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public SessionValue(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
