package com.raldanor.scheduler;

/**
 * Thrown by {@link TriggerBuilder#build()} when the trigger it describes cannot be scheduled.
 */
public class InvalidTriggerExcepion extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTriggerExcepion(final String message) {
        super(message);
    }
}
