package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * A working folder of the portal, where a service run keeps its files, with its owner, metadata,
 * guests and time to live. A {@link SpoolerRepository} creates, finds and stores it.
 */
public interface Spooler extends Serializable {

    String getURI();

    String getName();

    String getOwnerName();

    boolean belongsTo(User user);

    File getWorkingDirectory();

    /**
     * @return the object type the spooler was created for, such as "data" or "session"
     */
    String getType();

    Date getCreationTime();

    Date getExpirationTime();

    /**
     * @param ttlMs the time to live from now, in milliseconds; Long.MAX_VALUE for ever
     */
    void setTTL(long ttlMs);

    /**
     * A hidden spooler is one whose EF_SPOOLER_HIDDEN metadata is true.
     */
    boolean isHidden();

    /**
     * Keeps the spooler on this server, whichever agent runs its services.
     */
    void forceServerLocal(boolean local);

    Metadata getMetadata(String name);

    /**
     * @return the metadata by name, in the order they were first set
     */
    Map<String, Metadata> getAllMetadata();

    void setMetadata(String name, String value);

    /**
     * @param visibleTo who sees it in the spooler's listing: "owner", a user id, or null for all
     */
    void setMetadata(String name, String value, String visibleTo);

    void removeMetadata(String name);

    /**
     * @return the guest groups, by name: each maps its users to their privilege (may be null)
     */
    Map<String, Map<String, String>> getGroupGuests();

    /**
     * Replaces the users of a guest group; an empty map removes the group.
     */
    void setGroupGuests(String group, Map<String, String> users);

    /**
     * A value of one spooler metadata entry.
     */
    class Metadata implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String value;
        private final String visibleTo;

        public Metadata(final String value, final String visibleTo) {
            this.value = value;
            this.visibleTo = visibleTo;
        }

        public String getValue() {
            return value;
        }

        public String getVisibleTo() {
            return visibleTo;
        }
    }
}
