package com.raldanor.repository;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.DateFormatter;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.util.TTL;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A spooler as scriptlets see it. Each change is stored in the repository at once.
 */
public class SpoolerDetails {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private final Spooler spooler;
    private final SpoolerRepository repository;

    public SpoolerDetails(final Spooler spooler, final SpoolerRepository repository) {
        this.spooler = spooler;
        this.repository = repository;
    }

    public String getUri() {
        return spooler.getURI();
    }

    /**
     * @return the name of the spooler's owner
     */
    public String getUser() {
        return spooler.getOwnerName();
    }

    /**
     * @return the absolute path of the spooler's working folder
     */
    public String getPath() {
        return spooler.getWorkingDirectory().getAbsolutePath();
    }

    public String getType() {
        return spooler.getType();
    }

    public Date getCreationTime() {
        return spooler.getCreationTime();
    }

    /**
     * @return the metadata value, or null when it is not set
     */
    public String getMetadata(final String name) {
        final Spooler.Metadata metadata = spooler.getMetadata(name);
        return metadata == null ? null : metadata.getValue();
    }

    public Map<String, String> getAllMetadata() {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        for (final Map.Entry<String, Spooler.Metadata> entry : spooler.getAllMetadata().entrySet()) {
            values.put(entry.getKey(), entry.getValue().getValue());
        }
        return values;
    }

    public void setMetadata(final String name, final String value) {
        setMetadata(name, value, null);
    }

    /**
     * @param visibleTo who sees it in the spooler's listing: "owner", a user id, or null for all
     */
    public void setMetadata(final String name, final String value, final String visibleTo) {
        spooler.setMetadata(name, value, visibleTo);
        repository.update(spooler);
    }

    public void removeMetadata(final String name) {
        spooler.removeMetadata(name);
        repository.update(spooler);
    }

    /**
     * @return each guest user, with the guest groups it is in
     */
    public Set<SpoolerGuest> getGuests() {
        final Map<String, Set<String>> groupsByUser = new TreeMap<String, Set<String>>();
        for (final Map.Entry<String, Map<String, String>> group : spooler.getGroupGuests().entrySet()) {
            for (final String user : group.getValue().keySet()) {
                groupsByUser.computeIfAbsent(user, u -> new TreeSet<String>()).add(group.getKey());
            }
        }
        final Set<SpoolerGuest> guests = new LinkedHashSet<SpoolerGuest>();
        for (final Map.Entry<String, Set<String>> entry : groupsByUser.entrySet()) {
            guests.add(new SpoolerGuest(entry.getKey(), entry.getValue()));
        }
        return guests;
    }

    public Collection<String> getGuestUsers() {
        final Set<String> users = new TreeSet<String>();
        for (final Map<String, String> group : spooler.getGroupGuests().values()) {
            users.addAll(group.keySet());
        }
        return users;
    }

    /**
     * Replaces the users of a guest group, each with its privilege; an empty map removes the group.
     */
    public void setGroupGuests(final String group, final Map<String, String> users) {
        spooler.setGroupGuests(group, users);
        repository.update(spooler);
    }

    public void setGroupGuests(final String group, final String[] users) {
        final Map<String, String> map = new HashMap<String, String>();
        for (final String user : users) {
            map.put(user, null);
        }
        setGroupGuests(group, map);
    }

    /**
     * @return true when the spooler may be changed on behalf of the current user: its owner, or
     *         the portal itself when no user runs the request (a trigger)
     */
    public boolean checkWriteAuthorization() {
        final User user = ContextUtils.getContext().getUser();
        return user == null || spooler.belongsTo(user);
    }

    /**
     * @param ttl the time to live from now, such as "30m", "1d" or "forever"
     */
    public void setTTL(final String ttl) {
        final Long ms = TTL.getTime(ttl);
        if (ms == null) {
            throw new IllegalArgumentException("Invalid time to live (" + ttl + ")");
        }
        spooler.setTTL(ms);
        repository.update(spooler);
    }

    /**
     * @return an ef:spooler element of the document, with the metadata the current user may see;
     *         a spooler that lives for ever has no expiration time
     */
    public Node toNode(final Document document) {
        final Element element = document.createElementNS(EF_NS, "ef:spooler");
        element.setAttribute("uri", getUri());
        element.setAttribute("type", getType());
        if (getUser() != null) {
            element.setAttribute("owner", getUser());
        }
        appendText(element, "ef:name", spooler.getName());
        appendText(element, "ef:creation-time", DateFormatter.formatDateAsRFC3339(getCreationTime()));
        if (spooler.getExpirationTime().getTime() != Long.MAX_VALUE) {
            appendText(element, "ef:expiration-time", DateFormatter.formatDateAsRFC3339(spooler.getExpirationTime()));
        }
        final User user = ContextUtils.getContext().getUser();
        for (final Map.Entry<String, Spooler.Metadata> entry : spooler.getAllMetadata().entrySet()) {
            final String visibleTo = entry.getValue().getVisibleTo();
            if (visibleTo == null || user == null || ("owner".equals(visibleTo) && spooler.belongsTo(user))
                    || visibleTo.equals(user.getUsername())) {
                appendText(element, "ef:metadata", entry.getValue().getValue()).setAttribute("attribute", entry.getKey());
            }
        }
        return element;
    }

    private static Element appendText(final Element parent, final String name, final String text) {
        final Element child = parent.getOwnerDocument().createElementNS(EF_NS, name);
        child.setTextContent(text);
        parent.appendChild(child);
        return child;
    }
}
