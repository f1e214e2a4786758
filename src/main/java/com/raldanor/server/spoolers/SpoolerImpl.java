/*
 * A serializable spooler that keeps its owner's name, its type, an expiration time, name-value
 * metadata each with an optional visibility, and guest users by group. The constructor sets the
 * time to live and writes the type as metadata, along with the hidden flag when it is set.
 * isHidden reads that flag back from metadata, so removing the entry unhides the spooler.
 * Ownership is decided by user name alone.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A spooler of the {@link DefaultSpoolerRepository}: its URI is "spooler:" followed by its id,
 * which is also the name of its working folder. Its type is also its metadata EF_SPOOLER_TYPE, by
 * which queries select it.
 */
public class SpoolerImpl implements Spooler {

    private static final long serialVersionUID = 1L;

    public static final String URI_PREFIX = "spooler:";

    private static final String HIDDEN = "EF_SPOOLER_HIDDEN";
    private static final String TYPE = "EF_SPOOLER_TYPE";

    private final String id;
    private final File workingDirectory;
    private final String owner;
    private final String type;
    /**
     * Taken when the object is built; deserializing keeps the stored value.
     */
    private final long creationTime = System.currentTimeMillis();
    private long expirationTime;
    private final AgentInfoWrapper agent;
    /**
     * Insertion order is kept, so EF_SPOOLER_TYPE comes first and setting a name again keeps its
     * place.
     */
    private final Map<String, Metadata> metadata = new LinkedHashMap<String, Metadata>();
    /**
     * Sorted by group name; each group's users are a sorted copy.
     */
    private final Map<String, Map<String, String>> groupGuests = new TreeMap<String, Map<String, String>>();

    public SpoolerImpl(final String id, final File workingDirectory, final String owner, final String type,
            final long ttlMs, final boolean hidden, final String agentName) {
        this.id = id;
        this.workingDirectory = workingDirectory;
        this.owner = owner;
        this.type = type;
        this.agent = new AgentInfoWrapper(agentName);
        setTTL(ttlMs);
        setMetadata(TYPE, type);
        if (hidden) {
            setMetadata(HIDDEN, "true");
        }
    }

    @Override
    public String getURI() {
        return URI_PREFIX + id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getOwnerName() {
        return owner;
    }

    @Override
    public boolean belongsTo(final User user) {
        // A null user, or a spooler without an owner, belongs to no one.
        return user != null && owner != null && owner.equals(user.getUsername());
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Date getCreationTime() {
        // A new Date on each call, so callers can't change the stored time.
        return new Date(creationTime);
    }

    @Override
    public Date getExpirationTime() {
        return new Date(expirationTime);
    }

    @Override
    public void setTTL(final long ttlMs) {
        final long now = System.currentTimeMillis();
        // The sum is capped instead of overflowing: with now at 1000, a TTL of 500 gives 1500,
        // while a TTL of Long.MAX_VALUE gives Long.MAX_VALUE. A negative TTL gives a time already
        // past.
        expirationTime = ttlMs > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ttlMs;
    }

    @Override
    public boolean isHidden() {
        final Metadata hidden = getMetadata(HIDDEN);
        // An entry that is present but whose value Utils.isTrue rejects counts as not hidden.
        return hidden != null && Utils.isTrue(hidden.getValue());
    }

    @Override
    public void forceServerLocal(final boolean local) {
        // Changes the shared wrapper that getAgent returns.
        agent.local = local;
    }

    public AgentInfoWrapper getAgent() {
        return agent;
    }

    @Override
    public Metadata getMetadata(final String name) {
        return metadata.get(name);
    }

    @Override
    public Map<String, Metadata> getAllMetadata() {
        // A read-only view, so later setMetadata calls show through it.
        return Collections.unmodifiableMap(metadata);
    }

    @Override
    public void setMetadata(final String name, final String value) {
        setMetadata(name, value, null);
    }

    @Override
    public void setMetadata(final String name, final String value, final String visibleTo) {
        metadata.put(name, new Metadata(value, visibleTo));
    }

    @Override
    public void removeMetadata(final String name) {
        metadata.remove(name);
    }

    @Override
    public Map<String, Map<String, String>> getGroupGuests() {
        return Collections.unmodifiableMap(groupGuests);
    }

    @Override
    public void setGroupGuests(final String group, final Map<String, String> users) {
        // A null or empty user map removes the group rather than storing it empty.
        if (users == null || users.isEmpty()) {
            groupGuests.remove(group);
        } else {
            groupGuests.put(group, new TreeMap<String, String>(users));
        }
    }

    @Override
    public String toString() {
        return getURI();
    }

    /**
     * The agent whose services fill the spooler; a spooler forced local stays on this server.
     */
    public static class AgentInfoWrapper implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        /**
         * False until forceServerLocal sets it.
         */
        private boolean local;

        AgentInfoWrapper(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean isLocal() {
            return local;
        }
    }
}
