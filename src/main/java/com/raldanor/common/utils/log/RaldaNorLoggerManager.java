package com.raldanor.common.utils.log;

/**
 * Hands out the loggers of one logging configuration.
 */
public interface RaldaNorLoggerManager {

    Log getLoggerFor(String category);
}
