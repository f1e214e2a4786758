package com.raldanor.common.environment;

/**
 * Container for RaldaNor properties giving indication of the environment the
 * RaldaNor instance runs in.
 *
 */
public class RaldaNorContext {
    private boolean isRunningOnEC2;

    /**
     * Builds the context using the given EC2 detector.
     */
    public RaldaNorContext(EC2Detector ec2Detector) {
        // The detector is asked once, here; isRunningOnEc2 always returns this cached answer.
        isRunningOnEC2 = ec2Detector.isRunningOnEC2();
    }

    /**
     * @return true if the current RaldaNor is running under an Amazon EC2
     *         instance
     */
    public boolean isRunningOnEc2() {
        return isRunningOnEC2;
    }

}
