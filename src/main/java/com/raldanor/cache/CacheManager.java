package com.raldanor.cache;

/**
 * The caches of the kernel, handed to the scriptlet environment.
 */
public interface CacheManager {
}
