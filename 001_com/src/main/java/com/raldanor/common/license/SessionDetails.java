package com.raldanor.common.license;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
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
 * Instances are stored as values in the distributed session map, so they travel serialized;
 * changing fields or the version id affects entries already held there.
 */
public class SessionDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    //XML tag 
    private static final String EF_HTTP_SESSION = "ef:http-session";

    private final String id; // the public session id
    private final String username;
    private final String loginName;
    private final String type; // owner type
    private final boolean userType;
    private final long creationTime;
    private final String server; // the local server address
    private final Map<String,Integer> licenseTokens = new HashMap<>(); // key is licenseId, value is number of allocated tokens 


    SessionDetails ( HttpSession session ) {

        // The public id is a name-based UUID of the container session id. The same session always
        // yields the same public id, and the raw id is not exposed in the XML or toString.
        this.id           = generateIdFrom(session);
        this.username     = ServerUtils.getUser(session).getUsername();
        this.loginName    = ServerUtils.getUser(session).getLoginName();
        this.type         = LicenseUtil.getOwnerType(session);
        // Only the exact owner type "user" sets this flag; a null type gives false.
        this.userType     = "user".equals(type);
        this.creationTime = session.getCreationTime();
        this.server       = Utils.getLocalServerAddress();
    }
    
     
    /**
     * @return the username of the session user
     */
    public String getUsername() {
        return username;
    }
    
    
    /**
     * @return the login name of the session user
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @return the server address the session was created on
     */
    public String getServer () {
        return server;
    }

    /**
     * @return the allocated tokens keyed by license id
     */
    public Map<String,Integer> getLicenseTokens () {
        // Returns the live map, not a copy. Changes made through it alter this object, and the
        // object must be stored back in the session map for the change to reach other readers.
        return licenseTokens;
    }

    protected void setTokens (String licenseId, int nrTokens) {
        licenseTokens.put(licenseId, nrTokens);
    }

    protected boolean hasTokens (String licenseId) {
        // An entry of zero counts as holding no tokens, so the same license can be allocated
        // again.
        return (licenseTokens.containsKey(licenseId) && licenseTokens.get(licenseId) > 0);
    }


    /**
     * @return the owner type
     */
    public String getType() {
        return type;
    }


    /**
     * @return the public session id
     */
    public String getId() {
        return id;
    }


    public Date getCreationTime() {
        // A new Date on each call, so callers cannot change the stored time.
        return new Date(creationTime);
    }

    public Element toNode() throws DOMException {
        DocParser docParser = Utils.locate(DocParser.class);
        Document  doc       = docParser.newDocument();

        Element element = toNode (doc);

        // The element becomes the document root, so each call needs its own new document; use
        // toNode(Document) to place it in an existing one.
        doc.appendChild(element);

        return element;
    }


    /**
     * The element is created but not attached; the caller decides where it goes. The token list
     * element is always written, and is empty when no tokens are held.
     */
    public Element toNode(Document doc) throws DOMException {
        final Element sessionEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", EF_HTTP_SESSION);

        sessionEl.setAttribute("id", getId());
        Element childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user-name");
        childEl.setTextContent(getUsername());
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:login-name");
        childEl.setTextContent(getLoginName());
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:creation-time");
        childEl.setTextContent(DateFormatter.formatDateAsRFC3339(getCreationTime()));
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:server");
        childEl.setTextContent(getServer());
        sessionEl.appendChild(childEl);

        childEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens-list");
        for ( Map.Entry<String, Integer> licEntry : getLicenseTokens().entrySet() ) {
            Element licTokenEl = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-tokens");
            licTokenEl.setAttribute("licenseId", licEntry.getKey());
            licTokenEl.setAttribute("tokens", licEntry.getValue().toString());
            childEl.appendChild(licTokenEl);
        }
        sessionEl.appendChild(childEl);

        return sessionEl;
    }


    /**
     * Equal input strings give equal ids on every call. Bytes use the platform default charset; a
     * null sessionId throws NullPointerException.
     */
    static String generateIdFrom (String sessionId) {
        return UUID.nameUUIDFromBytes(sessionId.getBytes()).toString();
    }


    static String generateIdFrom(HttpSession session) {
        return generateIdFrom(session.getId());
    }


    public boolean isUserType() {
        return userType;
    }


    @Override
    public String toString() {
        StringBuilder sessionDescription = new StringBuilder();
        sessionDescription.append("SessionDetails (");
        sessionDescription.append("id (").append(getId()).append("), ");
        sessionDescription.append("type (").append(getType()).append("), ");
        sessionDescription.append("username (").append(getUsername()).append("), ");
        sessionDescription.append("login-name (").append(getLoginName()).append("), ");
        sessionDescription.append("server (").append(getServer()).append(")");
        sessionDescription.append(")");

        return sessionDescription.toString();
    }
}
