/*
 * Collects trigger settings through chained setters and checks them in build, which converts the
 * interval to milliseconds and creates the Trigger.
 */
package com.raldanor.scheduler;

import com.raldanor.common.utils.Utils;

/**
 * Builds a {@link Trigger}, e.g.
 * <code>TriggerBuilder.newSimpleTrigger().withId("x").withGroup("g").withRepeatCount(10).withRepeatInterval(3).startNow().build()</code>.
 * The interval counts in the builder's time unit, seconds unless set otherwise.
 */
public class TriggerBuilder {

    /**
     * What scheduling does when a trigger with the same id and group is already scheduled: keep
     * that one, or delete it and schedule the new one.
     */
    public enum OnDuplicateBehavior {
        KEEP, REPLACE;
    }

    public enum TimeUnit {
        /**
         * Each constant holds the number of milliseconds in one of its units.
         */
        MILLISECONDS(1L), SECONDS(1000L), MINUTES(60 * 1000L), HOURS(60 * 60 * 1000L), DAYS(24 * 60 * 60 * 1000L);

        private final long ms;

        TimeUnit(final long ms) {
            this.ms = ms;
        }
    }

    private String id;
    private String group = "default";
    /**
     * Zero means a single run with no repeats.
     */
    private int repeatCount;
    private int repeatInterval;
    /**
     * Taken when newSimpleTrigger creates the builder, not at build; startNow refreshes it.
     */
    private long startTime = System.currentTimeMillis();
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * KEEP by default, so scheduling a duplicate returns the trigger already there.
     */
    private OnDuplicateBehavior onDuplicate = OnDuplicateBehavior.KEEP;

    private TriggerBuilder() {
    }

    public static TriggerBuilder newSimpleTrigger() {
        return new TriggerBuilder();
    }

    public TriggerBuilder withId(final String id) {
        this.id = id;
        return this;
    }

    public TriggerBuilder withGroup(final String group) {
        this.group = group;
        return this;
    }

    public TriggerBuilder withRepeatCount(final int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public TriggerBuilder withRepeatInterval(final int repeatInterval) {
        this.repeatInterval = repeatInterval;
        return this;
    }

    public TriggerBuilder withTimeUnit(final TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
        return this;
    }

    public TriggerBuilder onDuplicate(final OnDuplicateBehavior onDuplicate) {
        this.onDuplicate = onDuplicate;
        return this;
    }

    public TriggerBuilder startNow() {
        this.startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * Starts the trigger the delay (in milliseconds) after now.
     */
    public TriggerBuilder startAfter(final long delayMs) {
        // The delay counts from this call, not from build or from scheduling.
        this.startTime = System.currentTimeMillis() + delayMs;
        return this;
    }

    public Trigger build() throws InvalidTriggerExcepion {
        if (Utils.isVoid(id) || Utils.isVoid(group)) {
            throw new InvalidTriggerExcepion("A trigger needs an id and a group");
        }
        // A single run (repeatCount 0) needs no interval, but any repeats need a positive one, and
        // a negative count is refused.
        if (repeatCount < 0 || (repeatCount > 0 && repeatInterval <= 0)) {
            throw new InvalidTriggerExcepion("Trigger (" + group + "/" + id + ") has repeat count (" + repeatCount
                    + ") and interval (" + repeatInterval + ")");
        }
        // The int interval is multiplied by a long, so the product is a long: 3 SECONDS gives 3000
        // ms, and 2 DAYS gives 172800000 ms.
        return new Trigger(id, group, repeatCount, repeatInterval * timeUnit.ms, startTime, onDuplicate);
    }
}
