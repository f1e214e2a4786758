package com.ef.interactive.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.ef.interactive.utils.InteractiveError;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Set groups and guests in a session.
 */
public class SetSessionGuests extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public SetSessionGuests(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Set the guests of the session given in the sessionUri parameter.
     *
     * @return the result of the operation
     */
    public final Element run() {

        final String sessionUri = getProperty("sessionUri");

        if (sessionUri == null || EfUtils.isVoid(sessionUri)) {
            return new InteractiveError("Missing sessionUri parameter.")
                .toElement();
        }

        final SessionWrapper session = SessionFactory.load(raldanor(),
            sessionUri);

        // Both maps are always built. An absent or void parameter gives an empty map.
        session.setGroupGuests(
            usersMap(getProperty("fullAccessUsers")),
            usersMap(getProperty("viewOnlyAccessUsers")));

        return new EFSuccess("Interactive", "Guests added").toElement();
    }

    /**
     * Parse a list of guests (with optional privileges) into an HashMap.
     * 
     * @param userString
     *            the user string to parse
     * @return HashMap
     */
    private HashMap<String, String> usersMap(final String userString) {

        final HashMap<String, String> usersMap = new HashMap<>();

        if (!EfUtils.isVoid(userString)) {

            // One guest per line, as "user|privilege" or just "user". For example "alice|rw" maps
            // alice to "rw", and "bob" maps bob to null.
            final String[] users = userString.split("\n");

            for (final String user : users) {
                // Fields after the second are ignored. If a user appears on several lines, the
                // last line wins.
                final String[] tokens = user.split("\\|");

                if (tokens.length > 1) {
                    usersMap.put(tokens[0], tokens[1]);
                } else {
                    usersMap.put(tokens[0], null);
                }
            }
        }

        return usersMap;
    }
}
