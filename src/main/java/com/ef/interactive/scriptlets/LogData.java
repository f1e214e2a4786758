package com.ef.interactive.scriptlets;

import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Objects;

/**
 * Return the log of a session.
 */
public class LogData extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * 
     * @param raldanor raldanor passed to the scriptlet
     */
    public LogData(final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Return the log of the session given in the sessionUri parameter.
     * 
     * @return The session log
     */
    public final String run() {

        final String sessionUri = getProperty("sessionUri");
        // Only a null sessionUri is rejected here; any other value goes straight to
        // SessionFactory.load.
        if (sessionUri == null) {
            throw new IllegalArgumentException(
                "Missing required parameter sessionUri.");
        }

        final SessionWrapper session = SessionFactory
            .load(raldanor(), sessionUri);

        // The session log is returned as plain text.
        return Objects.toString(session.getSessionLog(), "");
    }
}
