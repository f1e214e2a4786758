package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

/**
 * Puts grid jobs in the job cache: the jobs "jobids" (separated by blanks or commas) of the grid
 * "grid" and, optionally, the cluster "cluster", submitted in the spooler "spoolerUri", with the
 * status "status" (the grid's name of it; Pending, as just submitted, when it isn't given).
 */
public class AddOrUpdateJobs extends AbstractJobcacheScriptlet {

    public AddOrUpdateJobs(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    public void run() throws MissingConfigurationException, JobcacheException {
        final String status = getProperty("status");
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
            for (final String jobId : getProperty("jobids").trim().split("[\\s,]+")) {
                jobcacheManager.addOrUpdate(getProperty("spoolerUri"), getProperty("grid"), getProperty("cluster"),
                    jobId, EfUtils.isVoid(status) ? EfUtils.JobStatus.Pending : EfUtils.JobStatus.forName(status));
            }
        }
        getLog().debug("Jobs (" + getProperty("jobids") + ") of spooler (" + getProperty("spoolerUri") + ") cached");
    }
}
