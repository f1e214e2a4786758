/*
 * Holds the objects of one request in a single map keyed by string constants. Each setter stores
 * under its key and each getter reads that key back and casts it, so a getter returns null until
 * its setter has run, or after remove or clear.
 */
package com.raldanor.common.context;

import com.raldanor.common.User;
import com.raldanor.server.ResponseProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What one request's execution carries through the kernel: request, response, user and the
 * properties of the answer.
 */
public class ExecutionContext {

    /**
     * REQUEST and RESPONSE are public so callers can pass them to remove; USER and
     * RESPONSE_PROPERTIES are private, so outside this class only clear drops those two.
     */
    public static final String REQUEST = "execution.context.request";
    public static final String RESPONSE = "execution.context.response";
    private static final String USER = "execution.context.user";
    private static final String RESPONSE_PROPERTIES = "execution.context.response.properties";

    private final Map<String, Object> values = new HashMap<String, Object>();

    public HttpServletRequest getRequest() {
        return (HttpServletRequest) values.get(REQUEST);
    }

    public void setRequest(final HttpServletRequest request) {
        values.put(REQUEST, request);
    }

    public HttpServletResponse getResponse() {
        return (HttpServletResponse) values.get(RESPONSE);
    }

    public void setResponse(final HttpServletResponse response) {
        values.put(RESPONSE, response);
    }

    public User getUser() {
        return (User) values.get(USER);
    }

    public void setUser(final User user) {
        values.put(USER, user);
    }

    public ResponseProperties getResponseProperties() {
        return (ResponseProperties) values.get(RESPONSE_PROPERTIES);
    }

    public void setResponseProperties(final ResponseProperties responseProperties) {
        values.put(RESPONSE_PROPERTIES, responseProperties);
    }

    /**
     * Removing a key that was never set leaves the map unchanged.
     */
    public void remove(final String key) {
        values.remove(key);
    }

    /**
     * Empties every entry at once, after which all four getters return null.
     */
    public void clear() {
        values.clear();
    }
}
