/*
 * Drives an interactive session whose processes run under a delegate plugin, keeping delegate, OS,
 * submit options and the delegate session id in the session's metadata. submit gathers parameters
 * from the session, the environment and a Remote, then calls the delegate's submit service.
 * updateStatus later asks a shared DelegateSessionMap for the delegate's view of the session, maps
 * that view to a SessionStatus, stores it and triggers transition handling. Close, screenshot,
 * log, connect file and sharing operations call delegate services named after the action, or the
 * generic interactive services when a custom flag is off.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.DelegateSessionStatus;
import com.ef.EfUtils.SessionStatus;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DelegateSessionWrapper extends AbstractSessionWrapper {

    /**
     * Metadata key for the delegate's own session id; while it is void, updateStatus never queries
     * the delegate.
     */
    static final String INTERACTIVE_SESSION_DELEGATESESSIONID = "INTERACTIVE_SESSION_DELEGATESESSIONID";

    DelegateSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler) {
        super(raldanor, spooler, AbstractSessionWrapper.SessionType.Delegate);
    }

    /**
     * Applies delegate, remote type, OS and submit options to the freshly created session metadata
     * before anything reads them back.
     */
    DelegateSessionWrapper(ScriptletEnvironment raldanor, SpoolerDetails spooler, String delegate, String remote, String os, String submitOptions) {
        this(raldanor, spooler);
        setDelegate(delegate);
        setRemoteType(remote);
        setOS(os);
        setSubmitOptions(submitOptions);
    }

    private void setDelegate(String delegate) {
        session.setMetadata("INTERACTIVE_SESSION_DELEGATE", delegate);
    }

    public String getDelegate() {
        return session.getMetadata("INTERACTIVE_SESSION_DELEGATE");
    }

    public void setOS(String os) {
        session.setMetadata("INTERACTIVE_SESSION_OS", os);
    }

    public String getOS() {
        return session.getMetadata("INTERACTIVE_SESSION_OS");
    }

    public void setSubmitOptions(String submitOptions) {
        session.setMetadata("INTERACTIVE_SESSION_SUBMIT_OPTS", submitOptions);
    }

    public String getSubmitOptions() {
        return session.getMetadata("INTERACTIVE_SESSION_SUBMIT_OPTS");
    }

    public String getDelegateSessionId() {
        return session.getMetadata(INTERACTIVE_SESSION_DELEGATESESSIONID);
    }

    void setDelegateSessionId(String delegateSessionId) {
        session.setMetadata(INTERACTIVE_SESSION_DELEGATESESSIONID, delegateSessionId);
    }

    private boolean inited() {
        // A session counts as started once the delegate returned an id or its status has left
        // Pending, so an unsubmitted Pending session is not updated.
        return !EfUtils.isVoid(getDelegateSessionId()) || getStatus() != SessionStatus.Pending;
    }

    void updateStatus(DelegateSessionMap delegateSessionMap, long timestamp) {
        getLog().debug(String.format("Updating status of delegate session (%s), current status (%s)", getDelegateSessionId(), getStatus()));
        // Status changes only proceed for a session that has started, that the current user may
        // write, and that is not frozen.
        if (inited() && session.checkWriteAuthorization() && !isFrozen()) {
            if (!EfUtils.isVoid(getDelegateSessionId())) {
                // The map shares one fetch per delegate and cluster, so many wrappers updated with
                // the same map trigger one remote call for that pair.
                DelegateSession delegateSession = delegateSessionMap.getDelegateSession(getDelegateSessionId(), getCluster(), getDelegate());
                SessionStatus nextStatus = calculateNextStatus(delegateSession);
                SessionStatus oldStatus = getStatus();
                setStatus(nextStatus, timestamp);
                // The old status is read before setStatus so the transition sees both ends, along
                // with the host the delegate reported.
                manageStatusTransition(oldStatus, nextStatus, delegateSession.getExecutionHost());
                checkScreenshot();
            } else if (getStatus() == SessionStatus.Closing) {
                setStatus(SessionStatus.Closed, timestamp);
                manageStatusTransition(SessionStatus.Closing, SessionStatus.Closed, null);
            }
        }
    }

    private EfUtils.SessionStatus calculateNextStatus(DelegateSession delegateSession) {
        DelegateSessionStatus delegateSessionStatus = delegateSession.getStatus();
        SessionStatus previousStatus = getStatus();
        SessionStatus nextStatus;
        if (delegateSessionStatus == DelegateSessionStatus.Running) {
            // The starting hook is consulted only for Running, since only that case needs it to
            // decide between Running and Starting.
            Boolean isStartingHookReady = retrieveStartingHookReady();
            nextStatus = nextSessionStatus(delegateSessionStatus, previousStatus, isStartingHookReady);
        } else {
            nextStatus = nextSessionStatus(delegateSessionStatus, previousStatus);
        }
        // When the delegate reports an active state while the local status is a transitional or
        // error one, the stored status is reloaded. A differing reloaded value means something
        // else changed it meanwhile, and null is returned instead of the computed status. The
        // computed step has already logged and set its warning by then.
        if (recheck(delegateSessionStatus, previousStatus)) {
            SessionStatus uptodateStatus = refreshAndGetStatus();
            if (previousStatus != uptodateStatus) {
                return null;
            }
        }
        return nextStatus;
    }

    private boolean recheck(DelegateSessionStatus delegateSessionStatus, SessionStatus previousStatus) {
        // The inner switch has no default, so an outer match whose previous status is not listed
        // falls out of both switches to false.
        switch (delegateSessionStatus) {
            case Suspended:
            case Pending:
            case Running:
                switch (previousStatus) {
                    case Error:
                    case Pending:
                    case Starting:
                    case Suspended:
                        return true;
                }
        }
        return false;
    }

    private SessionStatus nextSessionStatus(DelegateSessionStatus delegateSessionStatus, SessionStatus status) {
        return nextSessionStatus(delegateSessionStatus, status, null);
    }

    private SessionStatus nextSessionStatus(DelegateSessionStatus delegateSessionStatus, SessionStatus status, Boolean isStartingHookReady) {
        String message = null;
        final SessionStatus nextStatus;
        switch (delegateSessionStatus) {
            case Suspended:
            case Pending:
            case Error:
            case Closing:
            case Starting:
                nextStatus = delegateSessionStatus.asSessionStatus();
                break;
            case Running:
                // Only an explicit true from the starting hook promotes the session; null or false
                // keeps it Starting, for example delegate Running with the hook not ready gives
                // Starting.
                nextStatus = isStartingHookReady != null && isStartingHookReady ? delegateSessionStatus.asSessionStatus() : SessionStatus.Starting;
                break;
            case Failed:
            case Closed:
                // The closing hook is checked for both Failed and Closed; a hook that is not ready
                // only adds a warning and never blocks the status change.
                if (!isClosingHookReady()) {
                    message = "Error invoking session closing hook.";
                }
                nextStatus = delegateSessionStatus.asSessionStatus();
                break;
            case Unknown:
                message = "Session delegate status is unknown. You may experience problems connecting to this session.";
                getLog().warn(String.format("Session (%s) has delegate id (%s) in Unknown status. No changes will be done to session status (%s).",
                        getUri(), getDelegateSessionId(), status));
                // Unknown yields null rather than the current status, and that null reaches
                // setStatus from updateStatus.
                nextStatus = null;
                break;
            default:
                // Delegate states not listed above leave the session status as it is.
                nextStatus = status;
        }
        // Enum constants are compared by identity, which is enough to tell a change from a repeat.
        if (nextStatus != status) {
            getLog().info(String.format("Setting status of session (%s) to (%s) because it was (%s) and delegate session is now (%s). Starting hook is (%s)",
                    getUri(), nextStatus, status, delegateSessionStatus, isStartingHookReady));
        } else {
            getLog().info(String.format("Status of session (%s) unchanged. Currently it is (%s) and delegate session is (%s). Starting hook is (%s)",
                    getUri(), status, delegateSessionStatus, isStartingHookReady));
        }
        // Called in every case, with null when no case produced a message.
        setWarning(message);
        return nextStatus;
    }

    /**
     * Closes the session through the delegate's close service.
     *
     * @throws ExecuteException     if a problem occurred processing the scriptlet
     * @throws TagNotFoundException if the output doesn't contain expected tags
     */
    @Override
    public void close() throws ExecuteException, TagNotFoundException {
        final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "close");
        try {
            executeOnSession(service, "ef:success");
            // The audit record is written only after the close service answered with ef:success.
            getAuditLog().sessionClosing(this);
        } catch (ExecuteException |
                TagNotFoundException e) {
            getLog().debug(String.format("Failed to close session (%s)", session.getUri()), e);
            throw e;
        }
    }

    @Override
    public void updateScreenshot() {
        // Screenshots are fetched only for Running sessions that use custom retrieval; failures
        // are logged at debug and swallowed so the caller is not interrupted.
        if (getStatus() == SessionStatus.Running) {
            if (useCustomScreenshotRetrieval()) {
                final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "retrieve.screenshot");
                try {
                    executeOnSession(service, "ef:success");
                } catch (ExecuteException |
                        TagNotFoundException e) {
                    getLog().debug(String.format("Unable to retrieve screenshot for session (%s)", session.getUri()), e);
                }
            }
        }
    }

    @Override
    public void submit() throws ExecuteException, TagNotFoundException {
        try {
            final Properties env = raldanor.getEnvironment();
            // Prefixed parameters describe the session to the delegate; the putUnlessEmpty and
            // forwardUnlessEmpty calls omit empty values, and the forwardPrefix calls copy
            // matching environment properties.
            final Map<String, String> parameters = ServiceParametersBuilder.newHashMap()
                    .reuseSpooler(getServiceSpooler())
                    .put("_actionid", "submit")
                    .put("interactive_", "sessionUri", getUri())
                    .put("interactive_", "sessionDir", getSessionDir())
                    .put("interactive_", "remote", getRemoteType())
                    .put("interactive_", "delegate", getDelegate())
                    .put("interactive_", "os", getOS())
                    .put("interactive_", "submitopts", getSubmitOptions())
                    .putUnlessEmpty("interactive_", "cluster", getCluster())
                            // use the value of the INTERACTIVE_SHARED_ROOT property, if given
                    .putUnlessEmpty("interactive_sharedRoot", env.getProperty("INTERACTIVE_SHARED_ROOT"))
                    // update the loglevel from defaults, if present
                    .putUnlessEmpty("interactive_loglevel", Utils.getDefaults(env, "loglevel"))
                    // forward name, host, project, closeOnExit and logintimeout
                    // if defined in the environment
                    .forwardUnlessEmpty("interactive_", env, new String[]{"name", "host", "project", "closeOnExit", "logintimeout"})
                            // forward session preparation properties
                    .forwardPrefix(env, "interactive_", "remote_")
                    .forwardPrefix(env, "interactive_", "delegate_")
                    .forwardPrefix(env, "env_")
                    .build();
            // The remote type and OS choose a Remote, which writes its metadata to the session and
            // adds its own submission parameters to the map built above. This happens before the
            // service lookup, so the metadata is written even when submission then fails.
            Remote remote = Remote.getRemote(getRemoteType(), getOS(), raldanor);
            remote.addMetadataTo(session);
            remote.addSubmissionParamsTo(parameters);
            final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "submit");
            if (service == null) {
                throw new IllegalStateException("Missing submit service for delegate manager (" + getDelegate() + "). " +
                        "Check the (" + getDelegate() + ") plugin supports such request.");
            }

            // A new builder is filled from the finished map, so the Remote's additions are
            // included in the call.
            ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap().putAll(parameters);

            getLog().info(String.format("Submitting delegate session calling (%s) on session (%s)", service.getUri(), getUri()));
            // Custom credential updates are switched off before the submit call is made.
            setUseCustomUpdateCredentials(false);
            Utils.execute(raldanor, service, "ef:success", builder);
            getAuditLog().sessionSubmissionSuccess(this);
        } catch (ExecuteException |
                TagNotFoundException |
                RuntimeException e) {
            getLog().error(String.format("Failed delegate session submission for session (%s)", getUri()), e);
            // Every failure path, including the IllegalStateException for a missing submit
            // service, goes through submissionFailed before being rethrown.
            submissionFailed(e);
            throw e;
        }
    }

    @Override
    protected ServiceDetails serviceFor(String serviceId, boolean custom) {
        final ServiceDetails service;
        // The custom flag selects the delegate plugin's service; otherwise the generic interactive
        // service with that id is used.
        if (custom) {
            service = Utils.getDelegateService(raldanor, getDelegate(), serviceId);
        } else {
            service = Utils.getInteractiveService(raldanor, serviceId);
        }
        return service;
    }

    @Override
    protected ServiceDetails sessionServiceFor(String serviceId, boolean custom) {
        final ServiceDetails service;
        // Same choice as serviceFor, except the non-custom branch looks up a session-level
        // interactive service.
        if (custom) {
            service = Utils.getDelegateService(raldanor, getDelegate(), serviceId);
        } else {
            service = Utils.getInteractiveSessionService(raldanor, serviceId);
        }
        return service;

    }

    @Override
    public String getSessionLog() {
        final String log;
        // With a custom reader the delegate's log.data service supplies the text; otherwise
        // interactive-data/session.log is read through readTextFile.
        if (useCustomLogReader()) {
            final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "log.data");
            log = executeText(service);
        } else {
            log = readTextFile("interactive-data" + File.separator + "session.log");
        }
        // Only a non-null log is echoed, after ellipsis is applied with a limit of 80.
        if (log != null && getLog().isDebugEnabled()) {
            getLog().debug(ellipsis(log, 80));
        }
        return log;
    }

    @Override
    public String getConnectFile() {
        final String connectFile;
        // With a custom connect file the text returned by get.connect.file is used; otherwise the
        // default path is returned.
        if (useCustomConnectFile()) {
            final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "get.connect.file");
            connectFile = executeText(service);
        } else {
            connectFile = getDefaultConnectFilePath();
        }
        return connectFile;
    }

    @Override
    public void setGroupGuests(HashMap<String, String> fullAccessUsers, HashMap<String, String> viewOnlyAccessUsers) {
        // The guest groups are stored on the session before the delegate is told. A failed
        // on.session.share call is only logged, so the stored groups stay updated even when the
        // delegate was not informed.
        session.setGroupGuests("interactive-collaborators", fullAccessUsers);
        session.setGroupGuests("interactive-viewers", viewOnlyAccessUsers);

        final ServiceDetails service = Utils.getDelegateService(raldanor, getDelegate(), "on.session.share");

        getLog().debug(String.format("Updating guests of %s calling service (%s) on session (%s)", remote, service.getUri(), getUri()));
        try {
            executeOnSession(service, "ef:success");
            getLog().debug(String.format("Updated guests of %s calling service (%s) on session (%s)", remote, service.getUri(), getUri()));
        } catch (ExecuteException exc) {
            getLog().error(String.format("Updating guests update of %s on session (%s) failed executing service (%s)", remote, getUri(), service.getUri()), exc);
        } catch (TagNotFoundException exc) {
            getLog().error(String.format("Credentials update of %s on session (%s) failed calling service (%s): %s", remote, getUri(), service.getUri(), exc.getMessage()));
        }
    }
}
