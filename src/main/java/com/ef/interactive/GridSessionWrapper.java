/*
 * Tracks an interactive session that runs as a batch job under a grid job manager. The job id,
 * submit time, queue, command, job manager and OS are kept as session metadata, not in fields.
 * submit builds a parameter map from the scriptlet environment and lets the chosen Remote add its
 * own metadata and parameters. It then calls the job manager's submit service and expects a job id
 * to be present afterwards. updateStatus then looks the job up in a JobMap, maps job status,
 * previous session status and, when needed, readiness probes to a next session status, and passes
 * the transition to the superclass. close, screenshot, log and connect-file requests go either to
 * job-manager-specific services or to the generic interactive services, depending on the custom
 * flags.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class GridSessionWrapper extends AbstractSessionWrapper {

    /**
     * Metadata keys for the job id, its submit time in milliseconds, the queue and the command;
     * they are package-visible, so other classes in this package can read the same entries.
     */
    static final String INTERACTIVE_SESSION_JOBID = "INTERACTIVE_SESSION_JOBID";
    static final String INTERACTIVE_SESSION_JOBID_TIMESTAMP = "INTERACTIVE_SESSION_JOBID_TIMESTAMP";
    static final String INTERACTIVE_SESSION_QUEUE = "INTERACTIVE_SESSION_QUEUE";
    static final String INTERACTIVE_SESSION_COMMAND = "INTERACTIVE_SESSION_COMMAND";
    /**
     * Matches a host with exactly one '@' and non-empty text on both sides, such as
     * "node7@clusterB"; computeExecutionHost then keeps only the part before the '@'.
     */
    private static final String MULTICLUSTER_EXECUTION_HOST_MATCHER = "[^@]+@[^@]+";

    GridSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
        super(raldanor, spooler, AbstractSessionWrapper.SessionType.Grid);
    }

    /**
     * Stores job manager, OS and remote type as session metadata; the setters write to session, so
     * they run only after the delegating constructor.
     */
    GridSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler, final String jobmanager, final String os,
            final String remote) {
        this(raldanor, spooler);
        this.setJobManager(jobmanager);
        this.setOs(os);
        this.setRemoteType(remote);
    }

    /**
     * Returns the submit time stored by submit, or 0 when it is missing or unparsable (the latter
     * is logged). With 0 the Expired grace check sees a huge elapsed time, so a Pending or Closing
     * session is closed at once.
     */
    private long getJobIdTimestamp() {
        String timestampStr = session.getMetadata(INTERACTIVE_SESSION_JOBID_TIMESTAMP);
        long timestamp = 0;
        if (!EfUtils.isVoid(timestampStr)) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException exc) {
                getLog().error(String.format("Invalid job id timestamp (%s) for session (%s)", timestampStr, session.getUri()));
            }
        }
        return timestamp;
    }

    public String getJobId() {
        return session.getMetadata(INTERACTIVE_SESSION_JOBID);
    }

    void setJobId(final String jobid) {
        session.setMetadata(INTERACTIVE_SESSION_JOBID, jobid);
    }

    private void setJobIdTimestamp(final long jobidTimestamp) {
        session.setMetadata(INTERACTIVE_SESSION_JOBID_TIMESTAMP, String.valueOf(jobidTimestamp));
    }

    public void setQueue(final String queue) {
        session.setMetadata(INTERACTIVE_SESSION_QUEUE, queue);
    }

    public String getQueue() {
        return session.getMetadata(INTERACTIVE_SESSION_QUEUE);
    }

    public void setCommand(final String command) {
        session.setMetadata(INTERACTIVE_SESSION_COMMAND, command);
    }

    public String getCommand() {
        return session.getMetadata(INTERACTIVE_SESSION_COMMAND);
    }

    private void setJobManager(final String jobmanager) {
        session.setMetadata("INTERACTIVE_SESSION_JOBMANAGER", jobmanager);
    }

    public String getJobManager() {
        return session.getMetadata("INTERACTIVE_SESSION_JOBMANAGER");
    }

    public String getOs() {
        return session.getMetadata("INTERACTIVE_SESSION_OS");
    }

    private void setOs(final String os) {
        session.setMetadata("INTERACTIVE_SESSION_OS", os);
    }

    /**
     * A session counts as initialised once it has a job id or its status has left Pending.
     */
    private boolean inited() {
        return !EfUtils.isVoid(getJobId()) || (getStatus() != EfUtils.SessionStatus.Pending);
    }

    /**
     * Acts only on sessions that have a job id, pass the write-authorization check and are not
     * frozen. The old status is captured before setStatus overwrites it, so manageStatusTransition
     * receives both ends of the change, with the execution host stripped of any cluster suffix.
     */
    void updateStatus(final JobMap jobMap, final SessionUpdater.ForceSessionCheck forceSessionCheck, long timestamp) {
        this.getLog().debug(String.format("Updating status of grid session (%s), current status (%s)", getJobId(), getStatus()));

        if (!EfUtils.isVoid(getJobId()) && inited() && session.checkWriteAuthorization() && !isFrozen()) {
            final JobWrapper job = jobMap.getJob(getJobId(), getCluster(), getJobManager());

            final EfUtils.SessionStatus nextStatus = this.calculateNextStatus(job, forceSessionCheck);
            final EfUtils.SessionStatus oldStatus = getStatus();
            this.setStatus(nextStatus, timestamp);
            this.manageStatusTransition(oldStatus, nextStatus, this.computeExecutionHost(job.getExecutionHost()));
            this.checkScreenshot();
        }
    }

    /**
     * Example: "node7@clusterB" gives "node7". "node7" and "a@b@c" fail the pattern and are
     * returned unchanged, as is a void host.
     */
    String computeExecutionHost(String executionHost) {
        if (!EfUtils.isVoid(executionHost) && executionHost.matches(MULTICLUSTER_EXECUTION_HOST_MATCHER)) {
            return executionHost.split("@")[0];
        }
        return executionHost;
    }

    /**
     * Three paths exist. Unknown jobs use the one-argument overload without a previous status.
     * Other jobs compare against the current session status, probing readiness only when forced or
     * when requiresSessionReadyCheck asks for it. A null result means the status must stay as it
     * is.
     */
    private EfUtils.SessionStatus calculateNextStatus(final JobWrapper job, SessionUpdater.ForceSessionCheck forceSessionCheck) {
        final EfUtils.JobStatus jobStatus = job.getStatus();

        EfUtils.SessionStatus nextStatus;
        EfUtils.SessionStatus previousStatus;

        // Every job status except Unknown needs the previous session status.
        if (requiresPreviousSessionStatus(jobStatus)) {
            previousStatus = getStatus();

            // Probes run when forced, or when the job is Running and the session is Error,
            // Pending, Starting, Suspended or Closed. Otherwise the two-argument overload decides
            // from the statuses alone.
            if (forceSessionCheck == SessionUpdater.ForceSessionCheck.True || requiresSessionReadyCheck(jobStatus, previousStatus)) {

                // A Running job on a Closed session means the job came back; both hook-ready flags
                // are cleared so the hooks are re-evaluated.
                if (isRevived(jobStatus, previousStatus)) {
                    this.resetFromRevival();
                }

                try {
                    Boolean isSessionReady;

                    // Without an execution host the session cannot be probed, so it is treated as
                    // not ready. For a Running job this leaves a Pending session at Starting
                    // rather than Running.
                    if (EfUtils.isVoid(job.getExecutionHost())) {
                        isSessionReady = false;
                    } else {
                        isSessionReady = this.retrieveIsSessionready();
                    }

                    // Null means the is.session.ready reply carried no ready attribute; the status
                    // is then left unchanged rather than guessed.
                    if (isSessionReady != null) {

                        Boolean isStartingHookReady;

                        // The starting hook is queried only after the session itself reports
                        // ready; otherwise its flag is false, which blocks a move to Running.
                        if (isSessionReady) {
                            isStartingHookReady = this.retrieveStartingHookReady();
                        } else {
                            isStartingHookReady = false;
                        }

                        nextStatus = nextSessionStatus(jobStatus, previousStatus, isSessionReady, isStartingHookReady);
                    } else {
                        nextStatus = null;
                    }
                } catch (ExecuteException | TagNotFoundException e) {
                    // A failing probe is logged as a warning and leaves the status unchanged
                    // instead of propagating the exception.
                    this.getLog().warn(
                            String.format("Error invoking is.session.ready on session (%s)", session.getUri()),
                            e);
                    nextStatus = null;
                }

            } else {
                nextStatus = nextSessionStatus(jobStatus, previousStatus);
            }
        } else {
            nextStatus = nextSessionStatus(jobStatus);
            previousStatus = null;
        }

        // For some job/previous-status pairs the stored status is refreshed. If it now differs
        // from previousStatus, the computed result was based on a stale status, so null is
        // returned and nothing is overwritten.
        if (recheck(jobStatus, previousStatus)) {

            final EfUtils.SessionStatus uptodateStatus = this.refreshAndGetStatus();
            this.getLog().info(String.format("Session (%s) was rechecked, job status is (%s), previous status (%s) and uptodate status (%s)",
                            this.getUri(), jobStatus, previousStatus, uptodateStatus));

            if (previousStatus != uptodateStatus) {
                return null;
            }
        }

        return nextStatus;
    }

    /**
     * Uses the job-manager or the generic is.session.ready service, depending on useCustomIsReady,
     * and expects an ia:session element back. Boolean.valueOf yields true only for "true" in any
     * case; a missing ready attribute yields null.
     */
    private Boolean retrieveIsSessionready() throws ExecuteException, TagNotFoundException {

        final ServiceDetails service = this.serviceFor("is.session.ready", this.useCustomIsReady());

        final Element sessionElement = this.executeOnSession(service, "ia:session");

        Boolean isSessionReady;
        if (sessionElement.hasAttribute("ready")) {
            isSessionReady = Boolean.valueOf(sessionElement.getAttribute("ready"));
        } else {
            isSessionReady = null;
        }

        return isSessionReady;
    }

    /**
     * True when the job is Interrupted, Suspended or Running and the previous status is Error,
     * Pending, Starting or Suspended. Also true when the job is Zombie and the previous status is
     * one of those or Closing or Running. The inner switches dereference previousStatus, which is
     * null only for Unknown jobs, and those fall to the outer default first.
     */
    private boolean recheck(final EfUtils.JobStatus jobStatus, final EfUtils.SessionStatus previousStatus) {
        this.getLog().debug(
                String.format("Calculating recheck for session (%s), jobstatus (%s), previous status (%s)",
                        this.getUri(), jobStatus, previousStatus));

        switch (jobStatus)
        {
            case Interrupted:
            case Suspended:
            case Running:
                switch (previousStatus)
                {
                    case Error:
                    case Pending:
                    case Starting:
                    case Suspended:
                        return true;
                    default:
                        return false;
                }
            case Zombie:
                switch (previousStatus)
                {
                    case Error:
                    case Pending:
                    case Starting:
                    case Suspended:
                    case Closing:
                    case Running:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }

    }

    /**
     * Reached only for Unknown, the one status for which requiresPreviousSessionStatus is false;
     * everything else is passed as null.
     */
    private EfUtils.SessionStatus nextSessionStatus(final EfUtils.JobStatus jobStatus) {
        assert !requiresPreviousSessionStatus(jobStatus);

        return nextSessionStatus(jobStatus, null, null, null);
    }

    /**
     * Used when no probe was needed. The Running branches that unbox the flags are therefore not
     * reached with nulls, except Running on a Running session, which accepts a null ready flag.
     */
    private EfUtils.SessionStatus nextSessionStatus(
            final EfUtils.JobStatus jobStatus,
            final EfUtils.SessionStatus previousSessionStatus) {

        assert !requiresSessionReadyCheck(jobStatus, previousSessionStatus);

        return nextSessionStatus(jobStatus, previousSessionStatus, null, null);
    }

    /**
     * Main transition table from job status and current session status to the next session status,
     * where null means "leave unchanged". setWarning receives the collected message on every call,
     * including null when nothing went wrong.
     */
    private EfUtils.SessionStatus nextSessionStatus(
            final EfUtils.JobStatus jobStatus,
            final EfUtils.SessionStatus status,
            final Boolean sessionIsReady,
            final Boolean startingHookIsReady) {

        EfUtils.SessionStatus nextStatus;

        this.getLog()
                .debug(String
                        .format(
                        "Calculating next session status for session (%s), with job status (%s), previous session status (%s), is ready flag (%s) and starting hook ready (%s)",
                        this.getUri(), jobStatus, status, sessionIsReady, startingHookIsReady));

        String message = null;

        switch (jobStatus)
        {
            case Done:
                // Done closes the session unless it is already Closed, in which case nothing
                // changes.
                nextStatus = status == EfUtils.SessionStatus.Closed ? null : EfUtils.SessionStatus.Closed;
                break;
            case Exit:
                // Exit fails live sessions, finishes a Closing one as Closed and leaves the rest
                // unchanged.
                switch (status)
                {
                    case Error:
                    case Pending:
                    case Starting:
                    case Suspended:
                    case Running:
                        nextStatus = EfUtils.SessionStatus.Failed;
                        break;
                    case Closing:
                        nextStatus = EfUtils.SessionStatus.Closed;
                        break;
                    case Closed:
                    case Failed:
                        // Closed and Failed fall through to default, so the status stays
                        // unchanged; the closing-hook check only decides whether a warning is set.
                        // The same pattern repeats in the cases below.
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Expired:
                // Expired fails an Error session and closes Starting, Suspended and Running ones.
                // Pending and Closing sessions get a grace period first.
                switch (status)
                {
                    case Error:
                        nextStatus = EfUtils.SessionStatus.Failed;
                        break;
                    case Pending:
                    case Closing:
                        // The configured grace value is multiplied by 1000 to compare with
                        // milliseconds. With 30 the limit is 30000 ms: a job stamped 10 s ago
                        // stays unchanged, while one stamped 45 s ago becomes Closed.
                        final int gracePeriod = Configuration.getDefaultNewJobGracePeriod(this.raldanor) * 1000;
                        if ((System.currentTimeMillis() - this.getJobIdTimestamp()) <= gracePeriod) {
                            nextStatus = null;
                        } else {
                            nextStatus = EfUtils.SessionStatus.Closed;
                        }
                        break;
                    case Starting:
                    case Suspended:
                    case Running:
                        nextStatus = EfUtils.SessionStatus.Closed;
                        break;
                    case Closed:
                    case Failed:
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Pending:
                // A Pending job puts an Error or Suspended session back to Pending.
                switch (status)
                {
                    case Error:
                    case Suspended:
                        nextStatus = EfUtils.SessionStatus.Pending;
                        break;
                    case Closed:
                    case Failed:
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Running:
                switch (status)
                {
                    case Error:
                    case Starting:
                        // Both flags must be true to reach Running, otherwise the session is
                        // unchanged. The flags are non-null here because requiresSessionReadyCheck
                        // forces probes for Error and Starting.
                        nextStatus = (sessionIsReady.booleanValue() && startingHookIsReady.booleanValue()) ? EfUtils.SessionStatus.Running
                                : null;
                        if (sessionIsReady && !startingHookIsReady) {
                            message = "Error invoking session starting hook.";
                        }
                        break;
                    case Pending:
                    case Suspended:
                        // From Pending or Suspended the session moves at least to Starting, and to
                        // Running once both checks pass.
                        nextStatus = (sessionIsReady.booleanValue() && startingHookIsReady.booleanValue()) ? EfUtils.SessionStatus.Running
                                : EfUtils.SessionStatus.Starting;
                        if (sessionIsReady && !startingHookIsReady) {
                            message = "Error invoking session starting hook.";
                        }
                        break;
                    case Running:
                        // A Running session stays Running while ready, or when it was not probed
                        // (null). An explicit not-ready answer moves it to Closing.
                        nextStatus = (sessionIsReady == null || sessionIsReady.booleanValue()) ? null : EfUtils.SessionStatus.Closing;
                        break;
                    case Closed:
                        nextStatus = (sessionIsReady.booleanValue() && startingHookIsReady.booleanValue()) ? EfUtils.SessionStatus.Running
                                : EfUtils.SessionStatus.Starting;
                        // A revived Closed session gets TTL "forever" again while it returns to
                        // Starting or Running.
                        session.setTTL("forever");
                        if (sessionIsReady && !startingHookIsReady) {
                            message = "Error invoking session starting hook.";
                        }
                        break;
                    case Failed:
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Suspended:
                // A Suspended job always yields Suspended, even if the session already is, so the
                // result is never null here.
                nextStatus = EfUtils.SessionStatus.Suspended;
                break;
            case Interrupted:
                // An Interrupted job suspends Error, Pending, Starting and Running sessions.
                switch (status)
                {
                    case Error:
                    case Pending:
                    case Starting:
                    case Running:
                        nextStatus = EfUtils.SessionStatus.Suspended;
                        break;
                    case Closed:
                    case Failed:
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Zombie:
                // A Zombie job turns live sessions into Error; an Error session itself is left
                // unchanged.
                switch (status)
                {
                    case Pending:
                    case Starting:
                    case Suspended:
                    case Running:
                        nextStatus = EfUtils.SessionStatus.Error;
                        break;
                    case Closed:
                    case Failed:
                        if (!isClosingHookReady()) {
                            message = "Error invoking session closing hook.";
                        }
                    default:
                        nextStatus = null;
                        break;
                }
                break;
            case Unknown:
                // Unknown sets a user-facing warning and changes nothing.
                message = "Session job status is unknown. You may experience problems connecting to this session.";
                this.getLog().warn(String.format(
                                "Session (%s) has job id (%s) in Unknown status. No changes will be done to session status (%s).",
                                getUri(), getJobId(), status));
                nextStatus = null;
                break;
            default:
                // Any other job status returns the current status itself, so it is logged as a set
                // rather than as unchanged.
                nextStatus = status;
                break;
        }

        if (nextStatus != null) {
            this.getLog()
                    .info(String
                            .format(
                            "Setting status of session (%s) to (%s) because it was (%s) and job is now (%s), is ready (%s) and starting hook (%s)",
                            this.getUri(), nextStatus, status, jobStatus, sessionIsReady, startingHookIsReady));
        } else {
            this.getLog()
                    .info(String
                            .format(
                            "Status of session (%s) unchanged. Currently it is (%s) and job is (%s), is ready (%s) and starting hook (%s)",
                            this.getUri(), status, jobStatus, sessionIsReady, startingHookIsReady));
        }

        setWarning(message);

        return nextStatus;
    }

    /**
     * Only a Running job triggers probes, and only from non-running states; an already Running
     * session is probed only when the check is forced.
     */
    private boolean requiresSessionReadyCheck(
            final EfUtils.JobStatus jobStatus,
            final EfUtils.SessionStatus status) {
        if (jobStatus == EfUtils.JobStatus.Running) {
            return (status == EfUtils.SessionStatus.Error)
                    || (status == EfUtils.SessionStatus.Pending)
                    || (status == EfUtils.SessionStatus.Starting)
                    || (status == EfUtils.SessionStatus.Suspended)
                    || (status == EfUtils.SessionStatus.Closed);
        } else {
            return false;
        }
    }

    /**
     * A Closed session whose job reports Running again is treated as revived.
     */
    private boolean isRevived(final EfUtils.JobStatus jobStatus, final EfUtils.SessionStatus status) {
        return (jobStatus == EfUtils.JobStatus.Running) && (status == EfUtils.SessionStatus.Closed);
    }

    private void resetFromRevival() {
        this.setStartingHookReadyMetadata(false);
        this.setClosingHookReadyMetadata(false);
    }

    /**
     * Every job status except Unknown needs the previous session status.
     */
    private boolean requiresPreviousSessionStatus(final EfUtils.JobStatus jobStatus) {
        return jobStatus != EfUtils.JobStatus.Unknown;
    }

    @Override
    public void close() throws ExecuteException, TagNotFoundException {

        // With no job id there is no job to ask the job manager about, so the session is marked
        // Closed with the current time and audited as closed.
        if (getJobId() == null) {
            this.getLog().warn(String.format("No job ID associated to session (%s). Forcing session close.", getUri()));
            this.setStatus(EfUtils.SessionStatus.Closed, System.currentTimeMillis());
            this.getAuditLog().sessionClosed(this);
        } else {
            // Otherwise the job manager's close service must return ef:success. The audit records
            // "closing", and the status is not changed here. Failures are logged at debug and
            // rethrown.
            final ServiceDetails service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), "close");

            try {
                executeOnSession(service, "ef:success");
                this.getAuditLog().sessionClosing(this);
            } catch (ExecuteException | TagNotFoundException e) {
                this.getLog().debug(String.format("Failed to close session (%s)", session.getUri()), e);
                throw e;
            }
        }
    }

    @Override
    public void updateScreenshot() {

        // Only Running sessions with custom screenshot retrieval are handled; any failure is
        // logged at debug and swallowed, so the caller never sees it.
        if ((this.getStatus() == EfUtils.SessionStatus.Running) && this.useCustomScreenshotRetrieval()) {
            final ServiceDetails service = Utils
                    .getJobManagerService(raldanor, getJobManager(), getOs(), "retrieve.screenshot");
            try {
                executeOnSession(service, "ef:success"); // just try
            } catch (final ExecuteException remoteException) {
                this.getLog()
                        .debug(String.format("Unable to retrieve screenshot for session (%s)", session.getUri()),
                                remoteException);
            } catch (final TagNotFoundException e) {
                this.getLog()
                        .debug(String.format("Unable to retrieve screenshot for session (%s)", session.getUri()),
                                e);
            }
        }
    }

    @Override
    public void submit() throws ExecuteException, TagNotFoundException {

        try {

            // Parameters combine fixed session values, optional values added only when not empty,
            // per-OS and per-job-manager defaults from the environment, and environment entries
            // forwarded by name or prefix.
            final Properties env = raldanor.getEnvironment();

            final Map<String, String> parameters = ServiceParametersBuilder.newHashMap().reuseSpooler(getServiceSpooler())
                .put("_actionid", "submit")
                .put("interactive_", "sessionUri", getUri())
                .put("interactive_", "sessionDir", getSessionDir())
                .put("interactive_", "remote", getRemoteType())
                .put("interactive_", "os", getOs())
                .put("interactive_", "jobmanager", getJobManager())
                .putUnlessEmpty("interactive_", "cluster", getCluster())
                .putUnlessEmpty("interactive_", "queue", getQueue())
                .putUnlessEmpty("interactive_sharedRoot", env.getProperty("INTERACTIVE_SHARED_ROOT"))
                .putUnlessEmpty("interactive_submitopts",
                    Utils.getDefaults(env, "submitopts", this.getOs(), this.getJobManager()))
               .putUnlessEmpty("interactive_canaryprocess",
                    Utils.getDefaults(env, "canaryprocess", this.getOs()))
                .putUnlessEmpty("interactive_loglevel", Utils.getDefaults(env, "loglevel"))
                .forwardUnlessEmpty("interactive_", env, "name", "host", "project", "closeOnExit",
                    "logintimeout", "cwd", "commandfile", "command")
                .forwardPrefix(env, "interactive_", "remote_")
                .forwardPrefix(env, "env_").build();

            // The Remote for this remote type and OS adds its own metadata to the session and its
            // own parameters to the map before the service is looked up.
            final Remote remote = Remote.getRemote(this.getRemoteType(), this.getOs(), raldanor);
            remote.addMetadataTo(this.session);
            remote.addSubmissionParamsTo(parameters);

            final ServiceDetails service = Utils.getJobManagerService(raldanor, this.getJobManager(), this.getOs(), "submit");

            // A missing submit service becomes an IllegalStateException, which the outer catch
            // also turns into a submission failure.
            if (service == null) {
                throw new IllegalStateException(String.format(
                    "Missing submit service for job manager (%s) on OS (%s). Check the (%s) plugin supports such request.",
                    this.getJobManager(), this.getOs(), this.getJobManager()));
            }

            final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap().putAll(parameters);

            this.getLog().info(String.format("Submitting interactive job calling (%s) on session (%s)", service.getUri(), getUri()));

            // Custom credential updates are turned off, and the submit time is stamped before
            // execute, so the Expired grace period counts from just before the service call.
            this.setUseCustomUpdateCredentials(false);
            this.setJobIdTimestamp(System.currentTimeMillis());

            Utils.execute(this.raldanor, service, "ef:success", builder);

            // After the call the job id is read back from session metadata; without one the
            // session is failed instead of left Pending.
            if (EfUtils.isVoid(this.getJobId())) {
                this.getLog().error(String.format(
                                "No job was attached to session (%s) from service (%s). Marking session as failed.", getUri(),
                                service.getUri()));
                this.fail("No job attached to session by job.");
            } else {
                // A job-cache failure is only logged; the submission still counts as successful
                // and is audited.
                try {
                    this.addOrUpdateJobInCache(this.getJobId(), this.getCluster(), this.getJobManager(), this.getUri());
                } catch (Exception e) {
                    this.getLog()
                            .warn(String
                                    .format("Unable to add interactive job to job cache: job ID (%s), cluster (%s), job manager (%s), session (%s)",
                                    this.getJobId(), this.getCluster(), this.getJobManager(),
                                    this.getUri()), e);
                }
                this.getAuditLog().sessionSubmissionSuccess(this);
            }
        
        } catch (ExecuteException | TagNotFoundException | RuntimeException e) {
            // Any checked or runtime failure is logged and passed to submissionFailed, then the
            // original exception is rethrown to the caller.
            this.getLog().error(String.format("Failed interactive job submission for session (%s)", getUri()), e);
            this.submissionFailed(e);
            throw e;
        }
    }

    /**
     * Custom lookups go to the job manager's service for this OS; otherwise the generic
     * interactive service with the same id is used.
     */
    @Override
    protected ServiceDetails serviceFor(final String serviceId, final boolean custom) {

        final ServiceDetails service;
        if (custom) {
            service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), serviceId);
        } else {
            service = Utils.getInteractiveService(raldanor, serviceId);
        }

        return service;
    }

    /**
     * Same choice as serviceFor, but the non-custom branch uses the interactive session services.
     */
    @Override
    protected ServiceDetails sessionServiceFor(final String serviceId, final boolean custom) {

        final ServiceDetails service;
        if (custom) {
            service = Utils.getJobManagerService(raldanor, getJobManager(), getOs(), serviceId);
        } else {
            service = Utils.getInteractiveSessionService(raldanor, serviceId);
        }

        return service;
    }

    @Override
    public String getSessionLog() {

        final String log;

        // With a custom log reader the job manager's log.data service supplies the text; otherwise
        // session.log is read under interactive-data.
        if (this.useCustomLogReader()) {
            final ServiceDetails service = Utils.getJobManagerService(raldanor, this.getJobManager(), this.getOs(), "log.data");
            log = executeText(service);
        } else {
            log = this.readTextFile("interactive-data" + File.separator + "session.log");
        }

        // At debug level a shortened form, built by ellipsis with a limit of 80, is logged, and
        // the full text is returned.
        if (log != null && this.getLog().isDebugEnabled()) {
            this.getLog().debug(ellipsis(log, 80));
        }

        return log;
    }

    @Override
    public String getConnectFile() {

        final String connectFile;

        // With a custom connect file the job manager's get.connect.file service supplies it;
        // otherwise the default connect file path is returned.
        if (this.useCustomConnectFile()) {
            final ServiceDetails service = Utils.getJobManagerService(raldanor, this.getJobManager(), this.getOs(), "get.connect.file");
            connectFile = this.executeText(service);
        } else {
            connectFile = this.getDefaultConnectFilePath();
        }

        return connectFile;
    }

    private void addOrUpdateJobInCache(final String jobid, final String cluster, final String grid, final String spoolerUri) {

        // The cluster is sent only when not empty. submit passes the session URI as spoolerUri.
        final Map<String, String> parameters = ServiceParametersBuilder.newHashMap().put("jobids", jobid).put("grid", grid)
                .putUnlessEmpty("cluster", cluster).put("spoolerUri", spoolerUri).build();

        raldanor.execute("//com.raldanor.grid/jobcache.add.or.update", parameters);
    }

}
