/*
 * Refreshes credentials on one interactive session named by the sessionUri request property. The
 * session is loaded by URI and its credentials are updated only while it is Running; every status
 * returns a success element whose text tells whether the update ran.
 */
package com.ef.interactive.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.w3c.dom.Element;

public class UpdateSessionCredentials extends AbstractInteractiveScriptlet {

    // ---------------------------------------------------------------------
    public UpdateSessionCredentials(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    // ---------------------------------------------------------------------
    public final Element run() throws EFErrorException, UnauthorizedOperationException {

        Element result;
        final String sessionUri = getProperty("sessionUri");

        // A missing or empty sessionUri returns an error element before any session is loaded.
        if (EfUtils.isVoid(sessionUri)) {
            return new InteractiveError("Missing sessionUri parameter.").toElement();
        }

        final SessionWrapper session = SessionFactory.load(raldanor(), sessionUri);

        final EfUtils.SessionStatus status = session.getStatus();
        // Only Running reaches updateCredentials; the default branch logs at info and still
        // returns success, so callers must read the message text to learn that nothing was done.
        switch (status) {

            case Running:
                getLog().debug(String.format("Updating credentials on session (%s) in status (%s)", sessionUri, status));

                session.updateCredentials();
                result = new EFSuccess(String.format("Update credentials on session (%s) has been executed.", sessionUri)).toElement();
                break;

            default:
                getLog().info(String.format("Update credentials on session (%s) in status (%s) is not executed", sessionUri, status));
                result = new EFSuccess(String.format("Update credentials on session (%s) in status (%s) is not executed.", sessionUri, status)).toElement();
                break;
        }
        return result;
    }
}
