/*
 * Keeps triggers in a map keyed by group and id, and runs each on a small daemon thread pool.
 * schedule stores the details and plans the first run. Each run re-checks that its details are
 * still the registered ones, runs the service and counts the run, then either plans the next run
 * one interval later or removes the trigger. delete removes and cancels a trigger, and
 * TriggerDetails.delete also reaches it.
 */
package com.raldanor.scheduler;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.strategy.scriptlet.DefaultScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs services later, as their triggers say, each run as the user that scheduled it and with the
 * trigger's id and group in EF_TRIGGER_ID and EF_TRIGGER_GROUP. Triggers live in this server's
 * memory and end with it.
 */
public class ServiceScheduler {

    private final Map<String, TriggerDetails> triggers = new ConcurrentHashMap<String, TriggerDetails>();

    /**
     * Two threads, so at most two triggers run at once; daemon threads do not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        final Thread thread = new Thread(runnable, "ServiceScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param sdf the service definition file of the service, or null when the service is known by
     *            its URI alone
     */
    public synchronized TriggerDetails schedule(final String sdf, final String serviceUri, final Map<String, ?> args,
            final Trigger trigger, final String user) {
        // The method is synchronized, so this lookup and the put below cannot interleave with
        // another schedule of the same key.
        final TriggerDetails existing = getTrigger(trigger.getId(), trigger.getGroup());
        if (existing != null) {
            // With KEEP the existing trigger and its arguments stay as they are, and the new ones
            // are dropped.
            if (trigger.getOnDuplicate() == TriggerBuilder.OnDuplicateBehavior.KEEP) {
                return existing;
            }
            delete(existing);
        }
        final TriggerDetails details = new TriggerDetails(this, trigger, sdf, serviceUri, args, user);
        triggers.put(key(trigger.getId(), trigger.getGroup()), details);
        // A start time already past gives a delay of zero, so the first run happens as soon as a
        // pool thread is free.
        plan(details, Math.max(0, trigger.getStartTime() - System.currentTimeMillis()));
        getLog().debug("scheduled trigger (" + details + ")");
        return details;
    }

    public TriggerDetails getTrigger(final String id, final String group) {
        return id == null || group == null ? null : triggers.get(key(id, group));
    }

    public List<TriggerDetails> getTriggers(final String user) {
        final List<TriggerDetails> list = new ArrayList<TriggerDetails>();
        for (final TriggerDetails details : triggers.values()) {
            // Lists only triggers scheduled for exactly this user; a null user gets an empty list.
            if (user != null && user.equals(details.getUser())) {
                list.add(details);
            }
        }
        return list;
    }

    public List<TriggerDetails> getAllTriggers() {
        return new ArrayList<TriggerDetails>(triggers.values());
    }

    void delete(final TriggerDetails details) {
        // Removes the entry only while it still maps to these very details, so deleting replaced
        // details leaves their replacement in place. cancel(false) does not interrupt a run in
        // progress.
        triggers.remove(key(details.getId(), details.getGroup()), details);
        if (details.getFuture() != null) {
            details.getFuture().cancel(false);
        }
    }

    private void plan(final TriggerDetails details, final long delayMs) {
        details.setFuture(executor.schedule(() -> fire(details), delayMs, TimeUnit.MILLISECONDS));
    }

    private void fire(final TriggerDetails details) {
        // Details that were deleted or replaced since this run was planned do nothing.
        if (getTrigger(details.getId(), details.getGroup()) != details) {
            return;
        }
        final Map<String, Object> args = new HashMap<String, Object>(details.getArgs());
        // These two keys override any arguments with the same names.
        args.put("EF_TRIGGER_ID", details.getId());
        args.put("EF_TRIGGER_GROUP", details.getGroup());
        try {
            DefaultScriptletEnvironment.run(details.getUser(), details.getSdf(), details.getServiceUri(), args);
        } catch (final RuntimeException e) {
            getLog().error("trigger (" + details + ") failed", e);
        } finally {
            // Clears the context the run left on this pool thread, so the next trigger on it
            // starts without it.
            ContextUtils.clear();
        }
        details.fired();
        // the service may have deleted its own trigger while it ran
        if (getTrigger(details.getId(), details.getGroup()) == details) {
            // The count rises only after the run. With repeatCount 2 the checks see 1 and 2 and
            // replan, then see 3 and delete: repeatCount + 1 runs in all. Each next run is planned
            // from the end of the previous one, so runs drift by their duration.
            if (details.getTimesTriggered() > details.getRepeatCount()) {
                delete(details);
            } else {
                plan(details, details.getTrigger().getRepeatIntervalMs());
            }
        }
    }

    private static String key(final String id, final String group) {
        return group + "/" + id;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
