/*
 * Writes each accepted call as one line: timestamp, level name, logger name, the thread's logging
 * context and the message, then any stack trace, all under a lock on the stream. The level is
 * fixed at construction, and calls below it return without writing.
 */
package com.raldanor.common.utils.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger writing the lines of its level and above to a stream. Levels: 0 debug, 1 info, 2 warn,
 * 3 error.
 */
class StreamLog implements Log {

    /**
     * The index is the level number; level() and log() both rely on this order.
     */
    private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };

    private final String name;
    private final int level;
    private final PrintStream out;

    StreamLog(final String name, final int level, final PrintStream out) {
        this.name = name;
        this.level = level;
        this.out = out;
    }

    /**
     * Case-insensitive: "warn" gives 2, and any other name, null included, throws.
     */
    static int level(final String name) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown log level (" + name + ")");
    }

    private void log(final int at, final String message, final Throwable t) {
        // At level 2, debug (0) and info (1) calls return here.
        if (at < level) {
            return;
        }
        // Holding the stream's lock keeps each line and its stack trace together when loggers
        // sharing the stream write at once.
        synchronized (out) {
            // A new SimpleDateFormat is made for each line, since the class isn't thread-safe. The
            // context prints "" when empty, else as {key=value}.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " " + LEVELS[at]
                    + " [" + name + "]" + LoggingContext.getCurrentLoggingContext() + " " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.flush();
        }
    }

    public boolean isDebugEnabled() { return level <= 0; }

    public boolean isInfoEnabled() { return level <= 1; }

    public boolean isWarnEnabled() { return level <= 2; }

    /**
     * True for every level from 0 to 3.
     */
    public boolean isErrorEnabled() { return level <= 3; }

    public void debug(final String message) { log(0, message, null); }

    public void debug(final String message, final Throwable t) { log(0, message, t); }

    public void info(final String message) { log(1, message, null); }

    public void info(final String message, final Throwable t) { log(1, message, t); }

    public void warn(final String message) { log(2, message, null); }

    public void warn(final String message, final Throwable t) { log(2, message, t); }

    public void error(final String message) { log(3, message, null); }

    public void error(final String message, final Throwable t) { log(3, message, t); }
}
