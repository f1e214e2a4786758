package com.raldanor.common.strategy;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.strategy.scriptlet.ScriptletStrategy;
import com.raldanor.source.SourceFactory;

/**
 * Gives the strategy of an action's context. The scriptlet strategy replaces the JVM's standard
 * streams when made, so it is made once, on first use.
 */
public class ServiceStrategyFactory {

    public static final String SCRIPTLET = "scriptlet";

    private final CacheManager cacheManager;
    private final SourceFactory sourceFactory;
    private AbstractServiceStrategy scriptletStrategy;

    public ServiceStrategyFactory(final CacheManager cacheManager,
        final SourceFactory sourceFactory) {
        this.cacheManager = cacheManager;
        this.sourceFactory = sourceFactory;
    }

    public synchronized AbstractServiceStrategy getStrategy(final String context)
        throws ServiceExecuteException {
        if (!SCRIPTLET.equals(context)) {
            throw new ServiceExecuteException("No strategy runs actions of context (" + context
                + ")");
        }
        if (scriptletStrategy == null) {
            scriptletStrategy = new ScriptletStrategy(SCRIPTLET, cacheManager, sourceFactory);
        }
        return scriptletStrategy;
    }
}
