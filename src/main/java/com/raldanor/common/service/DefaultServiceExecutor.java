/*
 * Holds only the strategy factory, so each call defers to it; the factory builds its single
 * scriptlet strategy on first use and hands back that same instance afterwards.
 */
package com.raldanor.common.service;

import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategyFactory;

/**
 * Runs an action through the strategy of its context (the service's EF_CONTEXT).
 */
public class DefaultServiceExecutor implements ServiceExecutor {

    private final ServiceStrategyFactory strategyFactory;

    public DefaultServiceExecutor(final ServiceStrategyFactory strategyFactory) {
        this.strategyFactory = strategyFactory;
    }

    @Override
    public Service execute(final Service service, final boolean isLocal)
        throws ServiceExecuteException {
        // Any EF_CONTEXT other than "scriptlet", including null, makes getStrategy throw
        // ServiceExecuteException before the action runs.
        return strategyFactory.getStrategy(service.getProperty("EF_CONTEXT"))
            .execute(service, isLocal);
    }
}
