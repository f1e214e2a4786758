/*
 * Four levels, each with a message-only and a message-with-throwable form, plus checks that let
 * callers skip building messages that wouldn't be written.
 */
package com.raldanor.common.utils.log;

/**
 * A named logger of the kernel and its plug-ins.
 */
public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
