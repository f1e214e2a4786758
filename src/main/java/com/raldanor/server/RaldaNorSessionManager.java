package com.raldanor.server;

import com.raldanor.common.license.SessionDetailsList;

import javax.servlet.http.HttpSession;

/**
 * Keeps the HTTP sessions of the portal's servers.
 */
public interface RaldaNorSessionManager {

    /**
     * Adds the session to the sessions of the cluster; it is removed when it ends.
     */
    void registerSession(HttpSession session);

    /**
     * Keeps the session, with or without a user, until it ends, so that it can be found by its id.
     */
    void keepSession(HttpSession session);

    int getNumberOfHttpSessions();

    /**
     * @return the session of this server with the given container id, or null
     */
    HttpSession getHttpSession(String sessionId);

    /**
     * @return the users' sessions of the cluster
     */
    SessionDetailsList getSessionList();

    /**
     * Invalidates the session with the given public id, on whichever server holds it.
     */
    boolean invalidate(String efSessionId);
}
