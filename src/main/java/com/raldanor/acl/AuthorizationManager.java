package com.raldanor.acl;

import com.raldanor.timing.Traced;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Public interface for ACL/Authorization management.
 * </p>
 */
public interface AuthorizationManager
{
    /**
     * Get an XML element describing the ACL status
     * @return the element describing the ACL status
     */
    @Traced
    Element getAclStatus();

    // ===========================================================================
    // check()
    // ===========================================================================
    @Traced
    boolean check(ApplyACLInfo applyACLInfo, String userID, String sessionID);

    boolean check(ApplyACLInfo applyACLInfo[], String userID, String sessionID);

    // ===========================================================================
    // Misc
    // ===========================================================================
    /**
     * <p>
     * Apply authorizations to XML elements - elements for which some actions are
     * considered to be unauthorized are removed
     * </p>
     * @param document the document to process
     * @param userId the user's id
     * @param sessionID the session id
     * @return the output document
     */
    @Traced
    Document applyACL(Document document, String userId, String sessionID);

    /**
     * ACLMember uses the returned database as its ActorProvider to resolve acl-actor references,
     * so it must serve that role.
     */
    ACLDatabase getDatabase();

    /**
     * <p>
     * Shutdown hook.
     * </p>
     * <p>
     * It shall be invoked to release all resources acquired by this {@link AuthorizationManager}
     */
    void shutdown();
}
