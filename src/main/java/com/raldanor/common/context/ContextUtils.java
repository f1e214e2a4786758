package com.raldanor.common.context;

import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;

/**
 * Helper class holding the per-thread ExecutionContext and clearing it,
 * together with the spooler proxy map of the DefaultSpoolerRepository.
 */
public final class ContextUtils {

    /**
     * Each thread gets its own ExecutionContext, created on the first get() on that thread, so
     * callers never see null from getContext().
     */
    private static ThreadLocal<ExecutionContext> contexts = new ThreadLocal<ExecutionContext>() {
        @Override
        protected ExecutionContext initialValue() {
            return new ExecutionContext();
        }
    };

    private ContextUtils() {
        // Prevent outside initialization
    }

    public static ExecutionContext getContext() {
        return contexts.get();
    }

    /**
     * Clears the current Context and ThreadLocal stored against this Thread.
     */
    public static void clear() {
        // The context is emptied before its ThreadLocal entry is removed, so the next getContext()
        // on this thread builds a fresh one. The spooler proxy map is cleared as well.
        getContext().clear();
        contexts.remove();
        clearSpoolerRepository();
    }

    /**
     * Clear spooler proxy map.
     * Internal method, wrapper around a proxy method that only exists in DefaultSpoolerRepository.
     */
    static void clearSpoolerRepository() {
        SpoolerRepository spoolerRepository = Utils.locate(SpoolerRepository.class);
        // Only DefaultSpoolerRepository has clearSpoolerProxyMap; any other repository, or a null
        // result from locate, is left untouched.
        if (spoolerRepository instanceof DefaultSpoolerRepository) {
            DefaultSpoolerRepository repo = (DefaultSpoolerRepository) spoolerRepository;
            repo.clearSpoolerProxyMap();
        }
    }
}
