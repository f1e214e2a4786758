/*
 * Refreshes the open sessions of the calling user after an access check. It queries session
 * spoolers owned by that user whose status is neither Closed nor Failed, passes them to the
 * updater with forced screenshot updates, and logs the count; failures are logged and rethrown
 * wrapped in an Exception.
 */
package com.ef.interactive.scriptlets;

import com.ef.interactive.SessionUpdater;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;

public class UpdateSessions extends AbstractInteractiveScriptlet {

    // ---------------------------------------------------------------------
    public UpdateSessions(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    // ---------------------------------------------------------------------
    public final void run() throws Exception {

        checkCallServiceAccess();
        final String efUser = getUser();

        try {

            // The user is read once before the try, so the same name appears in the owner clause,
            // the success message and the error messages.
            final String query = "metadata.EF_SPOOLER_TYPE = \"session\""
                    + " and metadata.INTERACTIVE_SESSION_STATUS != \"Closed\""
                    + " and metadata.INTERACTIVE_SESSION_STATUS != \"Failed\""
                    + " and owner = \"" + efUser + "\"";
            final List<SpoolerDetails> sessionList = raldanor().querySpoolers(query, "session");

            SessionUpdater.updateSessions(raldanor(), getLog(), sessionList, SessionUpdater.ForceScreenshotUpdate.True);

            final String message = "Updated (" + sessionList.size() + ") sessions of user (" + efUser + ").";

            getLog().info(message);

        } catch (final Throwable e) {
            getLog().error("An error occurred updating sessions status of user (" + efUser + ").", e);

            throw new Exception("An error occurred updating sessions status of user (" + efUser + ").", e);
        }
    }
}
