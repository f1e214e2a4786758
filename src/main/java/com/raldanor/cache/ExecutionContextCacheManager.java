package com.raldanor.cache;

/**
 * Caches held for the time of one request's execution context.
 */
public class ExecutionContextCacheManager implements CacheManager {
}
