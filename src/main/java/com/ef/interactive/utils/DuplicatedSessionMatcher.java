package com.ef.interactive.utils;

import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates duplicated sessions xml info.
 */
public class DuplicatedSessionMatcher {

    private final ScriptletEnvironment raldanor;
    private final EfUtils.SessionStatus[] sessionStates;
    /**
     * This is never null. It holds either the query result or an empty list when no class was
     * given.
     */
    private final List<SpoolerDetails> duplicates;
    private final String classLabel;
    /**
     * A negative value means there is no limit on simultaneous sessions.
     */
    private final int maxSessions;

    /**
     * Creates the matcher using provided remote information filter the session
     * to match.
     *
     * @param context the plugin context
     * @param user the user owning the sessions to match
     * @param interactiveClass the interactive class value
     * @param interactiveClassLabel the interactive class label value
     * @param interactiveMaxSessions the value of maximum simultaneous sessions
     *            for given class
     * @param sessionStates session states to match
     */
    public DuplicatedSessionMatcher(final ScriptletEnvironment context,
                                    final String user,
                                    final String interactiveClass,
                                    final String interactiveClassLabel,
                                    final String interactiveMaxSessions,
                                    final EfUtils.SessionStatus... sessionStates) {
        this.raldanor = context;
        this.sessionStates = sessionStates;

        classLabel = EfUtils.isVoid(interactiveClassLabel) ? "" :
                                            interactiveClassLabel;

        // The limit is parsed before any query runs, so an illegal value fails without querying
        // spoolers.
        maxSessions = getMaxSessionLimit(interactiveMaxSessions);

        // Without a class no query runs and the list stays empty. allowsMore() is then false only
        // when the limit is 0.
        if (!EfUtils.isVoid(interactiveClass)) {
            try {
                duplicates = getDuplicates(user, interactiveClass);
            } catch (InvalidQueryException e) {
                final String message = "Failed to check duplicated sessions.";
                getLog().error(message, e);
                // The checked InvalidQueryException is rethrown unchecked, so the constructor
                // declares no checked exceptions.
                throw new RuntimeException(message, e);
            }
        } else {
            duplicates = new ArrayList<SpoolerDetails>();
        }
    }

    private Log getLog() {
        return raldanor.getLog(getClass().getName());
    }

    /**
     * @return True if DuplicatedSessions were found, false otherwise.
     */
    public boolean hasDuplicates() {
        return !duplicates.isEmpty();
    }

    /**
     * @return the max sessions limit given in input or, if missing, the value
     * of property "INTERACTIVE_DEFAULT_MAX_SESSIONS" (-1 if not set)
     */
    private int getMaxSessionLimit(final String inputMaxSessions) {
        int limit;

        if (!EfUtils.isVoid(inputMaxSessions)) {
            // use value provided in input
            try {
                limit = Integer.parseInt(inputMaxSessions);
            } catch (final NumberFormatException e) {
                final String message = "Illegal value (" + inputMaxSessions +
                                        ") for interactive max sessions.";
                getLog().error(message, e);
                throw new IllegalArgumentException(message, e);
            }
        } else {
            // no input value. Use default getting it from properties
            final String defaultValue = raldanor.getEnvironment().
                    getProperty("INTERACTIVE_DEFAULT_MAX_SESSIONS");

            try {
                // An unset default gives -1, which means unlimited. A non-numeric default fails
                // the constructor.
                limit = EfUtils.isVoid(defaultValue) ? -1 :
                    Integer.parseInt(defaultValue);
            } catch (final NumberFormatException e) {
                final String message = "Illegal value (" + defaultValue +
                                        ") for interactive max sessions. " +
                                        "Check configuration.";
                getLog().error(message, e);
                throw new IllegalArgumentException(message, e);
            }
        }

        return limit;
    }

    /**
     * Tell if dup sessions in size are lower than the maxNumber of
     * allowed simultaneous sessions for a specified user and class.
     *
     * @return True if a new session can be executed, false otherwise
     */
    public boolean allowsMore() {
        // With a limit of 2, one matching session allows more and two do not. Any negative limit
        // always allows more.
        return maxSessions < 0 ? true : duplicates.size() < maxSessions;
    }

    /**
     * Returns the list of dup sessions as a XML node.
     *
     * @return the node representing dup sessions
     */
    public Element toElement() {
        return toDuplicatedSessionsNode(duplicates, classLabel, maxSessions);
    }

    /*
     * Performs a query and return the session list which has been used to
     * create the xml node.
     */
    private List<SpoolerDetails> getDuplicates(final String user,
                                               final String interactiveSessionClass)
        throws InvalidQueryException {

        final StringBuilder stateFilter = new StringBuilder();

        // The states are joined with " or ". With no states the filter is empty and is left out of
        // the query below, so sessions in every status match.
        for (final EfUtils.SessionStatus sessionStatus : sessionStates) {
            if (stateFilter.length() != 0) {
                stateFilter.append(" or ");
            }

            stateFilter.append("metadata.").append(Utils.INTERACTIVE_SESSION_STATUS)
                    .append("='").append(sessionStatus.name()).append("'");
        }

        final StringBuilder query = new StringBuilder();

        // For user bob and class desk this gives: owner = 'bob' and
        // metadata.INTERACTIVE_SESSION_CLASS= 'desk', followed by " and (" plus the state filter
        // and ")".
        query.append("owner = '").append(quoteLiteral(user)).append("' and ").append(
                "metadata.").append("INTERACTIVE_SESSION_CLASS").append(
                "= '").append(quoteLiteral(interactiveSessionClass)).append("'");

        if (stateFilter.length() != 0) {
            query.append(" and (").append(stateFilter).append(")");
        }

        return raldanor.querySpoolers(query.toString(),
                "session");
    }

    /*
     * Escapes a value to be placed inside a single-quoted query literal.
     */
    private static String quoteLiteral(final String value) {
        // Single quotes are doubled so a value cannot end the literal early, e.g. o'neil becomes
        // o''neil.
        return value == null ? null : value.replace("'", "''");
    }

    /*
     * Convert the list of session details to node.
     */
    private Element toDuplicatedSessionsNode(final List<SpoolerDetails> dupSessions,
                                             final String classLabel,
                                             final int max) {
        final Document doc = XMLUtils.emptyDocument();

        final Element res = doc.createElementNS(
            "http://www.raldanor.com/2012/Interactive",
            "ia:duplicated-sessions");

        res.setAttribute("label", classLabel);
        res.setAttribute("tot", Integer.toString(dupSessions.size()));
        // This reads the instance list, not the dupSessions argument. The two are the same list
        // only when called from toElement().
        res.setAttribute("allow-more", String.valueOf(allowsMore()));
        res.setAttribute("max", Integer.toString(max));

        // The element becomes the document root, and then each session node built from the same
        // document is appended.
        doc.appendChild(res);

        for (final SpoolerDetails spoolerDetails : dupSessions) {
            res.appendChild(spoolerDetails.toNode(doc));
        }

        return res;
    }
}
