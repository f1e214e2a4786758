/*
 * Refreshes the EF_SPOOLER_STATUS metadata of spoolers whose EF_SPOOLER_REQUIRE_STATUS metadata is
 * true. A spooler with no status service URI gets a status computed from its jobs in the job
 * cache, but only when the GRID_USE_JOBCACHE property is true. A spooler that names a service is
 * handed to that service, run as the spooler's owner. The collection variant skips spoolers whose
 * owner and guests are all logged out, and batches custom-service spoolers so each owner/service
 * pair triggers one call. The single-spooler variant has no login check and calls the service
 * directly.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpoolerStatusUpdater {

    /**
     * Supplies sessions, environment properties, loggers and executeAsUser.
     */
    private final ScriptletEnvironment raldanor;

    public SpoolerStatusUpdater(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    private ScriptletEnvironment raldanor() {
        return this.raldanor;
    }

    /**
     * Default-status spoolers are updated inside the loop. Custom-service spoolers are only
     * collected there, so they can be grouped first. An empty collection still reads the session
     * list but updates nothing.
     */
    public void updateStatus(JobcacheManager jobcacheManager, Collection<SpoolerDetails> spoolers) throws InvalidQueryException, JobcacheException, UnauthorizedOperationException {

        if ( (jobcacheManager == null) || (spoolers == null) ) {
            throw new IllegalArgumentException(String.format(
                "At least one invalid argument: jobcacheManager(%s), spooler (%s)",
                jobcacheManager, spoolers));
        }

        // get a set of currently logged in users.
        Set<String> loggedUsers = raldanor().getSessions().loggedUsers();

        // Spoolers with a custom status service, grouped by owner and service
        Map<String, List<SpoolerDetails>> customServiceSpoolers = new HashMap<String, List<SpoolerDetails>>();

        for (SpoolerDetails spooler : spoolers) {
            // If the spooler requires its status to be refreshed
            if (isSpoolerRequiringStatus(spooler)) {
                // Check if the spooler's creator (and guest users) are actually logged-in
                if (isUserLoggedIn(loggedUsers, spooler)) {
                    // Read before updateStatusDefault can overwrite it; it is used only in the
                    // debug message.
                    String previousStatus = spooler.getMetadata("EF_SPOOLER_STATUS");

                    // Without a custom status service, set its status to the composite status of all jobs
                    String spoolerStatusServiceUri = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");
                    // A void service URI selects the job-derived status. If the job cache is
                    // disabled, such a spooler is left unchanged.
                    if (EfUtils.isVoid(spoolerStatusServiceUri) ) {
                        if(isJobcacheEnabled()) {
                            updateStatusDefault(spooler, jobcacheManager);
                            if (getLog().isDebugEnabled()) {
                                getLog().debug(String.format("Updating spooler (%s) owner (%s), metadata %s to (%s). Previous value (%s)",
                                spooler.getUri(), spooler.getUser(), "EF_SPOOLER_STATUS",
                                spooler.getMetadata("EF_SPOOLER_STATUS"),
                                previousStatus
                                ));
                            }
                        }
                    }
                    else {
                        // The key joins owner and service URI, e.g. owner "u1" with service
                        // "svc/a" gives "u1svc/a", so spoolers sharing both land in one list.
                        String userServiceKey = spooler.getUser() + spoolerStatusServiceUri;
                        addElementTo(customServiceSpoolers, userServiceKey, spooler);
                    }
                }
            }
            else {
                getLog().debug("Spooler (" + spooler.getUri()+ ") does not require status update");
            }
        }

        // Service calls run only after every spooler has been grouped, so each group is sent once.
        updateCustomServiceSpoolers(customServiceSpoolers);
    }

    /**
     * The service URI, SDF and user for a whole group are read from its first spooler only.
     */
    private void updateCustomServiceSpoolers(
            Map<String, List<SpoolerDetails>> customServiceSpoolers)
            throws UnauthorizedOperationException {
        for (List<SpoolerDetails> userSpoolers : customServiceSpoolers.values()) {
            // Safe to index: addElementTo creates each list with one element already in it.
            SpoolerDetails firstSpooler = userSpoolers.get(0);
            String spoolerStatusServiceUri = firstSpooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");
            String spoolerStatusSdf = firstSpooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_SDF");
            String username = firstSpooler.getUser();

            // Builds a newline-terminated URI list, e.g. spoolers "a" and "b" give "a\nb\n", sent
            // as the spoolerUris parameter.
            StringBuilder sb = new StringBuilder();
            for (SpoolerDetails spooler : userSpoolers) {
                sb.append(spooler.getUri() + '\n');
            }
            Map<String,String> params = new HashMap<String,String>();
            params.put("spoolerUris", sb.toString() );

            // The service executes with the owner's identity rather than the scriptlet's.
            raldanor().executeAsUser(
                username,
                spoolerStatusSdf,
                spoolerStatusServiceUri,
                params);

            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format(
                    "Updating spoolers for user (%s) using custom service (%s). List of spoolers: %s",
                    username, spoolerStatusServiceUri, sb.toString()));
            }
        }
    }

    /**
     * Appends value to the list under key, creating a one-element list the first time the key
     * appears.
     */
    private static <T> void addElementTo(Map<String, List<T>> listMap, String key, T value) {
        if (listMap.containsKey(key)) {
            listMap.get(key).add(value);
        } else {
            List<T> list = new ArrayList<T>();
            list.add(value);
            listMap.put(key, list);
        }
    }

    /**
     * Unlike the collection variant, this does not check whether owner or guests are logged in. A
     * custom service is called once for this spooler alone, and an info line is logged whenever an
     * update was attempted.
     */
    public void updateStatus(JobcacheManager jobcacheManager, SpoolerDetails spooler) throws JobcacheException, UnauthorizedOperationException {


        if ( (jobcacheManager == null) || (spooler == null) ) {
            throw new IllegalArgumentException(String.format(
                "At least one invalid argument: jobcacheManager(%s), spooler (%s)",
                jobcacheManager, spooler));
        }

        // If the spooler requires its status to be refreshed
            if (isSpoolerRequiringStatus(spooler)) {

                    String previousStatus = spooler.getMetadata("EF_SPOOLER_STATUS");


                    // Stays false when the job cache is disabled and no service is set, which
                    // suppresses the info log.
                    boolean doLogSpoolerUpdate = false;

                    // Without a custom status service, set its status to the composite status of all jobs
                    String spoolerStatusServiceUri = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");
                    if (EfUtils.isVoid(spoolerStatusServiceUri) ) {
                        if(isJobcacheEnabled()) {
                            updateStatusDefault(spooler, jobcacheManager);
                            doLogSpoolerUpdate = true;
                        }

                    }
                    else {
                        String spoolerStatusServiceSdf = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_SDF");

                        Map<String,Object> params = new HashMap<String,Object>();
                        StringBuilder sb = new StringBuilder();

                        // Uses the same newline-terminated format as the batch path, so the
                        // service receives one input shape.
                        sb.append(spooler.getUri() + '\n');
                        params.put("spoolerUris", sb.toString());

                        raldanor().executeAsUser(
                            spooler.getUser(),
                            spoolerStatusServiceSdf,
                            spoolerStatusServiceUri,
                            params);
                        doLogSpoolerUpdate = true;
                    }
                    // The new value is re-read after the update. For the custom-service path it
                    // shows whatever metadata the spooler object holds at that point.
                    if (getLog().isInfoEnabled() && doLogSpoolerUpdate) {
                        getLog().info(String.format("Updating spooler (%s), metadata %s to (%s). Previous value (%s)",
                            spooler.getUri(), "EF_SPOOLER_STATUS",
                            spooler.getMetadata("EF_SPOOLER_STATUS"),
                            previousStatus
                            ));
                    }
                }
                else {
                    getLog().debug("Spooler (" + spooler.getUri()+ ") does not require status update");
                }
    }

    /**
     * Fetches the jobs attached to the spooler URI and stores the name of their composite status.
     * With no jobs the status is left as it was, and the value is written only when it differs
     * from the current one.
     */
    private void updateStatusDefault(SpoolerDetails spooler, JobcacheManager jobcacheManager) throws JobcacheException {

        List<Job> jobs = jobcacheManager.getJobsWithSpooler(spooler.getUri());

        if (jobs.size() > 0) {
            String prevSpoolerStatus = spooler.getMetadata("EF_SPOOLER_STATUS");
            String spoolerStatus = CompositeJobStatusEvaluator.getCompositeStatus(jobs).name();
            if (!spoolerStatus.equals(prevSpoolerStatus)) {
                spooler.setMetadata("EF_SPOOLER_STATUS", spoolerStatus);
            }
        }
    }

    /**
     * True when the owner is logged in; otherwise true when at least one guest user is.
     */
    private boolean isUserLoggedIn(Set<String> loggedUsers, SpoolerDetails spoolerDetails) {
        boolean isUserLoggedIn = false;
        String owner = spoolerDetails.getUser();
        if (loggedUsers.contains(owner)) {
            isUserLoggedIn = true;
            getLog().debug("Owner "+ owner + " is logged in");
        }
        else {
            // Collections.disjoint is true when the two share no element, so its negation means
            // some guest appears in loggedUsers.
            isUserLoggedIn = ! Collections.disjoint(spoolerDetails.getGuestUsers(), loggedUsers);
            getLog().debug("Guest is logged in");
        }

        return isUserLoggedIn;
    }

    private boolean isSpoolerRequiringStatus(SpoolerDetails spooler) {

        // Boolean.valueOf(String) is true only for "true" in any case; missing metadata (null)
        // gives false.
        return Boolean.valueOf(spooler.getMetadata("EF_SPOOLER_REQUIRE_STATUS"));

    }

    private boolean isJobcacheEnabled() {
        // Parsed the same way, so an absent GRID_USE_JOBCACHE property means the job cache is
        // treated as disabled.
        return Boolean.valueOf(raldanor().getEnvironment().getProperty("GRID_USE_JOBCACHE"));
    }

    protected Log getLog() {
        // Logger is named after the runtime class, so subclasses log under their own name.
        return raldanor().getLog(this.getClass().getName());
    }
}
