package com.raldanor.acl;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A named set of users that an ACL can allow or deny.
 */
abstract class ACLActor {

    abstract String id();

    public abstract void setId(String id);

    /**
     * @return the members of the actor, or null for a single user
     */
    abstract Collection<ACLMember> members();

    /**
     * Appends the XML description of the actor to the element.
     */
    abstract void appendXmlTo(Element parent);

    /**
     * @return true when the user is one of the members, or a member of one of them
     */
    boolean hasMember(String username) {
        final Collection<ACLMember> members = members();
        if (members != null) {
            for (ACLMember member : members) {
                if (member.members() == null ? member.id().equals(username) : member.hasMember(username)) {
                    return true;
                }
            }
        }
        return false;
    }
}
