package com.raldanor.common.environment;

/**
 * Tells whether this JVM runs on an Amazon EC2 instance.
 */
public interface EC2Detector {

    boolean isRunningOnEC2();
}
