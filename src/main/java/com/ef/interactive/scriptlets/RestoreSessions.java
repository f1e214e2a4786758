package com.ef.interactive.scriptlets;

import com.ef.EFSuccess;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Node;

/**
 * Restore a list of sessions. The sessions should be submitted as a
 * new-line-separated list of session URIs in the parameter sessionUris.
 */
public class RestoreSessions extends MultipleOperation {

    /**
     * Set once per instance, so every session restored in one request gets the same timestamp.
     */
    private final long timestamp = System.currentTimeMillis();

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public RestoreSessions(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /** {@inheritDoc}. */
    @Override
    protected Node operation(final String sessionUri) {
        final SessionWrapper session = SessionFactory.load(raldanor(),
            sessionUri);
        session.restoreStatus(this.timestamp);
        // Success is reported for each session once restoreStatus returns.
        return new EFSuccess("Session restored").toElement();
    }

}
