/*
 * For each session URI handed over by MultipleOperation, marks the session as closing and tries to
 * close it at once. If the close throws, a simple trigger with an id built from the URI is
 * scheduled in the interactive group to run the close service with the sessionUri parameter,
 * repeating 10 times. If a trigger with that id already exists, no second one is created and the
 * same success answer is returned.
 */
package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Close a list of sessions. The sessions should be submitted as a
 * new-line-separated list of session URIs in the parameter sessionUris.
 */
public class CloseSessions extends MultipleOperation {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public CloseSessions(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /** {@inheritDoc} */
    @Override
    protected final Node operation(final String sessionUri) {
        final SessionWrapper session = SessionFactory.load(raldanor(),
            sessionUri);
        // A refusal returns an error without trying to close or scheduling a retry.
        if (!session.setClosing()) {
            return new EFError("Unable to close the session.",
                "User is not allowed to close session [" + session.getUri()
                    + "]").toElement();
        }

        // A successful close returns at once; a failed one is only logged and falls through to the
        // retry scheduling below.
        try {
            session.close();
            return new EFSuccess(
                "Close on session (" + session.getUri()
                + ") has been called successfully.").toElement();
        } catch (final Exception e) {
            getLog().error(
                "Unable to close the session. Session closing "
                + "will be retried by a trigger.",
                e);
        }

        try {
            // One id per session URI keeps at most one retry trigger per session.
            final String triggerId = "close-" + sessionUri;
            if (raldanor()
                .getTrigger(triggerId, "interactive") == null) {

                // Up to 10 repeats spaced by an interval of 3, in the scheduler's unit.
                final Trigger trigger =
                    TriggerBuilder.newSimpleTrigger().withId(triggerId)
                        .withGroup("interactive").withRepeatCount(10)
                        .withRepeatInterval(3).startNow().build();

                final Map<String, String> map =
                    new HashMap<String, String>();
                map.put("sessionUri", sessionUri);

                final TriggerDetails triggerDetails =
                    raldanor()
                        .schedule("//com.raldanor.interactive/close.session.real",
                            map, trigger);

                getLog().debug(
                    "Scheduled close trigger ["
                    + triggerDetails.toString() + "] for session ["
                    + sessionUri + "]");

                return new EFSuccess("Session [" + sessionUri
                    + "] closing requested.").toElement();
            }
            // An existing trigger is taken as a retry already under way, so the caller gets the
            // same success answer.
            getLog().warn(
                "Trigger " + triggerId + " is already running.");

            return new EFSuccess("Session [" + sessionUri
                + "] closing requested.").toElement();
        } catch (final InvalidTriggerExcepion ite) {
            getLog().error("Unable to create trigger.", ite);

            return new EFError("Error requesting session closing.",
                "Unable to request Session [" + sessionUri
                + "] closing.", "Requested command: close session ["
                + sessionUri + "]").toElement();
        } catch (final Exception exc) {
            // Covers failures in the trigger lookup or scheduling other than an invalid trigger.
            return new EFError("Failed to close session ["
                + session.getUri() + "].", "Close error: "
                + exc.getMessage()).toElement();
        }
    }
}
