package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionUpdater;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

/**
 * An helper scriptlet to forward Interactive requests to other services.
 * Optionally retrieve session data and add those to the request.
 */
public class ForwardScriptlet extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public ForwardScriptlet(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Forward Interactive requests to other services with the specified
     * parameters.
     * 
     * @param sessionUri
     *            The spooler containing session data
     * @param serviceUri
     *            The service where to forward the request
     * @param updateSession
     *            If the session data must be updated before exporting the
     *            metadata
     * 
     * @return The result of the scriptlet
     */
    public final Element run(final String sessionUri,
        final String serviceUri, final boolean updateSession) {

        // serviceUri is always required. sessionUri is required only when updateSession is set,
        // because an update needs a session to refresh.
        if (EfUtils.isVoid(serviceUri)) {
            return new InteractiveError("Missing serviceUri parameter.")
                .toElement();
        }

        ServiceParametersBuilder builder = ServiceParametersBuilder
            .newHashMap();

        // Without a session, only the current request environment is forwarded.
        if (EfUtils.isVoid(sessionUri)) {
            if (updateSession) {
                return new InteractiveError("Missing sessionUri parameter.")
                    .toElement();
            }
            getLog().debug(
                String.format("Forwarding to service (%s) without session",
                    serviceUri));

        } else {
            if (updateSession) {
                // Refresh before exporting, so the forwarded metadata reflects the current session
                // state.
                SessionUpdater.updateSession(raldanor(), getLog(),
                    raldanor().getSpooler(sessionUri),
                    SessionUpdater.ForceScreenshotUpdate.True);

                // The loaded session is used only for the status shown in the debug line.
                final SessionWrapper session = SessionFactory.load(
                    raldanor(), sessionUri);

                getLog().debug(
                    String.format("Updated session (%s) status is (%s)",
                        sessionUri, session.getStatus()));
            }

            getLog().debug(
                String.format("Forwarding to service (%s) exporting "
                    + "metadata from session (%s)", serviceUri, sessionUri));

            // Session metadata is added to the builder before the environment is forwarded.
            builder.exportMetadata(sessionUri);
        }

        return (Element) raldanor().execute(serviceUri,
            builder.forwardAll(environment()).build());
    }
}
