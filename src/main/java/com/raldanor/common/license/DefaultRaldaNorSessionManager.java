package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.map.IMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 *
 * This class is used to keep trace of the http sessions of RaldaNor.
 * It is removed from the map when a session is invalidated.
 * It also keep trace of related HttpSession objects, to be able to get
 * methods like the invalidate().
 *
 */
public class DefaultRaldaNorSessionManager implements
        RaldaNorSessionManager, HttpSessionBindingListener {

    /**
     * Map (internal id, http session information).
     */
    private final Map<String, HttpSession> httpSessionMap;
    /**
     * Map (session id, session information).
     */
    private final IMap<String, SessionDetails> sessionMap;

    /**
     * License Data Structure Provider.
     */
    private final LicenseDataStructureProvider licenseDsp;

    /**
     * Builds the manager on top of the given license data structure provider.
     */
    public DefaultRaldaNorSessionManager(LicenseDataStructureProvider licenseDsp) {
        // httpSessionMap is a plain HashMap local to this server. sessionMap is the Hazelcast map
        // supplied by the license provider.
        this.httpSessionMap = new HashMap<String, HttpSession>();
        this.licenseDsp = licenseDsp;
        this.sessionMap = licenseDsp.getSessionMap();
    }

    /**
     * Notifies the object of a bound value.
     * @param httpSessionBindingEvent HttpSessionBindingEvent
     */
    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
       //Nothing to do
    }

    /**
     * Register the session passed as parameter into the session map and
     * set the session manage object as reference to the current manager
     *
     * @param session HttpSession
     */
    public void registerSession(HttpSession session) {
        keepSession(session);

        final SessionDetails sessionInfo = new SessionDetails(session);

        // The shared map is keyed by the raw container session id, not the generated one; set
        // overwrites any earlier details.
        this.sessionMap.set(session.getId(), sessionInfo);
        getLog().debug("Added session (" + session.getId() + ") to the License Session table.");
    }

    public void keepSession(HttpSession session) {
        // Set the Session Manager object as attribute
        session.setAttribute(RaldaNorSessionManager.class.getName(), this);
        // Create the internal session id
        String outerId = SessionDetails.generateIdFrom(session.getId());

        // The local map is keyed by the id generated from the container session id, and an
        // existing entry is kept, not replaced.
        if (!this.httpSessionMap.containsKey(outerId)) {
            this.httpSessionMap.put(outerId, session);
        }
    }

    /**
     * Notifies the object of a removed value.
     * When the session is removed from the context the listener is called and
     * the session is always removed
     * @param event HttpSessionBindingEvent
     */
    public void valueUnbound(HttpSessionBindingEvent event) {
        // Called because registerSession binds this manager as a session attribute, so
        // invalidation or removal of that attribute always unregisters the session.
        HttpSession session = event.getSession();
        unregisterSession(session.getId());
    }

    /**
     * It's used to get the number of current http sessions actives in this
     * raldaNor server.
     *
     * @return int
     */
    public int getNumberOfHttpSessions() {
        return this.httpSessionMap.size();
    }

    public HttpSession getHttpSession(String sessionId) {
        return this.httpSessionMap.get(SessionDetails.generateIdFrom(sessionId));
    }

    /**
     * Removes the session from the structures (the map of the LicenseManager
     * and from the local reference of this class
     *
     * @param sessionId String
     */
    private void unregisterSession(String sessionId) {
        // The local entry is removed by generated id. The shared entry is removed under a lock on
        // its key, so releasing its licenses and removing it happen together, and the key is
        // unlocked even if the release throws.
        this.httpSessionMap.remove(SessionDetails.generateIdFrom(sessionId));
        try {
            // Remove any license the session may have used
            this.sessionMap.lock(sessionId);
            Utils.locate(LicenseManager.class).releaseSessionLicenses(sessionId);
            sessionMap.remove(sessionId);
            getLog().debug("Removed session (" + sessionId + ") from the License Session table.");
        } finally {
            this.sessionMap.unlock(sessionId);
        }
    }

    /**
     * Return the list map containing all the informations of the current
     * session.
     *
     * @return SessionDetailsList
     */
    public SessionDetailsList getSessionList() {
        // Only user-type sessions are listed.
        SessionDetailsList sessionInfoList = new SessionDetailsList();
        for (SessionDetails sessionInfo : this.sessionMap.values()) {
            if (sessionInfo.isUserType()) {
                sessionInfoList.add(sessionInfo);
            }
        }

        return sessionInfoList;
    }

    /**
     * Used to invalidate a Session when a user has logged from another point with
     * the same username.
     *
     * @param efSessionId String
     * @return boolean false if the id is void or the invalidation task failed, true otherwise
     */
    public boolean invalidate(String efSessionId) {
        boolean result = true;
        if (Utils.isVoid(efSessionId)) {
            return false;
        }

        try {
            // The task is run through the license provider with a 120 second limit. On
            // interruption, failure or timeout the shared details are removed here instead and
            // false is returned.
            licenseDsp.execute(new InvalidateSessionTask(efSessionId), 120, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException exc) {
            getLog().error("Error invalidating the session (" + efSessionId + "), "
                    +  exc.getClass().getName() + ": " + exc.getMessage());
            // Remove the session details from the shared map
            forceReleaseSessionDetails(efSessionId);
            result = false;
        }

        // If not all the known servers are cluster members, the session may
        // not have been invalidated everywhere: release it here.
        if (result
            && Utils.getServersAddresses().size() > 0
            && licenseDsp.getMembers().size() != Utils.getServersAddresses().size()) {
            // Example: three configured server addresses with only two cluster members forces the
            // release; an empty address list skips it.
            forceReleaseSessionDetails(efSessionId);
        }

        return result;
    }

    /**
     * Invalidate a session, it'll allow to release licenses with it.
     *
     * @param efSessionId The id of the session that has to be invalidated.
     */
    private void forceReleaseSessionDetails(String efSessionId) {
        for (Map.Entry<String, SessionDetails> entry : this.sessionMap.entrySet()) {
            // Matches on the id stored in SessionDetails, not on the map key, then unregisters by
            // map key; only the first match is removed.
            if (efSessionId.equals(entry.getValue().getId())) {
                getLog().warn("Removing from the local server the session ("+ entry.getValue() +")");
                unregisterSession(entry.getKey());
                break;
            }
        }
    }

    private void invalidateLocal(String efSessionId) {
        // httpSessionMap is keyed by the generated id, so efSessionId must be in that form here.
        HttpSession session = this.httpSessionMap.get(efSessionId);
        if (session != null) {
            // Invalidation unbinds the manager attribute, which calls valueUnbound and so releases
            // the session's licenses.
            session.invalidate();
            getLog().debug("Session (" + session.getId() + "),  external id (" +
                              efSessionId + ") has been invalidated");
        } else {
            getLog().debug("Session with external id (" + efSessionId +
                              ") does not exist on this server.");
        }
    }

    /**
     * Task to invalidate a local session.
     */
    public static class InvalidateSessionTask implements Callable<Void>, Serializable {

        /**
         * The task is Serializable and carries only the id; the manager is looked up on whichever
         * server runs it.
         */
        private final String efSessionId;

        InvalidateSessionTask(String efSessionId) {
            this.efSessionId = efSessionId;
        }

        @Override
        public Void call() throws Exception {
            getLog().debug("Invalidating session with external id (" + efSessionId + ")");
            // The cast requires the located manager to be this class.
            DefaultRaldaNorSessionManager manager =
                (DefaultRaldaNorSessionManager) Utils.locate(RaldaNorSessionManager.class);
            manager.invalidateLocal(efSessionId);
            return null;
        }

        private Log getLog() {
            return LogFactory.getLog(getClass());
        }
    }

    /**
     * Get the log.
     *
     * @return A log instance.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

}
