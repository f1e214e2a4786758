package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.XMLUtils;
import com.ef.interactive.remotes.Remote;
import com.ef.interactive.utils.AuditLog;
import com.ef.interactive.utils.Configuration;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.TriggerBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What grid and delegate sessions share: the session is its spooler, and all it knows is kept in
 * the spooler's metadata. The session's own files are in the folder interactive-data of the
 * spooler.
 */
public abstract class AbstractSessionWrapper implements SessionWrapper {

    public static enum SessionType { Grid, Delegate }

    private static final String INTERACTIVE_SESSION_STATUS_TIMESTAMP = "INTERACTIVE_SESSION_STATUS_TIMESTAMP";
    private static final String INTERACTIVE_SESSION_PREVIOUS_STATUS = "INTERACTIVE_SESSION_PREVIOUS_STATUS";
    private static final String INTERACTIVE_SESSION_FROZEN = "INTERACTIVE_SESSION_FROZEN";
    private static final String INTERACTIVE_SESSION_CLASS = "INTERACTIVE_SESSION_CLASS";
    private static final String INTERACTIVE_SESSION_NAME = "INTERACTIVE_SESSION_NAME";
    private static final String INTERACTIVE_SESSION_PROJECT = "INTERACTIVE_SESSION_PROJECT";
    private static final String INTERACTIVE_SESSION_CLUSTER = "INTERACTIVE_SESSION_CLUSTER";
    private static final String INTERACTIVE_SESSION_EXECUTION_HOST = "INTERACTIVE_SESSION_EXECUTION_HOST";
    private static final String INTERACTIVE_SESSION_SERVICE_SPOOLER = "INTERACTIVE_SESSION_SERVICE_SPOOLER";
    private static final String INTERACTIVE_SESSION_WARNING = "INTERACTIVE_SESSION_WARNING";
    private static final String INTERACTIVE_SESSION_SCREENSHOT = "INTERACTIVE_SESSION_SCREENSHOT";
    private static final String INTERACTIVE_SESSION_DEFAULT_SCREENSHOT = "INTERACTIVE_SESSION_DEFAULT_SCREENSHOT";
    /** Prefix of the flags, set by the job manager's or the delegate's submit, that have its services do a step. */
    private static final String INTERACTIVE_SESSION_CUSTOM = "INTERACTIVE_SESSION_CUSTOM_";
    private static final String SESSION_DATA = "interactive-data";

    protected final ScriptletEnvironment raldanor;
    protected final SpoolerDetails session;
    /** The session's remote, when it has one. */
    protected final Remote remote;
    private final SessionType type;

    /**
     * A session spooler that has no type yet is a new session: it is given its type, Pending.
     */
    protected AbstractSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler,
            final SessionType type) {
        this.raldanor = raldanor;
        this.session = spooler;
        this.type = type;
        if (EfUtils.isVoid(spooler.getMetadata(Utils.INTERACTIVE_SESSION_TYPE))) {
            spooler.setMetadata(Utils.INTERACTIVE_SESSION_TYPE, type.name());
            setStatus(EfUtils.SessionStatus.Pending, System.currentTimeMillis());
        }
        this.remote = EfUtils.isVoid(getRemoteType()) ? null : Remote.getRemote(spooler, raldanor);
    }

    /**
     * @param custom whether the job manager (or delegate) gives the service, else the plug-in
     * @return the service of this id that acts on the session
     */
    protected abstract ServiceDetails serviceFor(String serviceId, boolean custom);

    /**
     * @param custom whether the job manager (or delegate) gives the service, else the plug-in's
     *        session services
     */
    protected abstract ServiceDetails sessionServiceFor(String serviceId, boolean custom);

    protected Log getLog() {
        return raldanor.getLog("interactive");
    }

    protected AuditLog getAuditLog() {
        return new AuditLog(raldanor);
    }

    @Override
    public SessionType getType() {
        return type;
    }

    @Override
    public String getOwner() {
        return session.getUser();
    }

    @Override
    public String getSpooler() {
        return session.getUri();
    }

    @Override
    public String getUri() {
        return session.getUri();
    }

    @Override
    public String getSessionDir() {
        return session.getPath() + File.separator + SESSION_DATA;
    }

    @Override
    public String getName() {
        return session.getMetadata(INTERACTIVE_SESSION_NAME);
    }

    @Override
    public void setName(final String name) {
        session.setMetadata(INTERACTIVE_SESSION_NAME, name);
    }

    @Override
    public String getProject() {
        return session.getMetadata(INTERACTIVE_SESSION_PROJECT);
    }

    @Override
    public void setProject(final String project) {
        session.setMetadata(INTERACTIVE_SESSION_PROJECT, project);
    }

    @Override
    public String getRemoteType() {
        return session.getMetadata(Remote.INTERACTIVE_SESSION_REMOTE);
    }

    protected void setRemoteType(final String remoteType) {
        session.setMetadata(Remote.INTERACTIVE_SESSION_REMOTE, remoteType);
    }

    /**
     * @return the session's cluster, empty when it has none
     */
    @Override
    public String getCluster() {
        return Objects.toString(session.getMetadata(INTERACTIVE_SESSION_CLUSTER), "");
    }

    @Override
    public void setCluster(final String cluster) {
        session.setMetadata(INTERACTIVE_SESSION_CLUSTER, cluster);
    }

    @Override
    public String getExecutionHost() {
        return session.getMetadata(INTERACTIVE_SESSION_EXECUTION_HOST);
    }

    @Override
    public void setInteractiveClass(final String interactiveClass) {
        session.setMetadata(INTERACTIVE_SESSION_CLASS, interactiveClass);
    }

    protected String getServiceSpooler() {
        return session.getMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER);
    }

    @Override
    public void setServiceSpooler(final String serviceSpooler) {
        session.setMetadata(INTERACTIVE_SESSION_SERVICE_SPOOLER, serviceSpooler);
    }

    @Override
    public EfUtils.SessionStatus getStatus() {
        return statusOf(session);
    }

    private static EfUtils.SessionStatus statusOf(final SpoolerDetails spooler) {
        final String status = spooler.getMetadata(Utils.INTERACTIVE_SESSION_STATUS);
        return EfUtils.isVoid(status) ? EfUtils.SessionStatus.Pending : EfUtils.SessionStatus.valueOf(status);
    }

    /**
     * @return the status as the session's spooler holds it now
     */
    protected EfUtils.SessionStatus refreshAndGetStatus() {
        return statusOf(raldanor.getSpooler(getUri()));
    }

    /**
     * Sets the status, unless it is null (no change) or a status was set after the timestamp.
     */
    protected void setStatus(final EfUtils.SessionStatus status, final long timestamp) {
        final String setAt = session.getMetadata(INTERACTIVE_SESSION_STATUS_TIMESTAMP);
        if (status != null && (EfUtils.isVoid(setAt) || Long.parseLong(setAt) <= timestamp)) {
            session.setMetadata(Utils.INTERACTIVE_SESSION_STATUS, status.name());
            session.setMetadata(INTERACTIVE_SESSION_STATUS_TIMESTAMP, String.valueOf(timestamp));
        }
    }

    /**
     * A frozen session keeps its status: status updates skip it.
     */
    protected boolean isFrozen() {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_FROZEN));
    }

    /**
     * Records the execution host and, when the status changed, audits it: a Closed or Failed
     * session then lives only its TTL, and its closing hook is called.
     */
    protected void manageStatusTransition(final EfUtils.SessionStatus oldStatus,
            final EfUtils.SessionStatus nextStatus, final String executionHost) {
        if (!EfUtils.isVoid(executionHost) && !executionHost.equals(getExecutionHost())) {
            session.setMetadata(INTERACTIVE_SESSION_EXECUTION_HOST, executionHost);
        }
        if (nextStatus == null || nextStatus == oldStatus) {
            return;
        }
        switch (nextStatus) {
        case Running:
            getAuditLog().sessionRunning(this);
            break;
        case Starting:
            getAuditLog().sessionStarting(this);
            break;
        case Pending:
            getAuditLog().sessionPending(this);
            break;
        case Suspended:
            getAuditLog().sessionSuspended(this);
            break;
        case Error:
            getAuditLog().sessionError(this);
            break;
        case Failed:
            session.setTTL(Configuration.getDefaultFailedTTL(raldanor));
            getAuditLog().sessionFailed(this);
            callClosingHook();
            break;
        case Closed:
            session.setTTL(Configuration.getDefaultClosedTTL(raldanor));
            getAuditLog().sessionClosed(this);
            callClosingHook();
            break;
        default:
            getAuditLog().otherStatusChange(this);
            break;
        }
    }

    /**
     * A session that is not running shows its default screenshot.
     */
    protected void checkScreenshot() {
        final String defaultScreenshot = session.getMetadata(INTERACTIVE_SESSION_DEFAULT_SCREENSHOT);
        if (getStatus() != EfUtils.SessionStatus.Running
                && !Objects.equals(defaultScreenshot, session.getMetadata(INTERACTIVE_SESSION_SCREENSHOT))) {
            session.setMetadata(INTERACTIVE_SESSION_SCREENSHOT, defaultScreenshot);
        }
    }

    @Override
    public void setWarning(final String warning) {
        if (!Objects.equals(warning, session.getMetadata(INTERACTIVE_SESSION_WARNING))) {
            if (warning == null) {
                session.removeMetadata(INTERACTIVE_SESSION_WARNING);
            } else {
                session.setMetadata(INTERACTIVE_SESSION_WARNING, warning);
            }
        }
    }

    protected void setStartingHookReadyMetadata(final boolean ready) {
        session.setMetadata(Utils.INTERACTIVE_SESSION_STARTING_HOOK_READY, String.valueOf(ready));
    }

    protected void setClosingHookReadyMetadata(final boolean ready) {
        session.setMetadata(Utils.INTERACTIVE_SESSION_CLOSING_HOOK_READY, String.valueOf(ready));
    }

    /**
     * Calls the starting hook (the service INTERACTIVE_SESSION_STARTING_HOOK names) once, until
     * it succeeds.
     *
     * @return whether the hook has succeeded; true when there is none
     */
    protected Boolean retrieveStartingHookReady() {
        final String hook = Configuration.getSessionStartingHook(raldanor);
        if (EfUtils.isVoid(hook)
                || Boolean.parseBoolean(session.getMetadata(Utils.INTERACTIVE_SESSION_STARTING_HOOK_READY))) {
            return Boolean.TRUE;
        }
        final boolean ready = callHook(hook);
        setStartingHookReadyMetadata(ready);
        return ready;
    }

    /**
     * @return whether the closing hook has succeeded; true when there is none
     */
    protected boolean isClosingHookReady() {
        return EfUtils.isVoid(Configuration.getSessionClosingHook(raldanor))
                || Boolean.parseBoolean(session.getMetadata(Utils.INTERACTIVE_SESSION_CLOSING_HOOK_READY));
    }

    private void callClosingHook() {
        if (!isClosingHookReady()) {
            setClosingHookReadyMetadata(callHook(Configuration.getSessionClosingHook(raldanor)));
        }
    }

    private boolean callHook(final String hookUri) {
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
                .put(Utils.SESSION_URI_PARAM, getUri()).exportMetadata(getUri());
        builder.execute(raldanor, hookUri);
        if (builder.hasError()) {
            getLog().warn(String.format("Hook (%s) of session (%s) failed: %s", hookUri, getUri(), builder.getEFError()));
        }
        return !builder.hasError();
    }

    /**
     * Runs the service on the session (its sessionUri, with the session's metadata).
     *
     * @return the first tag of its output
     */
    protected Element executeOnSession(final ServiceDetails service, final String tag)
            throws ExecuteException, TagNotFoundException {
        return Utils.execute(raldanor, service, tag, ServiceParametersBuilder.newHashMap()
                .put(Utils.SESSION_URI_PARAM, getUri()).exportMetadata(getUri()));
    }

    /**
     * Runs the service on the session.
     *
     * @return the text of its output, null when it fails
     */
    protected String executeText(final ServiceDetails service) {
        final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap()
                .put(Utils.SESSION_URI_PARAM, getUri()).exportMetadata(getUri());
        builder.execute(raldanor, service.getUri());
        if (builder.hasError()) {
            getLog().error(String.format("Service (%s) failed on session (%s): %s", service.getUri(), getUri(),
                    builder.getEFError()));
            return null;
        }
        return builder.getOutput().getTextContent().trim();
    }

    /**
     * @param relativePath a path in the session's spooler
     * @return the file's text, null when it can't be read
     */
    protected String readTextFile(final String relativePath) {
        try {
            return new String(Files.readAllBytes(new File(session.getPath(), relativePath).toPath()),
                    Charset.defaultCharset());
        } catch (final IOException e) {
            getLog().debug(String.format("Unable to read (%s) of session (%s)", relativePath, getUri()), e);
            return null;
        }
    }

    protected static String ellipsis(final String text, final int length) {
        return text.length() <= length ? text : text.substring(0, length) + "...";
    }

    protected String getDefaultConnectFilePath() {
        return getSessionDir() + File.separator + "session.connect";
    }

    private boolean useCustom(final String step) {
        return Boolean.parseBoolean(session.getMetadata(INTERACTIVE_SESSION_CUSTOM + step));
    }

    protected boolean useCustomIsReady() {
        return useCustom("IS_READY");
    }

    protected boolean useCustomScreenshotRetrieval() {
        return useCustom("SCREENSHOT");
    }

    protected boolean useCustomLogReader() {
        return useCustom("LOG");
    }

    protected boolean useCustomConnectFile() {
        return useCustom("CONNECT_FILE");
    }

    protected void setUseCustomUpdateCredentials(final boolean custom) {
        session.setMetadata(INTERACTIVE_SESSION_CUSTOM + "UPDATE_CREDENTIALS", String.valueOf(custom));
    }

    /**
     * Fails the session, with the reason as its warning.
     */
    protected void fail(final String reason) {
        final EfUtils.SessionStatus oldStatus = getStatus();
        setWarning(reason);
        setStatus(EfUtils.SessionStatus.Failed, System.currentTimeMillis());
        manageStatusTransition(oldStatus, EfUtils.SessionStatus.Failed, null);
    }

    protected void submissionFailed(final Exception e) {
        getAuditLog().sessionSubmissionFailed(this, e);
        fail(e.getMessage());
    }

    /**
     * Asks to close the session, remembering the status it had for {@link #restoreStatus(long)}.
     *
     * @return false when the user may not change the session
     */
    @Override
    public boolean setClosing() {
        if (!session.checkWriteAuthorization()) {
            return false;
        }
        final EfUtils.SessionStatus oldStatus = getStatus();
        if (oldStatus != EfUtils.SessionStatus.Closing) {
            session.setMetadata(INTERACTIVE_SESSION_PREVIOUS_STATUS, oldStatus.name());
        }
        setStatus(EfUtils.SessionStatus.Closing, System.currentTimeMillis());
        manageStatusTransition(oldStatus, EfUtils.SessionStatus.Closing, null);
        return true;
    }

    /**
     * Gives the session back the status it had before it was asked to close.
     *
     * @return false when it has none, or the user may not change the session
     */
    @Override
    public boolean restoreStatus(final long timestamp) {
        final String previous = session.getMetadata(INTERACTIVE_SESSION_PREVIOUS_STATUS);
        if (EfUtils.isVoid(previous) || !session.checkWriteAuthorization()) {
            return false;
        }
        final EfUtils.SessionStatus oldStatus = getStatus();
        final EfUtils.SessionStatus status = EfUtils.SessionStatus.valueOf(previous);
        setStatus(status, timestamp);
        manageStatusTransition(oldStatus, status, null);
        session.removeMetadata(INTERACTIVE_SESSION_PREVIOUS_STATUS);
        return true;
    }

    /**
     * Gives the session's remote new credentials, kept in the session's metadata; a job manager
     * (or delegate) that asked for it hands them on with its service update.credentials.
     */
    @Override
    public void updateCredentials() {
        if (remote == null || !remote.updateCredentials(session)) {
            return;
        }
        remote.addCredentialsMetadataTo(session);
        if (useCustom("UPDATE_CREDENTIALS")) {
            try {
                executeOnSession(serviceFor("update.credentials", true), "ef:success");
            } catch (final ExecuteException | TagNotFoundException e) {
                getLog().error(String.format("Credentials update of %s on session (%s) failed", remote, getUri()), e);
            }
        }
    }

    /**
     * Has the credentials updated once the password's TTL has passed; never when it has none.
     */
    @Override
    public void scheduleUpdateCredentials() {
        final long ttl = Configuration.getPasswordTtlMs(raldanor);
        if (ttl == 0 || remote == null || !remote.supportsUpdateCredentials()) {
            return;
        }
        try {
            raldanor.schedule("//com.raldanor.interactive/update.session.credentials",
                    Collections.singletonMap(Utils.SESSION_URI_PARAM, getUri()),
                    TriggerBuilder.newSimpleTrigger().withId("update-credentials-" + getUri()).withGroup("interactive")
                            .onDuplicate(TriggerBuilder.OnDuplicateBehavior.REPLACE).startAfter(ttl).build());
        } catch (final InvalidTriggerExcepion e) {
            getLog().error(String.format("Unable to schedule the credentials update of session (%s)", getUri()), e);
        }
    }

    /**
     * Makes the users guests of the session, with full access or view only, and gives them
     * credentials.
     */
    @Override
    public void setGroupGuests(final HashMap<String, String> fullAccessUsers,
            final HashMap<String, String> viewOnlyAccessUsers) {
        session.setGroupGuests("interactive-collaborators", fullAccessUsers);
        session.setGroupGuests("interactive-viewers", viewOnlyAccessUsers);
        updateCredentials();
    }

    /**
     * @return the session's spooler, with the metadata the user may see
     */
    @Override
    public Element toNode() {
        final Document document = XMLUtils.emptyDocument();
        final Element node = (Element) session.toNode(document);
        document.appendChild(node);
        return node;
    }
}
