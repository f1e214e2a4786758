/*
 * Represents one member of an actor, identified by a type and an id. A member of type acl-actor
 * resolves its members by looking up the actor with the same id in the authorization manager's
 * database. Any other member expands its id through a function; when expansion changes the id, the
 * expanded text is split into tokens and each token becomes a child member of the same type. A
 * member that is neither kind has null members, and the XML it writes always contains the expanded
 * id.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An specialized {@link ACLActor}
 */
class ACLMember extends AbstractActor
{
    /**
     * A member of this type refers to another actor by id instead of naming users directly.
     */
    static final String MEMBER_TYPE_ACL_ACTOR = "acl-actor";
    static final String MEMBER_TYPE_USER      = "efuser";

    // ===========================================================================
    // Members
    // ===========================================================================
    private final String type;
    /**
     * Stored by setId and used only by isComposite; members and appendXmlTo call the expander
     * again instead of using it.
     */
    private String expandedID;
    private final boolean isActor;
    private final Function<String, String> expander;

    // ===========================================================================
    // Constructor
    // ===========================================================================
    ACLMember(String type) {
        // Uses Utils.expand as the default expander.
        this(type, Utils::expand);
    }

    ACLMember(String type, Function<String, String> expander)
    {
        this.type = type;
        this.expander = expander;
        // Comparing on the constant means a null type simply yields a non-actor member.
        this.isActor  = MEMBER_TYPE_ACL_ACTOR.equals(type);

        if (getLog().isDebugEnabled()) {
            getLog().debug("type (" + type + ")");
        }
    }

    // ===========================================================================
    // ACLActor
    // ===========================================================================
    // ---------------------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public void setId(String id)
    {
        if (id == null) {
            throw new IllegalArgumentException("Can not use NULL id");
        }

        // The null check above runs first, so the expander never receives null, and the expansion
        // is stored before the id itself is set.
        expandedID = expand(id);

        super.setId(id);
    }

    private String expand(String id)
    {
        return expander.apply(id);
    }

    private boolean isComposite()
    {
        // For example, with an expander that turns team into u1; u2, the id and its expansion
        // differ, so the member is composite; an id that expands to itself is not.
        return !id().equals(expandedID);
    }

    @Override
    Collection<ACLMember> members()
    {
        Collection<ACLMember> members = null;

        if (isActor)
        {
            // A void or unknown id yields a null actor, which leaves members null.
            final ACLActor actor = getActorProvider().getActor(id());

            if (actor != null)
            {
                members = actor.members();
            }
        }
        else if (isComposite())
        {
            List<ACLMember> myMembers = new ArrayList<>();
            // Commas, semicolons and whitespace all separate tokens, and empty tokens are skipped,
            // so u1; u2 yields exactly u1 and u2.
            StringTokenizer st = new StringTokenizer(expand(id()), ",; \t\n\r\f");

            if (getLog().isDebugEnabled()) {
                getLog().debug("contains (" + st.countTokens() + ") ids");
            }

            while (st.hasMoreTokens())
            {
                final String id = st.nextToken();
                // Each child is built with the one-argument constructor, so it uses Utils.expand
                // rather than this member's expander, and its own setId expands the token again,
                // which allows nested composites.
                final ACLMember member = new ACLMember(type);

                member.setId(id);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("adding contained member (" + member + ")");
                }

                myMembers.add(member);
            }

            members = myMembers;
        }

        // The result is null when the member is neither an actor reference nor composite, or when
        // the referenced actor is missing.
        return members;
    }

    ActorProvider getActorProvider()
    {
        // The manager is located on every call, and its database serves as the actor provider.
        return Utils.locate(AuthorizationManager.class).getDatabase();
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return "ACLMember[" + id() + "]";
    }

    // ===========================================================================
    // ACLActor
    // ===========================================================================
    void appendXmlTo(Element aclActor)
    {
        if (aclActor != null)
        {
            final Document document = aclActor.getOwnerDocument();
            final Element aclMember = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-member");

            aclMember.setAttribute("type", type);
            // The element text holds the expanded id, not the raw one.
            aclMember.appendChild(document.createTextNode(expand(id())));
            aclActor.appendChild(aclMember);
        }
    }
}
