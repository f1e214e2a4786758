/*
 * Closes one interactive session named by the sessionUri parameter and is meant to run under a
 * scheduler trigger, which it finds from the EF_TRIGGER_ID and EF_TRIGGER_GROUP properties. run
 * refreshes the session from its spooler, loads a wrapper, then branches on the status. Closed,
 * Failed and Error sessions get a final answer and their trigger is deleted so it stops firing.
 * Closing sessions are closed again on each firing until the trigger's repeat count is used up,
 * then a warning is set on the session. Any other status gets a single close call.
 */
package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.interactive.AbstractSessionWrapper;
import com.ef.interactive.DelegateSessionWrapper;
import com.ef.interactive.GridSessionWrapper;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionUpdater;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.scheduler.TriggerDetails;

import org.w3c.dom.Element;

/**
 * Synchronously close an interactive session.
 */
public class CloseSession extends AbstractInteractiveScriptlet {

    private static final String E_IN_ERROR_STATUS =
        "Session (%s) is in Error status and cannot be manually closed.";

    private static final String E_CANNOT_CLEANUP =
        "Unable to clean up session (%s).";

    private static final String E_ALREADY_CLOSED =
        "Session (%s) is already closed.";

    private static final String E_SESSION_FAILED =
        "Session (%s) is already in failed state.";

    private static final String S_IS_CLOSING =
        "Session (%s) is Closing. Forcing another close action.";

    /**
     * Takes six arguments in order: session URI, try number, job or delegate session id, cluster,
     * job manager or delegate, and host.
     */
    private static final String S_DID_NOT_CLOSE =
        "Session (%s) did not close after (%d) retries. "
            + "Check the job (%s) on cluster (%s) on jobmanager (%s) "
            + "on host (%s).";

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public CloseSession(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Close the session given in the sessionUri parameter.
     *
     * @return the result of the close operation
     * @throws EFErrorException
     *             on RaldaNor errors
     * @throws UnauthorizedOperationException
     *             if the operation is not allowed
     */
    public final Element run() throws EFErrorException,
        UnauthorizedOperationException {

        Element result;

        final String sessionUri = getProperty("sessionUri");

        // Returning here happens before the trigger is looked up, so the trigger is left as is.
        if (EfUtils.isVoid(sessionUri)) {
            return new InteractiveError("Missing sessionUri parameter.")
                .toElement();
        }

        final TriggerDetails trigger =
            raldanor().getTrigger(getProperty("EF_TRIGGER_ID"),
                getProperty("EF_TRIGGER_GROUP"));

        // The update runs before the load so that the status switched on reflects the latest
        // spooler state, screenshot included.
        SessionUpdater.updateSession(raldanor(), getLog(),
            raldanor().getSpooler(sessionUri),
            SessionUpdater.ForceScreenshotUpdate.True);

        final SessionWrapper session = SessionFactory.load(raldanor(),
            sessionUri);

        switch (session.getStatus()) {
        // Deleting the trigger stops further scheduled close attempts for a session that needs
        // none.
        case Closed:
            getLog().debug(String.format(E_ALREADY_CLOSED, sessionUri));
            result = new EFSuccess(String.format(E_ALREADY_CLOSED, sessionUri))
                .toElement();
            trigger.delete();
            break;
        // A failed session is reported as success, since there is nothing left to close.
        case Failed:
            result = new EFSuccess(String.format(E_SESSION_FAILED, sessionUri))
                .toElement();
            trigger.delete();
            break;
        // Unlike Closed and Failed, this returns an error, but the trigger is still deleted.
        case Error:
            result = new InteractiveError(String.format(E_IN_ERROR_STATUS,
                sessionUri)).toElement();
            trigger.delete();
            break;
        case Closing:
            // the session is already closing: close it again until the
            // trigger repetitions are exhausted
            getLog().debug(String.format(S_IS_CLOSING, sessionUri));

            // Adds one to count the current firing, e.g. repeat count 10 and 10 earlier firings
            // give try 11, which exceeds 10 and ends the retries, while 9 earlier firings give try
            // 10 and close again.
            final int tryNumber = trigger.getTimesTriggered() + 1;
            if (tryNumber > trigger.getRepeatCount()) {
                // session did not close after max trigger fired
                if (AbstractSessionWrapper.SessionType.Delegate == session.getType()) {
                    session.setWarning(String.format("Unable to close session. "
                        + "Check the status of the delegate (%s), "
                        + "delegate session (%s) on host (%s).",
                        ((DelegateSessionWrapper) session).getDelegate(),
                        ((DelegateSessionWrapper) session)
                            .getDelegateSessionId(), session
                            .getExecutionHost()));

                    getLog().error(
                        String.format(S_DID_NOT_CLOSE, sessionUri, tryNumber,
                            ((DelegateSessionWrapper) session)
                                .getDelegateSessionId(), session.getCluster(),
                            ((DelegateSessionWrapper) session).getDelegate(),
                            session.getExecutionHost()));
                } else {
                    session.setWarning(String.format("Unable to close session. "
                        + "Check the status of the job manager (%s), "
                        + "job (%s) on host (%s).",
                        ((GridSessionWrapper) session).getJobManager(),
                        ((GridSessionWrapper) session).getJobId(),
                        session.getExecutionHost()));

                    getLog().error(
                        String.format(S_DID_NOT_CLOSE, sessionUri, tryNumber,
                            ((GridSessionWrapper) session).getJobId(),
                            session.getCluster(),
                            ((GridSessionWrapper) session).getJobManager(),
                            session.getExecutionHost()));
                }
                // The trigger is not deleted here; it ends when its repeat count runs out.
                result =
                    new EFError(String.format("Failed to close session (%s).",
                        session.getUri()), "Session did not close."
                    ).toElement();
                // Without this break the exhausted case would fall into default and call close
                // once more.
                break;
            }
            // fall through
        default:
            // Reached by Closing sessions with tries left and by every status not listed above.
            try {
                getLog().debug(
                    String.format("Closing session (%s), try number %s",
                        session.getUri(),
                        trigger.getTimesTriggered() + 1));

                session.close();
                result =
                    new EFSuccess(String.format(
                        "Close on session (%s) has been called successfully.",
                        session.getUri())).toElement();
            } catch (final ExecuteException e) {
                getLog().error(
                    String.format("Failed to close session (%s).",
                        session.getUri()), e);
                // ExecuteException carries its own result element, which is returned as is.
                result = e.getElement();
            } catch (final Exception e) {
                getLog().error(
                    String.format("Failed to close session (%s).",
                        session.getUri()), e);
                // Any other failure becomes an EFError holding the exception message, so run never
                // throws from the close call.
                result =
                    new EFError(String.format("Failed to close session (%s).",
                        session.getUri()), "Close error: " + e.getMessage())
                        .toElement();
            }
            break;
        }
        return result;
    }
}
