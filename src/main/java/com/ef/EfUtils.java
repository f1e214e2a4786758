package com.ef;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers of the plug-ins, and the statuses of their sessions and jobs. A status is stored as its
 * name().
 */
public final class EfUtils {

    private EfUtils() {
    }

    /**
     * @return true when the string is null, empty or blank
     */
    public static boolean isVoid(final String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return the first ef:error under the node (a service's output), or null when there is none
     */
    public static EFError getFirstEFError(final Node node) {
        final Element error = XMLUtils.getFirstElementByTagName(node, "ef:error");
        return error == null ? null : new EFError(error);
    }

    /**
     * The status of an interactive session.
     */
    public enum SessionStatus {
        Pending, Starting, Running, Closing, Closed, Failed, Error, Suspended;
    }

    /**
     * The status of a grid job, as the grid gives it.
     */
    public enum JobStatus {
        Done, Exit, Expired, Pending, Running, Suspended, Interrupted, Zombie, Unknown;

        /**
         * @return the status of this name in any letter case; Unknown for any other string
         */
        public static JobStatus forName(final String name) {
            for (final JobStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return Unknown;
        }
    }

    /**
     * The status of a session that a delegate runs, as the delegate gives it.
     */
    public enum DelegateSessionStatus {
        Suspended, Pending, Error, Closing, Starting, Running, Failed, Closed, Unknown;

        /**
         * @return the status of this name in any letter case; Unknown for any other string
         */
        public static DelegateSessionStatus forName(final String name) {
            for (final DelegateSessionStatus status : values()) {
                if (status.name().equalsIgnoreCase(name)) {
                    return status;
                }
            }
            return Unknown;
        }

        /**
         * @return the session status of the same name; null for Unknown, which has none
         */
        public SessionStatus asSessionStatus() {
            return this == Unknown ? null : SessionStatus.valueOf(name());
        }
    }
}
