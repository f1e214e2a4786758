package com.ef.interactive.utils;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.util.TTL;

/**
 * Constants and static utilities to access configuration settings for
 * interactive plugin.
 */
public final class Configuration {

    /**
     * Defines how long the password used for the submission should be
     * saved on the session metadata, as a Time-To-Live value.
     * The property is interpreted by com.raldanor.common.utils.TTL
     */
    public static final String INTERACTIVE_SESSION_PASSWORD_TTL =
        "INTERACTIVE_SESSION_PASSWORD_TTL";

    /**
     * Name of the configuration property for {@link
     * #getSessionStartingHook(ScriptletEnvironment)}.
     */
    public static final String INTERACTIVE_SESSION_STARTING_HOOK =
        "INTERACTIVE_SESSION_STARTING_HOOK";

    /**
     * Name of the configuration property for {@link
     * #getSessionClosingHook(ScriptletEnvironment)}.
     */
    public static final String INTERACTIVE_SESSION_CLOSING_HOOK =
        "INTERACTIVE_SESSION_CLOSING_HOOK";

    /**
     * Hiding default constructor.
     */
    private Configuration() {

    }

    /**
     * Gets the default grace period for new sessions.
     *
     * @return the default new job grace period for interactive sessions.
     */
    public static int getDefaultNewJobGracePeriod(
        final ScriptletEnvironment raldanor) {
        // A value that is not an integer throws NumberFormatException. When the property is unset
        // the value is 30.
        return Integer.parseInt(raldanor.getEnvironment().getProperty(
                "INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD", "30"));
    }

    /**
     * Returns the default failed TTL for a session.
     *
     * @return the default failed TTL for a session
     */
    public static String getDefaultFailedTTL(
       final ScriptletEnvironment raldanor) {
        // The value is returned as an unparsed TTL string. It defaults to "1d" when unset.
        return raldanor.getEnvironment().getProperty(
                "INTERACTIVE_DEFAULT_FAILED_TTL", "1d");
    }

    /**
     * Returns the default closed TTL for a session.
     *
     * @return the default closed TTL for a session
     */
    public static String getDefaultClosedTTL(
        final ScriptletEnvironment raldanor) {
        // The value is returned as an unparsed TTL string. It defaults to "5m" when unset.
        return raldanor.getEnvironment().getProperty(
                "INTERACTIVE_DEFAULT_CLOSED_TTL", "5m");
    }

    /**
     * Gets the password TTL. Returns "0" if no TTL is configured.
     *
     * @param raldanor the {@link ScriptletEnvironment}
     * @return the password Time-To-Live
     */
    public static String getPasswordTtl(
        final ScriptletEnvironment raldanor) {

        // An unset property yields "0". getPasswordTtlMs treats that as no retention.
        return raldanor.getEnvironment().getProperty(
                INTERACTIVE_SESSION_PASSWORD_TTL, "0");
    }

    /**
     * Gets the password TTL in milliseconds. Returns 0 if the configured
     * TTL is illegal.
     *
     * @param raldanor the {@link ScriptletEnvironment}
     * @return the password TTL in milliseconds
     */
    public static long getPasswordTtlMs(
        final ScriptletEnvironment raldanor) {

        final String ttl = getPasswordTtl(raldanor);
        final Long ttlMs = TTL.getTime(ttl);

        // An illegal TTL (null), a non-positive result and Long.MAX_VALUE are all reported as 0.
        // Callers therefore have a single value to test for "no usable TTL".
        if (ttlMs == null || ttlMs <= 0 || ttlMs == Long.MAX_VALUE) {
            return 0;
        } else {
            return ttlMs;
        }
    }
    
    /**
     * Method that returns the content of property 
     * {@link #INTERACTIVE_SESSION_STARTING_HOOK}. 
     *
     * @param raldanor the {@link ScriptletEnvironment}
     * @return the session starting hook
     */
    public static String getSessionStartingHook(
        final ScriptletEnvironment raldanor) {

        // There is no default, so this returns null when the hook is not configured.
        return raldanor.getEnvironment().getProperty(
                INTERACTIVE_SESSION_STARTING_HOOK);
    }
    
    /**
     * Method that returns the content of property 
     * {@link #INTERACTIVE_SESSION_CLOSING_HOOK}. 
     *
     * @param raldanor the {@link ScriptletEnvironment}
     * @return the session closing hook
     */
    public static String getSessionClosingHook(
        final ScriptletEnvironment raldanor) {

        // There is no default, so this returns null when the hook is not configured.
        return raldanor.getEnvironment().getProperty(
                INTERACTIVE_SESSION_CLOSING_HOOK);
    }
}
