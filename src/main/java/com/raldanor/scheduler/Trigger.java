/*
 * Holds the fixed settings of one trigger: its id and group, how many extra runs follow the first,
 * the gap between them and the first run's time in epoch milliseconds.
 */
package com.raldanor.scheduler;

/**
 * When a scheduled service runs: first at the start time, then repeatCount more times, one
 * repeat interval apart. Made by {@link TriggerBuilder}.
 */
public class Trigger {

    private final String id;
    private final String group;
    private final int repeatCount;
    /**
     * Already converted to milliseconds by the builder.
     */
    private final long repeatIntervalMs;
    private final long startTime;
    private final TriggerBuilder.OnDuplicateBehavior onDuplicate;

    /**
     * Package-private, so triggers come from TriggerBuilder, which validates them first.
     */
    Trigger(final String id, final String group, final int repeatCount, final long repeatIntervalMs,
            final long startTime, final TriggerBuilder.OnDuplicateBehavior onDuplicate) {
        this.id = id;
        this.group = group;
        this.repeatCount = repeatCount;
        this.repeatIntervalMs = repeatIntervalMs;
        this.startTime = startTime;
        this.onDuplicate = onDuplicate;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getRepeatIntervalMs() {
        return repeatIntervalMs;
    }

    public long getStartTime() {
        return startTime;
    }

    public TriggerBuilder.OnDuplicateBehavior getOnDuplicate() {
        return onDuplicate;
    }
}
