/*
 * Binds a trigger to the service, arguments and user of one scheduling. It also tracks the run
 * count and the pending future, which ServiceScheduler updates from its pool threads while other
 * callers may read them.
 */
package com.raldanor.scheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * A trigger as scheduled: the service it runs, for whom, and how often it has fired so far.
 */
public class TriggerDetails {

    private final ServiceScheduler scheduler;
    private final Trigger trigger;
    private final String sdf;
    private final String serviceUri;
    private final Map<String, Object> args;
    private final String user;
    /**
     * Volatile because pool threads write these fields while other threads read them.
     */
    private volatile int timesTriggered;
    private volatile ScheduledFuture<?> future;

    TriggerDetails(final ServiceScheduler scheduler, final Trigger trigger, final String sdf, final String serviceUri,
            final Map<String, ?> args, final String user) {
        this.scheduler = scheduler;
        this.trigger = trigger;
        this.sdf = sdf;
        this.serviceUri = serviceUri;
        // Copied and wrapped, so later changes to the caller's map do not reach runs, and runs
        // cannot change it.
        this.args = Collections.unmodifiableMap(new HashMap<String, Object>(args));
        this.user = user;
    }

    /**
     * Unschedules the trigger: it does not fire again.
     */
    public void delete() {
        // The scheduler removes the entry only if it is still the registered one for this id and
        // group.
        scheduler.delete(this);
    }

    /**
     * @return the number of runs already ended; during the n-th run this is n - 1.
     */
    public int getTimesTriggered() {
        return timesTriggered;
    }

    public int getRepeatCount() {
        return trigger.getRepeatCount();
    }

    public String getId() {
        return trigger.getId();
    }

    public String getGroup() {
        return trigger.getGroup();
    }

    public String getUser() {
        return user;
    }

    Trigger getTrigger() {
        return trigger;
    }

    String getSdf() {
        return sdf;
    }

    String getServiceUri() {
        return serviceUri;
    }

    Map<String, Object> getArgs() {
        return args;
    }

    void fired() {
        timesTriggered++;
    }

    ScheduledFuture<?> getFuture() {
        return future;
    }

    void setFuture(final ScheduledFuture<?> future) {
        this.future = future;
    }

    @Override
    public String toString() {
        // For example, "g/x runs (svc) for (bob), fired 1 of 3 times" for repeat count 2.
        return getGroup() + "/" + getId() + " runs (" + serviceUri + ") for (" + user + "), fired " + timesTriggered
                + " of " + (getRepeatCount() + 1) + " times";
    }
}
