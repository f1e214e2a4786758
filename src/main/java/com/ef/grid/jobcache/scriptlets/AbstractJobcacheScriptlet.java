/*
 * Gives the job cache's scriptlets their log and a manager rooted under the service's data root;
 * each subclass reads its own parameters from the environment in run.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.log.Log;

import java.io.File;

/**
 * Base of the job cache's scriptlets. The job cache lies in ${EF_DATA_ROOT}/plugins/jobcache.
 */
public abstract class AbstractJobcacheScriptlet extends AbstractScriptlet {

    public AbstractJobcacheScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public abstract void run() throws MissingConfigurationException, UnauthorizedOperationException,
        JobcacheException, InvalidQueryException;

    /**
     * Every job cache scriptlet writes to the one log named "jobcache".
     */
    protected final Log getLog() {
        return raldanor().getLog("jobcache");
    }

    /**
     * Fails with MissingConfigurationException when EF_DATA_ROOT is unset or blank; the folder is
     * not created here but on the manager's first write.
     */
    protected final JobcacheManager createJobcacheManager() throws MissingConfigurationException {
        final String dataRoot = getProperty("EF_DATA_ROOT");
        if (EfUtils.isVoid(dataRoot)) {
            throw new MissingConfigurationException("The job cache needs EF_DATA_ROOT.");
        }
        return new JobcacheManager(new File(dataRoot, "plugins/jobcache"));
    }
}
