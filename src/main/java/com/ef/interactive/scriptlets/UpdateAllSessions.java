/*
 * Refreshes the status of every session spooler whose INTERACTIVE_SESSION_STATUS is not Failed,
 * with no per-user filter, and reports how long the query and the update took. The report text is
 * both returned and written to the interactive.trigger log; any throwable ends in a fixed error
 * string instead of propagating.
 */
package com.ef.interactive.scriptlets;

import com.ef.interactive.SessionUpdater;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;

public class UpdateAllSessions extends AbstractInteractiveScriptlet {

    // ---------------------------------------------------------------------
    public UpdateAllSessions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    // ---------------------------------------------------------------------
    public final String run() {
        final long before = System.currentTimeMillis();
        try {
            long beforeQuery = System.currentTimeMillis();
            final String query = "metadata.INTERACTIVE_SESSION_STATUS != \"Failed\"";
            final List<SpoolerDetails> sessionList = raldanor().queryAllSpoolers(query, "session");
            final long queryTime = System.currentTimeMillis() - beforeQuery;

            final SessionUpdater.Summary summary = SessionUpdater.updateSessions(raldanor(), getTriggerLog(), sessionList);

            // The count reported is the number of queried sessions handed to the updater.
            final int updated = sessionList.size();
            final long total = System.currentTimeMillis() - before;
            // Update time is derived by subtraction: a total of 250 ms with a 40 ms query gives
            // 210 ms for the update step.
            final long sessionUpdateTime = total - queryTime;

            String message = String.format("Updated %s sessions in %s ms. ", updated, total);

            if (getTriggerLog().isDebugEnabled()) {
                message += String.format("\n - %7d ms => Query (%s)", queryTime, query);
                message += String.format("\n - %7d ms => Session update (%d sessions active sessions)", sessionUpdateTime, updated);
                message += "\n";
            }

            message += summary;

            getTriggerLog().info(message);

            return message;

        } catch (final Throwable e) {
            // Catching Throwable means the caller never sees an exception; it gets only the fixed
            // message while the stack trace goes to the trigger log.
            getTriggerLog().error("An error occurred updating sessions status.", e);
            return "An error occurred updating sessions status.";
        }
    }

    final Log getTriggerLog() {
        // Every message of this scriptlet, debug detail and errors included, goes to this named
        // log rather than the default one.
        return raldanor().getLog("interactive.trigger");
    }
}
