package com.raldanor.common.utils.log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Per-thread values that every log line of the thread carries, such as the scriptlet being run.
 */
public final class LoggingContext {

    private static final ThreadLocal<LoggingContext> CONTEXTS = ThreadLocal.withInitial(LoggingContext::new);

    private final Map<String, String> values = new TreeMap<String, String>();

    private LoggingContext() {
    }

    public static LoggingContext getCurrentLoggingContext() {
        return CONTEXTS.get();
    }

    public void add(final String key, final String value) {
        values.put(key, value);
    }

    public void remove(final String key) {
        values.remove(key);
    }

    @Override
    public String toString() {
        return values.isEmpty() ? "" : values.toString();
    }
}
