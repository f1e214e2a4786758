/*
 * Finds spoolers flagged as needing a status, drops those whose current status is already final,
 * and passes the rest to SpoolerStatusUpdater. It uses a job cache manager that it opens and
 * closes itself.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.CompositeJobStatus;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a scriptlet designed to update the status of spoolers requiring such a status.
 */
public class TriggerSpoolerStatus extends AbstractJobcacheScriptlet {


    /**
     * Matches spoolers whose EF_SPOOLER_REQUIRE_STATUS metadata equals "true".
     */
    private static final String QUERY_SPOOLERS_REQUIRING_STATUS = "metadata.EF_SPOOLER_REQUIRE_STATUS = \"true\"";

    public TriggerSpoolerStatus(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    @Override
    public void run() throws MissingConfigurationException,
            UnauthorizedOperationException, JobcacheException,
            InvalidQueryException {
        getLog().info("BEGIN");

        // Try-with-resources closes the manager even on failure. Catching Throwable logs any error
        // instead of propagating it, so END is always logged.
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
            List<SpoolerDetails> spoolersRequiringStatus = raldanor().queryAllSpoolers(QUERY_SPOOLERS_REQUIRING_STATUS, "data");
            List<SpoolerDetails> spoolersToUpdate = filterSpoolers(spoolersRequiringStatus);
            new SpoolerStatusUpdater(raldanor()).updateStatus(jobcacheManager, spoolersToUpdate);

        } catch (Throwable t) {
            getLog().error("Error in the processing", t);
        }
        getLog().info("END");
    }

    /**
     * Keeps, in query order, spoolers whose EF_SPOOLER_STATUS is not final according to
     * CompositeJobStatus.isFinalStatus, so finished spoolers are not recomputed.
     */
    private List<SpoolerDetails> filterSpoolers(
            List<SpoolerDetails> spoolersRequiringStatus) {
        List<SpoolerDetails> spoolers = new ArrayList<SpoolerDetails>();
        for (SpoolerDetails spooler : spoolersRequiringStatus) {
            if ( !CompositeJobStatus.isFinalStatus(
                    spooler.getMetadata("EF_SPOOLER_STATUS"))) {
                spoolers.add(spooler);
            }
        }
        return spoolers;
    }
}
