package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.ef.interactive.utils.DuplicatedSessionMatcher;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;

import org.w3c.dom.Element;

/**
 * Find running sessions similar to the one being submitted and return them
 * in xml.
 */
public class DuplicatedSessions extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public DuplicatedSessions(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Match the running sessions of the user against the service given in
     * the serviceUri parameter.
     *
     * @return the matching sessions
     * @throws Exception
     *             on errors
     */
    public final Element run() throws Exception {

        final String serviceUri = getProperty("serviceUri");
        // The service is looked up by URI alone. A missing service raises an error instead of
        // returning an empty result.
        final ServiceDetails service = raldanor().getService(null,
            serviceUri);

        if (service == null) {
            throw new IllegalArgumentException(
                "Cannot find a service for URI (" + serviceUri + ")");
        }

        // Matching uses the INTERACTIVE_CLASS, label and max-sessions metadata of the service.
        // Only the current user's Running sessions are considered.
        final DuplicatedSessionMatcher duplicatedSessionMatcher =
            new DuplicatedSessionMatcher(raldanor(), getUser(),
                service.getMetadata("INTERACTIVE_CLASS"),
                service.getMetadata("INTERACTIVE_CLASS_LABEL"),
                service.getMetadata("INTERACTIVE_MAX_SESSIONS"),
                EfUtils.SessionStatus.Running);

        return duplicatedSessionMatcher.toElement();
    }
}
