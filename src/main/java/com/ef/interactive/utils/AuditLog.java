package com.ef.interactive.utils;

import com.ef.EfUtils;
import com.ef.interactive.AbstractSessionWrapper;
import com.ef.interactive.DelegateSessionWrapper;
import com.ef.interactive.GridSessionWrapper;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Utilities to log information about the session life-cycle on the interactive
 * audit log.
 */
public class AuditLog {

    /**
     * The RaldaNor API reference.
     */
    private final ScriptletEnvironment raldanor;

    /**
     * Creates an audit log with the specified environment.
     *
     * @param raldanor the {@link ScriptletEnvironment} object
     */
    public AuditLog(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * Format session log with long message format.
     *
     * @param session the {@link SessionWrapper}
     * @param state the string containing the session state
     * @param operation the string identifying the operation
     * @param message the message
     * @return the formatted string
     */
    private static String formatLong(final SessionWrapper session,
                                     final String state,
                                     final String operation,
                                     final String message) {
        final String owner = session.getOwner();
        final String id = session.getSpooler();
        final String name = session.getName();
        final String remoteType = session.getRemoteType();
        final String project = session.getProject();
        final String executionHost = session.getExecutionHost();
        // Delegate sessions get the delegate columns. Every other session type is cast to
        // GridSessionWrapper, so a type that is neither would fail here with a ClassCastException.
        if (session.getType() == AbstractSessionWrapper.SessionType.Delegate) {
            final String delegate = ((DelegateSessionWrapper) session)
                    .getDelegate();
            final String delegateId = ((DelegateSessionWrapper) session)
                    .getDelegateSessionId();
            // The delegate row has 11 columns: owner, spooler id, name, state, operation, message,
            // remote type, project, delegate, delegate session id, execution host. Readers of the
            // log go by position, so the order must not change.
            return format(owner, id, name, state, operation, message,
                    remoteType, project, delegate, delegateId, executionHost);
        } else {
            final String jobManager = ((GridSessionWrapper) session)
                    .getJobManager();
            final String queue = ((GridSessionWrapper) session).getQueue();
            final String command = ((GridSessionWrapper) session).getCommand();
            final String cluster = session.getCluster();
            final String os = ((GridSessionWrapper) session).getOs();
            final String jobId = ((GridSessionWrapper) session).getJobId();

            // The grid row has 15 columns. After project come os, queue, command, job manager,
            // cluster and job id, and then execution host last.
            return format(owner, id, name, state, operation, message,
                    remoteType, project, os, queue, command, jobManager,
                    cluster, jobId, executionHost);
        }
    }

    /**
     * Format session log with short message format.
     *
     * @param session the {@link SessionWrapper}
     * @param state the string containing the session state
     * @param operation the string identifying the operation
     * @param message the message
     * @return the formatted session message
     */
    private static String format(final SessionWrapper session,
                                 final String state,
                                 final String operation,
                                 final String message) {
        final String owner = session.getOwner();
        final String id = session.getSpooler();
        final String name = session.getName();
        // The short form writes only the first six columns: owner, spooler id, name, state,
        // operation, message.
        return format(owner, id, name, state, operation, message);
    }

    /**
     * Format a string starting from the value of its sub-fields. Escaping rules
     * are those defined by csv format.
     *
     * @param fields the different fields
     * @return the formatted string
     */
    private static String format(final String... fields) {
        // The separator is empty for the first field, so there is no leading or trailing comma.
        // For example, ("a", null, "b,c") gives a,,"b,c".
        final StringBuilder sb = new StringBuilder();
        String sep = "";
        for (final String field : fields) {
            sb.append(sep);
            sb.append(escapeCsv(field));
            sep = ",";
        }
        return sb.toString();
    }

    /**
     * Escape the string using the standard csv escaping rules.
     *
     * @param message the input string
     * @return the escaped string
     */
    private static String escapeCsv(final String message) {
        // A null field becomes an empty column, so later columns keep their positions.
        if (message == null) {
            return "";
        }
        final int quote = message.indexOf("\"");
        final int comma = message.indexOf(",");
        final int lineBreak = Math.max(message.indexOf("\n"), message.indexOf("\r"));
        // Only a double quote, a comma or a line break causes a field to be quoted.
        if (quote == -1 && comma == -1 && lineBreak == -1) {
            return message;
        }
        final StringBuilder buf = new StringBuilder();
        buf.append("\"");
        // Inner quotes are doubled, so say "hi" becomes "say ""hi""". The quote character has no
        // regex meaning, so replaceAll matches it literally.
        buf.append(message.replaceAll("\"", "\"\""));
        buf.append("\"");
        return buf.toString();
    }

    /**
     * Returns the audit log.
     *
     * @return the audit log
     */
    private Log getAuditLog() {
        // The log is looked up by name on every call and is not cached in the instance.
        return raldanor.getLog("interactive.audit");
    }

    /**
     * Logs a generic status change.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void otherStatusChange(final SessionWrapper sessionWrapper) {
        // Other status changes, starting, pending, created and closing go to debug level. Running,
        // failed, error, closed, suspended and submitted go to info.
        getAuditLog().debug(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(),
                        "Other status change", ""));

    }


    /**
     * Logs that session is running.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionRunning(final SessionWrapper sessionWrapper) {
        getAuditLog().info(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(),
                        "Session running", ""));

    }

    /**
     * Logs that the session is starting.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionStarting(final SessionWrapper sessionWrapper) {
        getAuditLog().debug(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(),
                        "Session starting", ""));

    }

    /**
     * Logs that session is failed.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionFailed(final SessionWrapper sessionWrapper) {
        getAuditLog().info(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(), "Session failed",
                        ""));

    }

    /**
     * Logs that session is closed.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionClosed(final SessionWrapper sessionWrapper) {
        // Closed and suspended sessions use the short six-column form, not the long one.
        getAuditLog().info(
                format(sessionWrapper, sessionWrapper.getStatus().name(),
                        "Session closed", ""));

    }

    /**
     * Logs that session is on error.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionError(final SessionWrapper sessionWrapper) {
        getAuditLog().info(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(), "Session error", ""));

    }

    /**
     * Logs that session is suspended.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionSuspended(final SessionWrapper sessionWrapper) {
        getAuditLog().info(
                format(sessionWrapper, sessionWrapper.getStatus().name(),
                        "Session suspended", ""));

    }

    /**
     * Logs that session is pending.
     *
     * @param sessionWrapper the {@link SessionWrapper}
     */
    public void sessionPending(final SessionWrapper sessionWrapper) {
        getAuditLog().debug(
                formatLong(sessionWrapper,
                        sessionWrapper.getStatus().name(), "Session pending",
                        ""));

    }

    /**
     * Logs a session creation failure.
     */
    public void sessionCreationFailure() {
        // No session exists yet, so owner and name come from the EF_USER and name environment
        // properties. The id and state columns are left empty.
        final String owner = raldanor.getEnvironment().getProperty(
                "EF_USER");
        final String name = raldanor.getEnvironment().getProperty("name");
        getAuditLog().warn(
            format(owner, "", name, "", "Session creation failure",
                    ""));
    }

    /**
     * Logs a session creation success.
     *
     * @param session the {@link SessionWrapper}
     */
    public void sessionCreationSuccess(final SessionWrapper session) {
        getAuditLog().debug(
                format(session, session.getStatus().name(),
                        "Session created", ""));

    }

    /**
     * Logs a session closing operation.
     *
     * @param session the {@link SessionWrapper}
     */
    public void sessionClosing(final SessionWrapper session) {
        getAuditLog().debug(
                format(session, session.getStatus().name(),
                        "Session closing", ""));

    }

    /**
     * Logs a session submission success.
     *
     * @param session the {@link SessionWrapper}
     */
    public void sessionSubmissionSuccess(final SessionWrapper session) {
        getAuditLog().info(
                formatLong(session, session.getStatus().name(),
                            "Session submitted", ""));
    }

    /**
     * Logs a session submission failure.
     *
     * @param session the {@link SessionWrapper}
     * @param e the exception
     */
    public void sessionSubmissionFailed(final SessionWrapper session,
                                        final Exception e) {

        // e must not be null. A void message is replaced by the exception's simple class name, so
        // the message column is never blank, e.g. "Exception: IOException".
        final String message = EfUtils.isVoid(e.getMessage()) ?
                "Exception: " + e.getClass().getSimpleName() : e.getMessage();
        // The state column is left empty for submission failures instead of reading the session
        // status.
        getAuditLog().warn(
                formatLong(session, "", "Session submission failed",
                        message));
    }

}
