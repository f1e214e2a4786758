package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.Serializable;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * A service run: its URI, user, properties (its environment), spooler and attributes; it reads the
 * output of the process that runs its action and gives it as an ef:output node.
 */
public interface Service extends Serializable {

    String URI();

    User getUser();

    void setEnv(String prop, String value);

    Properties getEnv();

    /**
     * @return the property; "COMMAND", "COMMAND_TYPE", "action.src" and "action.id" are read from the
     *         action
     */
    String getProperty(String key);

    Spooler getSpooler();

    boolean isReuseable();

    void setReuseable(boolean isReuseable);

    /**
     * Reads the output of the process that ran the action.
     */
    void update(Process process);

    Node toNode();

    boolean hasErrors();

    String getErrorMessage();

    void setAttribute(String key, Object value);

    Object getAttribute(String key);

    boolean hasAttribute(String key);

    void removeAttribute(String key);

    void setWantsEndDelimiter(boolean isWanted);

    void setWantsStartDelimiter(boolean isWanted);

    boolean wantsEndDelimiter();

    boolean wantsStartDelimiter();
}
