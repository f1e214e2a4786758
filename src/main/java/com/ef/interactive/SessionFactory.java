/*
 * Creates, loads and wraps interactive sessions, choosing between grid and delegate variants.
 * create reads the environment properties and checks that a delegate or a job manager offers a
 * submit service. It then runs the create.session service to obtain a session spooler, builds the
 * matching wrapper, fills in the shared fields and writes an audit record of success or failure.
 * wrap and load instead rebuild a wrapper from an existing spooler, picking the variant from its
 * metadata.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.utils.AuditLog;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;

import java.util.Properties;

import org.w3c.dom.Element;

public class SessionFactory {

	private static final String CLUSTER_PARAM = "cluster";
	private static final String COMMAND_PARAM = "command";
	private static final String SCREENSHOT_PARAM = "screenshot";
	private static final String REMOTE_PARAM = "remote";
	private static final String NAME_PARAM = "name";
	private static final String PROJECT_PARAM = "project";
	private static final String INTERACTIVE_CLASS_PARAM = "interactiveClass";
	private static final String DELEGATE_PARAM = "delegate";
	private static final String JOBMANAGER_PARAM = "jobmanager";
	private static final String OS_PARAM = "os";
	private static final String SUBMIT_OPTIONS_PARAM = "submitopts";
	private static final String QUEUE_PARAM = "queue";

	/**
	 * Serves both as the service id looked up on the delegate or job manager and as the _actionid
	 * parameter sent to create.session.
	 */
	private static final String SUBMIT_SERVICE_ID = "submit";


	/**
	 * Whether the create session service is asked to grant server write access.
	 */
	private static enum ServerWrite { Grant, Nope }


	public static SessionWrapper create(ScriptletEnvironment raldanor) throws ExecuteException, TagNotFoundException {
		try {
			final Properties env = raldanor.getEnvironment();
			final String delegate = env.getProperty(DELEGATE_PARAM);
			final String cluster = Utils.getDefaults(env, CLUSTER_PARAM);
			final SessionWrapper session;

			// A void delegate property means a grid session; any other value names the delegate
			// session manager.
			if (EfUtils.isVoid(delegate)) {
				// Grid
				session = createGridSession(raldanor, env);
			} else {
				// Delegate
				session = createDelegateSession(raldanor, env, delegate);
			}

			// These fields are set the same way for both variants, and only after the
			// variant-specific creation has succeeded.
			session.setInteractiveClass(env.getProperty(INTERACTIVE_CLASS_PARAM));
			session.setName(env.getProperty(NAME_PARAM));
			session.setProject(env.getProperty(PROJECT_PARAM));
			session.setCluster(cluster);

			// Success is audited only once the session is fully populated; any of the three caught
			// exception types, including one raised while reading the cluster default, audits a
			// failure and is rethrown unchanged, while other Throwables such as Errors propagate
			// with no audit record.
			getAuditLog(raldanor).sessionCreationSuccess(session);

			return session;
		} catch (RuntimeException | ExecuteException | TagNotFoundException e) {
			getAuditLog(raldanor).sessionCreationFailure();
			throw e;
		}
	}


	private static SessionWrapper createDelegateSession(final ScriptletEnvironment raldanor,
			final Properties env, final String delegate)
					throws UnsupportedOperationException, ExecuteException,
					TagNotFoundException, IllegalArgumentException {
		// The submit service is checked before anything is created, so an unsupported delegate
		// leaves no session spooler behind; the UnsupportedOperationException is a
		// RuntimeException and so is audited as a failure by create.
		final ServiceDetails submitService = Utils.getDelegateService(raldanor, delegate, SUBMIT_SERVICE_ID);
		if (submitService == null) {
			final String message = String.format("Delegate Session manager (%s) does not support submit operation.", delegate);
			throw new UnsupportedOperationException(message);
		}

		final String screenshot	= Utils.getDefaults(raldanor.getEnvironment(), SCREENSHOT_PARAM);
		final String os			= Utils.getDefaults(env, OS_PARAM);
		final String submitOptions = env.getProperty(SUBMIT_OPTIONS_PARAM); // may be null

		// Delegate sessions always ask for server write access, whatever the OS.
		final SpoolerDetails sessionSpooler = executeCreateSessionService(raldanor, screenshot, ServerWrite.Grant);
		return new DelegateSessionWrapper(raldanor, sessionSpooler, delegate, Utils.getDefaults(env, REMOTE_PARAM), os, submitOptions);
	}


	private static SessionWrapper createGridSession(final ScriptletEnvironment raldanor, final Properties env) throws UnsupportedOperationException, ExecuteException, TagNotFoundException, IllegalArgumentException {
		final String os 		= Utils.getDefaults(env, OS_PARAM);
		// Resolution order matters: the job manager and remote defaults are looked up with the OS,
		// and the queue default with remote, OS and job manager, so each value must be resolved
		// before the lookups that take it.
		final String jobmanager = Utils.getDefaults(env, JOBMANAGER_PARAM, os);
		final String remote		= Utils.getDefaults(env, REMOTE_PARAM, os);
		final String queue		= Utils.getDefaults(env, QUEUE_PARAM, remote, os, jobmanager);

		final ServiceDetails submitService = Utils.getJobManagerService(raldanor, jobmanager, os, SUBMIT_SERVICE_ID);
		if (submitService == null) {
			final String message = String.format("Job manager (%s) does not support (%s) OS.", jobmanager, os);
			throw new UnsupportedOperationException(message);
		}

		final String screenshot	= Utils.getDefaults(raldanor.getEnvironment(), SCREENSHOT_PARAM, os);
		// Server write is granted only when the OS equals the exact, case-sensitive string
		// windows; a null OS yields Nope.
		final SpoolerDetails sessionSpooler = executeCreateSessionService(raldanor, screenshot, "windows".equals(os)?ServerWrite.Grant:ServerWrite.Nope);
		final GridSessionWrapper gsession = new GridSessionWrapper(raldanor, sessionSpooler, jobmanager, os, remote);
		gsession.setQueue(queue);
		gsession.setCommand(env.getProperty(COMMAND_PARAM)); // may be null

		return gsession;
	}


	private static SpoolerDetails executeCreateSessionService(final ScriptletEnvironment raldanor, final String defaultScreenshot, final ServerWrite serverWrite) throws ExecuteException, TagNotFoundException, IllegalArgumentException {
		final ServiceParametersBuilder builder = ServiceParametersBuilder.newHashMap();
		builder.put("defaultScreenshot", defaultScreenshot);
		// With Nope the grantServerWrite parameter is left out entirely rather than sent as false.
		if (serverWrite == ServerWrite.Grant) builder.put("grantServerWrite", "true");
		// marks the create session request as a submit operation
		builder.put("_actionid", SUBMIT_SERVICE_ID);

		final ServiceDetails service = Utils.getInteractiveSessionService(raldanor, "create.session");

		// The service must answer with an ef:spooler element whose uri attribute names the new
		// session spooler.
		final Element efSpooler = Utils.execute(raldanor, service, "ef:spooler", builder);

		// the ef:spooler gives us an uri, not a spoolerDetails
		final String sessionUri = efSpooler.getAttribute("uri");
		// A void uri raises IllegalArgumentException, which create audits as a failure like any
		// RuntimeException.
		if (EfUtils.isVoid(sessionUri)) {
			throw new IllegalArgumentException("Cannot create a session from a null sessionUri.");
		}
		return raldanor.getSpooler(sessionUri);
	}


	public static SessionWrapper wrap(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
		final SessionWrapper session;
		// The default branch covers any SessionType value other than Delegate and Grid.
		switch (detectSessionType(spooler)) {
		case Delegate:
			session = new DelegateSessionWrapper(raldanor, spooler);
			break;
		case Grid:
			session = new GridSessionWrapper(raldanor, spooler);
			break;
		default:
			throw new IllegalArgumentException(String.format(
					"The sessionUri (%s) does not have a valid INTERACTIVE_SESSION_TYPE metadata.", spooler.getUri()));
		}
		return session;
	}


	private static AbstractSessionWrapper.SessionType detectSessionType(final SpoolerDetails spooler) throws IllegalArgumentException {
		final String sessionTypeMetadata = spooler.getMetadata("INTERACTIVE_SESSION_TYPE");
		final AbstractSessionWrapper.SessionType sessionType;
		if (sessionTypeMetadata == null) {
			// sessions without type metadata are grid sessions when they have a job manager
			if (spooler.getMetadata("INTERACTIVE_SESSION_JOBMANAGER") == null) {
				// With neither type nor job manager metadata, the spooler cannot be classified.
				throw new IllegalArgumentException("The sessionUri (" + spooler.getUri() + ") does not have a valid INTERACTIVE_SESSION_TYPE metadata.");
			}
			sessionType = AbstractSessionWrapper.SessionType.Grid;
		} else {
			try {
				// valueOf needs an exact, case-sensitive match to a constant name; a mismatch is
				// rethrown with the same message as missing metadata, and the original exception
				// is dropped.
				sessionType = AbstractSessionWrapper.SessionType.valueOf(sessionTypeMetadata);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("The sessionUri (" + spooler.getUri() + ") does not have a valid INTERACTIVE_SESSION_TYPE metadata.");
			}
		}
		return sessionType;
	}


	private static AuditLog getAuditLog(ScriptletEnvironment raldanor) {
		// A new AuditLog is built on each call, so the success and failure paths of create each
		// use their own instance.
		return new AuditLog(raldanor);
	}


	/**
	 * Loads a Session from the sessionUri.
	 * To reload the session the {@link SessionUpdater#updateSession(ScriptletEnvironment, Log, SpoolerDetails, ForceScreenshotUpdate)} should be used.
	 * @param sessionUri the session identifier (session spooler uri)
	 * @return the session
	 */
	public static SessionWrapper load(final ScriptletEnvironment raldanor, final String sessionUri) {
		// The uri is checked before the environment, so a void uri is reported even when
		// raldanor is null.
		if (EfUtils.isVoid(sessionUri)) {
			throw new IllegalArgumentException("Cannot load a session from a null sessionUri.");
		}
		if (raldanor == null) {
			throw new IllegalArgumentException("Cannot load a session with a null ScriptletEnvironment.");
		}

		// A spooler that cannot be found is reported here, apart from a found spooler whose type
		// metadata wrap then rejects.
		final SpoolerDetails spooler = raldanor.getSpooler(sessionUri);
		if (spooler==null) {
			throw new IllegalArgumentException("The sessionUri (" + sessionUri + ") does not refer to a valid session.");
		}

		return wrap(raldanor, spooler);
	}

}
