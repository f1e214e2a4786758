package com.raldanor.common.utils.log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Loggers of one level (0 debug ... 3 error) writing to the process's standard error. The stream is
 * opened on the file descriptor itself, since scriptlets replace and close System.err.
 */
public class ConsoleLoggerManager implements RaldaNorLoggerManager {

    static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    private final int level;

    public ConsoleLoggerManager(final int level) {
        this.level = level;
    }

    public Log getLoggerFor(final String category) {
        return new StreamLog(category, level, CONSOLE);
    }
}
