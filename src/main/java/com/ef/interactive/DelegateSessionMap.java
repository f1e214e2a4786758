/*
 * Caches delegate session records per delegate and cluster pair, fetching each pair at most once
 * per map instance. getDelegateSession first probes the record cache. On a miss it runs
 * loadDelegateSessions, which marks the pair Requested and calls the delegate's list.all.sessions
 * service, or session.info in single mode; the parsed entries then fill the cache and the pair
 * ends as Available or Error. After the fetch, an Error pair yields a synthetic Error record, and
 * an Available pair that still lacks the id yields a synthetic Closed record. Both public lookups
 * and loads synchronize on the instance.
 */
package com.ef.interactive;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DelegateSessionMap {

    private final Map<String, DelegateSession> delegateSessionMap = new HashMap<String, DelegateSession>();

    /**
     * Duration in milliseconds of the latest fetch that returned normally; each fetch overwrites
     * it and a throwing fetch leaves the old value.
     */
    private long spentTime;

    enum DelegateStatus {
        Requested,
        Available,
        Error,
        ;
    }

    /**
     * No entry means the pair has not been fetched yet. Requested is set before the fetch and
     * replaced by Available or Error once the output is parsed, or by Error when the fetch throws.
     */
    private final Map<String /*delegate-cluster*/, DelegateStatus> delegateStatusMap = new HashMap<String, DelegateStatus>();

    private final ScriptletEnvironment raldanor;

    /**
     * When true, each fetch asks session.info for the requested id only, so the cache holds just
     * what that answer lists.
     */
    private final boolean single;

    DelegateSessionMap(ScriptletEnvironment raldanor, boolean single) {
        this.single = single;
        this.raldanor = raldanor;
    }

    public static DelegateSessionMap newMap(ScriptletEnvironment raldanor) {
        return new DelegateSessionMap(raldanor, false);
    }

    public static DelegateSessionMap wrapSingleSession(ScriptletEnvironment raldanor) {
        return new DelegateSessionMap(raldanor, true);
    }

    private boolean needsFetch(String delegate, String cluster) {
        // Any recorded state, Error included, counts as fetched, so a failed pair is not retried
        // by this instance and keeps producing Error records.
        return delegateStatusMap.get(asDelegateStatusMapId(delegate, cluster)) == null;
    }

    /**
     * The synchronized block, reentrant from getDelegateSession, ensures one pair is not fetched
     * twice concurrently.
     */
    private synchronized void loadDelegateSessions(String delegateSessionId, String cluster, String delegate) {
        if (needsFetch(delegate, cluster)) {
            // Marking the pair before the remote call means the key is present even while the
            // fetch runs.
            delegateStatusMap.put(asDelegateStatusMapId(delegate, cluster), DelegateStatus.Requested);
            try {
                requestDelegateSessionData(delegateSessionId, cluster, delegate);
            } catch (RuntimeException e) {
                // a fetch that throws leaves the pair in Error, as an answer without a session list does
                delegateStatusMap.put(asDelegateStatusMapId(delegate, cluster), DelegateStatus.Error);
                throw e;
            }
        }
    }

    private String asDelegateStatusMapId(String delegate, String cluster) {
        // String concatenation renders a null cluster as the text null, so cluster null and an
        // empty cluster are distinct keys, for example delegate lsf with null cluster gives
        // [lsf]-[null].
        return '[' + delegate + "]-[" + cluster + ']';
    }

    private void requestDelegateSessionData(String delegateSessionId, String cluster, String delegate) {
        final long before = System.currentTimeMillis();
        Node listAllDelegateSessionsData = fetchDelegateSessionList(delegateSessionId, cluster, delegate);
        // Only the first ia:delegate-session-list element of the answer is used.
        Element delegateSessionsList = XMLUtils.getFirstElementByTagName(listAllDelegateSessionsData, DelegateSession.DELEGATE_SESSION_LIST_TAG);
        // An answer without a list marks the pair Error and logs the first ef:error it contains,
        // if any; no exception is raised.
        if (delegateSessionsList == null) {
            delegateStatusMap.put(asDelegateStatusMapId(delegate, cluster), DelegateStatus.Error);
            logError(listAllDelegateSessionsData);
        } else {
            delegateStatusMap.put(asDelegateStatusMapId(delegate, cluster), DelegateStatus.Available);
            fillCacheWith(delegateSessionsList);
        }
        spentTime = System.currentTimeMillis() - before;
    }

    private void logError(Node listAllDelegateSessionsData) {
        EFError error = EfUtils.getFirstEFError(listAllDelegateSessionsData);
        if (error != null) {
            getLog().error("An error occurred retrieving the delegate Sessions list. Error: " + error.toString());
        } else {
            getLog().error("An error occurred retrieving the delegate Sessions list. No ef:error in output.");
        }
    }

    private void fillCacheWith(Element delegateSessionList) {
        // Walks only direct children of the list; text nodes and other element names are skipped.
        for (Node delegateSessionNode = delegateSessionList.getFirstChild();
             delegateSessionNode != null;
             delegateSessionNode = delegateSessionNode.getNextSibling()) {
            if (delegateSessionNode.getNodeType() == Node.ELEMENT_NODE && DelegateSession.DELEGATE_SESSION_TAG.equals(delegateSessionNode.getNodeName())) {
                DelegateSession delegateSession = new DelegateSession((Element) delegateSessionNode);
                getLog().debug("Filling cache with session: " + delegateSession.getId() + ", status: " + delegateSession.getStatus());
                // Keyed by full id, so a later entry with the same id, cluster and type replaces
                // an earlier one.
                delegateSessionMap.put(delegateSession.getFullId(), delegateSession);
            }
        }
    }

    private Log getLog() {
        return raldanor.getLog(getClass().getName());
    }

    private Node fetchDelegateSessionList(String delegateSessionId, String cluster, String delegate) {
        if (single) {
            return delegateSessionDetails(delegateSessionId, cluster, delegate);
        }
        // The list call sends only the cluster, and no cluster parameter when it is empty, so the
        // session id of the request plays no part in it.
        return delegateSessionList(delegate, cluster);
    }

    private Node delegateSessionList(String delegate, String cluster) {
        ServiceDetails service = Utils.getDelegateService(raldanor, delegate, "list.all.sessions");
        if (service != null) {
            getLog().debug(String.format("Executing service (%s)", service.getUri()));
            ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
            builder.putUnlessEmpty("cluster", cluster);
            return builder.execute(raldanor, service.getUri());
        }
        // This runtime exception is caught in loadDelegateSessions, which marks the pair Error
        // before rethrowing.
        throw new IllegalArgumentException(String.format("Service list.all.sessions not found for delegate (%s)", delegate));

    }

    private Node delegateSessionDetails(String delegateSessionId, String cluster, String delegate) {
        ServiceDetails service = Utils.getDelegateService(raldanor, delegate, "session.info");
        if (service != null) {
            getLog().debug(String.format("Executing service (%s)", service.getUri()));
            ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
            builder.put("delegateSessionId", delegateSessionId);
            builder.putUnlessEmpty("cluster", cluster);
            return builder.execute(raldanor, service.getUri());
        }
        throw new IllegalArgumentException(String.format("Service session.info not found for delegate (%s)", delegate));
    }

    public final synchronized DelegateSession getDelegateSession(String delegateSessionId, String cluster, String delegate) {
        // A void id is rejected before any cache access, so no pair is fetched for it.
        if (EfUtils.isVoid(delegateSessionId)) {
            throw new IllegalArgumentException("Null delegate Session id is not allowed.");
        }
        DelegateSession delegateSession = searchCacheForSession(delegateSessionId, cluster, delegate);
        if (delegateSession == null) {
            // A fetch that throws propagates from here with the pair left in Error, so the next
            // call for this pair returns an Error record without fetching.
            loadDelegateSessions(delegateSessionId, cluster, delegate);
            // After a normal return the fetch has stored Available or Error; a pair fetched
            // earlier keeps whichever of these it got.
            DelegateStatus delegateCacheStatus = delegateStatusMap.get(asDelegateStatusMapId(delegate, cluster));
            if (delegateCacheStatus == DelegateStatus.Error) {
                getLog().debug(String.format("Delegate session (%s) of cluster (%s) not available because Delegate session manager status is (%s): setting Delegate Session state to (%s)",
                        delegateSessionId, cluster, DelegateStatus.Error, EfUtils.SessionStatus.Error));
                delegateSession = DelegateSession.createErrorDelegateSession(delegateSessionId, cluster, delegate);
            } else if (delegateCacheStatus == DelegateStatus.Available) {
                // The second search is needed because the fetch may have added the record; an id
                // absent from a successful answer is taken as Closed.
                delegateSession = searchCacheForSession(delegateSessionId, cluster, delegate);
                if (delegateSession == null) {
                    getLog().debug(String.format("Delegate session (%s) of cluster (%s) not found in Delegate session manager cache: setting Delegate Session state to (%s)",
                            delegateSessionId, cluster, EfUtils.SessionStatus.Closed));
                    delegateSession = DelegateSession.createClosedDelegateSession(delegateSessionId, cluster, delegate);
                }
            } else {
                // Reached only if the pair's state is neither Error nor Available, such as
                // Requested left behind without completing.
                throw new IllegalStateException("Delegate session manager cache status is in illegal state: (" + delegateCacheStatus + ')');
            }
        }
        return delegateSession;
    }

    private DelegateSession searchCacheForSession(String delegateSessionId, String cluster, String delegate) {
        getLog().debug("Searching chache for session " + delegateSessionId);
        // Tries the exact cluster first, then falls back to the key built with a null cluster,
        // which matches entries whose cluster attribute was empty.
        DelegateSession delegateSession = delegateSessionMap.get(DelegateSession.asFullId(delegateSessionId, cluster, delegate));
        if (delegateSession == null) {
            delegateSession = delegateSessionMap.get(DelegateSession.asFullId(delegateSessionId, null, delegate));
        }
        return delegateSession;
    }

    int size() {
        return delegateSessionMap.size();
    }

    long spentTime() {
        return spentTime;
    }
}
