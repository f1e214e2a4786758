package com.raldanor.common.strategy;

import com.raldanor.common.service.Service;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

/**
 * Runs the actions of one context, for example "scriptlet".
 */
public abstract class AbstractServiceStrategy {

    private final String context;

    protected AbstractServiceStrategy(final String context) {
        this.context = context;
    }

    /**
     * @param isLocal whether the service's agent is this server
     * @return the service that holds the action's output
     */
    public Service execute(final Service service, final boolean isLocal)
        throws ServiceExecuteException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("running (" + service.URI() + ") in context (" + context + ")");
        }
        return doExecute(service, isLocal);
    }

    protected abstract Service doExecute(Service service, boolean isLocal)
        throws ServiceExecuteException;

    /**
     * @return the account that must not run this strategy's actions
     */
    protected abstract String getSuperUser();

    /**
     * @return true when this JVM runs as the super user
     */
    protected boolean isSuperUserRunningJVM() {
        return getSuperUser().equals(System.getProperty("user.name"));
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
