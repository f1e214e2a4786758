package com.raldanor.common.utils.sources;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers for a second what the file system said of a file, so that files asked for on every
 * request are not looked up each time.
 */
public final class FileTimestampCache {

    private static final FileTimestampCache INSTANCE = new FileTimestampCache();
    private static final long TIME_TO_LIVE = 1000L;

    /**
     * By absolute path: the time of the look-up and the file's modification time (0 when absent).
     */
    private final Map<String, long[]> timestamps = new ConcurrentHashMap<String, long[]>();

    private FileTimestampCache() {
    }

    public static FileTimestampCache getInstance() {
        return INSTANCE;
    }

    public boolean exists(final File file) {
        final long now = System.currentTimeMillis();
        return timestamps.compute(file.getAbsolutePath(), (path, seen) ->
                seen != null && now - seen[0] < TIME_TO_LIVE ? seen : new long[] { now, file.lastModified() })[1] != 0L;
    }
}
