package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.core.IFunction;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class TokenAllocationTable {

    // session map, key is session Id, data is details
    private final IMap<String, SessionDetails>  sessionMap     ;
    private final LicenseDataStructureProvider  licenseDsp     ;


    public TokenAllocationTable (LicenseDataStructureProvider licenseDsp) {
        this.licenseDsp = licenseDsp;
        // Keys are container session ids from HttpSession.getId(), not the public id produced by
        // SessionDetails.
        this.sessionMap = licenseDsp.getSessionMap();
    }

    private IAtomicLong getCounter(String licenseId) {
        return licenseDsp.getLicenseCounter(licenseId);
    }

    public void releaseSessionLicenses (String sessionId) {

        try {
            // The per-key lock serializes release with getTokens for the same session. It is
            // released in finally even when a counter update throws.
            sessionMap.lock(sessionId);
            SessionDetails sessionInfo = sessionMap.get(sessionId);

            if (sessionInfo != null) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Releasing licenses for HTTP session (" + sessionId + "), " + sessionInfo);
                }

                for ( Map.Entry<String, Integer> entry : sessionInfo.getLicenseTokens().entrySet() ) {
                    final String  licenseId  = entry.getKey();
                    final Integer nTokens    = entry.getValue();

                    // The decrement runs as one function applied atomically to the counter and
                    // stops at zero. Releasing more than the counter holds leaves zero rather than
                    // a negative total.
                    long residualTokens = getCounter(licenseId).alterAndGet(new DecrementIfAvailable (nTokens.intValue()));
     
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Session (" + sessionId + ") - released tokens (" + nTokens +
                                ") from license (" + licenseId + "), remaining (" + residualTokens + ")");
                    }

                }
                // Tokens are cleared and the object stored back because the map holds a copy. The
                // session entry itself stays in the map with no tokens, so later getTokens calls
                // for the session still find it.
                sessionInfo.getLicenseTokens().clear();
                sessionMap.set(sessionId, sessionInfo);
            } else {
                getLog().debug("Session (" + sessionId + ") has no license token to be released");
            }

        } finally {
            sessionMap.unlock(sessionId);
        }
    }


    protected int tokens(String licenseId) {
        // The long counter value is narrowed to int.
        return (int)getCounter(licenseId).get();
    }

    /**
     * Built from the map values without any lock, so it can differ from the counters while
     * allocations run. A session appears once under every license it holds tokens for.
     */
    protected Map<String, List<SessionDetails>> getLicenseSessionMap() {

        Map<String, List<SessionDetails>> licenseSessionMap =  new HashMap<>();

        for ( SessionDetails sessionInfo : sessionMap.values() ) {

            for ( String licenseId : sessionInfo.getLicenseTokens().keySet() ) {

                List<SessionDetails> sessionList = licenseSessionMap.get(licenseId);
                if (sessionList == null) {
                    sessionList = new ArrayList<>();
                    licenseSessionMap.put(licenseId, sessionList);
                }
                sessionList.add(sessionInfo);
            }
        }

        return licenseSessionMap;
    }


    /**
     * Allocates tokens of a license to a session, holding the session lock
     * while doing so.
     * 
     * @param session the HttpSession requesting a set of tokens from a particular license
     * @param licenseId The Id of the license from whose pool the tokens are taken
     * @param nrTokens the number of tokens requested
     * @return the total number of tokens allocated for the license
     * @exception IllegalArgumentException if one of the input parameters is invalid
     *            or the session is unknown
     */
    protected int getTokens(HttpSession session, String licenseId, int nrTokens) {

        // Zero or negative counts are rejected, so every stored allocation is at least one.
        if (session == null || nrTokens <= 0 || licenseId == null) {
            throw new IllegalArgumentException("One or more of is invalid: licenseId(" + licenseId + ") - nrTokens(" + nrTokens + ") - session(" + session + ")");
        }

        String sessionId = session.getId();
        int updatedTokens;

        try {
            sessionMap.lock(sessionId);
            SessionDetails sessionInfo = sessionMap.get(session.getId());
            if (sessionInfo == null) {
                getLog().debug("Session " + sessionId + " is not present in the sessionMap");
                throw new IllegalArgumentException("No info available for session(" + session + ")");
            }

            // A session takes tokens of a license only once. A repeat request, even with a
            // different nrTokens, adds nothing and returns the current total.
            if (! sessionInfo.hasTokens(licenseId)) {
                // we mark the tokens of this licenseId as allocated to this session
                sessionInfo.setTokens(licenseId, nrTokens);
                // the map holds a copy, so the updated value
                // must be stored back to be propagated
                sessionMap.set(sessionId, sessionInfo);
                // finally we add the tokens to the license counter
                // and return the updated total
                updatedTokens = (int)getCounter(licenseId).addAndGet(nrTokens);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Session (" + sessionId + ") acquired tokens of license (" + licenseId +
                            ") - updated total tokens (" + updatedTokens + ")");
                }
            }
            else {
                // Nothing is added here; the value returned is the license total, not this
                // session's share.
                updatedTokens = (int)getCounter(licenseId).get();
                if (getLog().isWarnEnabled()) {
                    getLog().warn("Session (" + sessionId + ") - ALREADY had token of license (" + licenseId +
                            ") - total tokens (" + updatedTokens + ")");
                }
            }
        }
        finally {
            sessionMap.unlock(sessionId);
        }
        return updatedTokens;
    }


    protected boolean hasToken (HttpSession session, String licenseId) {

        boolean hasToken = false;
        String sessionId = session.getId();

        // Read without the session lock, so the result may change before the caller acts on it.
        hasToken = (sessionMap.containsKey(sessionId) &&  sessionMap.get(sessionId).hasTokens(licenseId));

        if (getLog().isDebugEnabled()) {

            if (hasToken) {
                getLog().debug("Session (" + sessionId + ") - already has token (" + licenseId + ")");
            } else if (sessionMap.containsKey(sessionId)) {
                getLog().debug("Session (" + sessionId + ") - does not have token (" + licenseId + ")");
            } else {
                getLog().debug("Session (" + sessionId + ") - is not present in the map, cannot retrieve (" + licenseId + ")");
            }
        }

        return hasToken;
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
    
    // subtracts delta from the counter, never going below zero
    private static class DecrementIfAvailable  implements IFunction<Long, Long> {

        final long delta;
        
        DecrementIfAvailable(long delta) {
            this.delta = delta;
        }

        @Override
        public Long apply(Long input) {
            final long result;
            // input 5 with delta 2 gives 3; input 3 with delta 5 gives 0.
            if  (input >= delta) {
                result = input - delta;
            } else {
                result = 0;
            }
            return result;
        }
    }
}
