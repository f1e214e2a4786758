package com.raldanor.common.license;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.xml.DocParser;
import com.raldanor.server.utils.ServerUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class contains some of the informations regarding an HttpSession.
 */
public class SessionDetails implements Serializable {

    /**
     * Keep this value as long as the serialized field layout stays compatible. Changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long   serialVersionUID = 1L;

    private static final String EF_HTTP_SESSION  = "ef:http-session";

    private static final String EF_NAMESPACE_URI = "http://www.raldanor.com/2000/RaldaNor";

    private final String        id;

    private final String        username;

    private final String        loginName;

    private final String        type;

    private final boolean       userType;

    private final long          creationTime;

    private final String        server;

    private final Map<String, Integer> licenseTokens = new HashMap<String, Integer>();

    /**
     * Derives the session details from the given HttpSession and its user.
     */
    SessionDetails(HttpSession session) {
        this.id = generateIdFrom(session);
        this.username = ServerUtils.getUser(session).getUsername();
        this.loginName = ServerUtils.getUser(session).getLoginName();
        this.type = LicenseUtil.getOwnerType(session);
        // Computed once at construction, as an exact, case-sensitive match on "user". A null owner
        // type yields false because equals is called on the literal.
        this.userType = "user".equals(this.type);
        this.creationTime = session.getCreationTime();
        this.server = Utils.getLocalServerAddress();
    }

    /**
     * @return the username.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @return the loginName.
     */
    public String getLoginName() {
        return this.loginName;
    }

    /**
     * @return the local server address.
     */
    public String getServer() {
        return this.server;
    }

    /**
     * @return the entire map of license ids and nr of acquired tokens for each license.
     */
    public Map<String, Integer> getLicenseTokens() {
        // This is the live internal map, not a copy, so entries a caller adds or removes show up
        // in hasTokens and toNode.
        return this.licenseTokens;
    }

    /**
     * Sets a number of tokens for a given license id.
     * 
     * @param licenseId
     *            a license id.
     * @param nrTokens
     *            number of tokens.
     */
    protected void setTokens(String licenseId, int nrTokens) {
        // put replaces any earlier count rather than adding to it: setTokens("a", 2) followed by
        // setTokens("a", 1) leaves 1.
        this.licenseTokens.put(licenseId, nrTokens);
    }

    /**
     * Checks if the session has one or more tokens for a given license id.
     * 
     * @param licenseId
     *            a license id.
     * @return true if the session has one or more tokens, false otherwise.
     */
    protected boolean hasTokens(String licenseId) {
        // The containsKey check keeps get() from returning null and failing on unboxing for
        // unknown licenses. A license recorded with 0 tokens counts as having none.
        return this.licenseTokens.containsKey(licenseId) && this.licenseTokens.get(licenseId) > 0;
    }

    /**
     * @return the type.
     */
    public String getType() {
        return this.type;
    }

    /**
     * @return the id.
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the creation time.
     */
    public Date getCreationTime() {
        // A new Date is returned on each call, so callers that mutate it cannot change the stored
        // creation time.
        return new Date(this.creationTime);
    }

    /**
     * Serializes to the XML node grabbing a new document.
     * 
     * @return the XML representation of this SessionDetails.
     */
    public Element toNode() throws DOMException {
        final DocParser docParser = Utils.locate(DocParser.class);
        final Document doc = docParser.newDocument();
        final Element el = toNode(doc);
        // The element becomes the new document's root. A DOM document holds only one root element,
        // so each call needs its own document.
        doc.appendChild(el);
        return el;
    }

    /**
     * Serializes to the XML node using the given document.
     * 
     * @param doc
     *            the XML document.
     * @return the XML representation of this SessionDetails.
     */
    public Element toNode(Document doc) throws DOMException {
        // The "ef" prefix in each qualified name is bound to EF_NAMESPACE_URI. Attributes set with
        // setAttribute below carry no namespace.
        final Element sessionEl = doc.createElementNS(EF_NAMESPACE_URI, EF_HTTP_SESSION);
        sessionEl.setAttribute("id", getId());
        Element childEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:user-name");
        childEl.setTextContent(getUsername());
        sessionEl.appendChild(childEl);
        childEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:login-name");
        childEl.setTextContent(getLoginName());
        sessionEl.appendChild(childEl);
        childEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:creation-time");
        childEl.setTextContent(DateFormatter.formatDateAsRFC3339(getCreationTime()));
        sessionEl.appendChild(childEl);
        childEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:server");
        childEl.setTextContent(getServer());
        sessionEl.appendChild(childEl);

        // The list element is appended even when no tokens are recorded, giving an empty
        // ef:license-tokens-list. HashMap iteration order is unspecified, so the order of the
        // children can change between calls.
        childEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:license-tokens-list");
        for (final Map.Entry<String, Integer> licEntry : getLicenseTokens().entrySet()) {
            final Element licTokenEl = doc.createElementNS(EF_NAMESPACE_URI, "ef:license-tokens");
            licTokenEl.setAttribute("licenseId", licEntry.getKey());
            licTokenEl.setAttribute("tokens", licEntry.getValue().toString());
            childEl.appendChild(licTokenEl);
        }
        sessionEl.appendChild(childEl);
        return sessionEl;
    }

    /**
     * Generates a sessionId uuid.
     * 
     * @param sessionId
     *            an HttpSession id.
     * @return a sessionId uuid.
     */
    /* package */static String generateIdFrom(String sessionId) {
        // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same HttpSession id
        // always maps to the same value and the raw container id is not kept in this object. A
        // null id throws NullPointerException here.
        return UUID.nameUUIDFromBytes(sessionId.getBytes()).toString();
    }

    /**
     * Generates a sessionId uuid.
     * 
     * @param session
     *            an HttpSession.
     * @return a sessionId uuid.
     */
    /* package */static String generateIdFrom(HttpSession session) {
        return generateIdFrom(session.getId());
    }

    /**
     * @return true when the session owner type is "user", false otherwise.
     */
    public boolean isUserType() {
        return this.userType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SessionDetails (");
        sb.append("id (").append(getId()).append("), ");
        sb.append("type (").append(getType()).append("), ");
        sb.append("username (").append(getUsername()).append("), ");
        sb.append("login-name (").append(getLoginName()).append("), ");
        sb.append("server (").append(getServer()).append(")");
        sb.append(")");
        return sb.toString();
    }

}
