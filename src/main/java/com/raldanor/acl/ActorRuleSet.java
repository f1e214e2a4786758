package com.raldanor.acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Reads the actors of an ACL document into the ACLDocument at the root of the digester:
 *
 * <pre>
 * &lt;ef:acl-actor id="admins"&gt;
 *   &lt;ef:acl-member type="efuser"&gt;alice&lt;/ef:acl-member&gt;
 *   &lt;ef:acl-member type="efuser"&gt;${PORTAL_ADMINS}&lt;/ef:acl-member&gt;
 *   &lt;ef:acl-member type="acl-actor"&gt;operators&lt;/ef:acl-member&gt;
 * &lt;/ef:acl-actor&gt;
 * </pre>
 *
 * A member is a user (type "efuser", the default) or another actor (type "acl-actor"). A user id
 * that expands to another text, such as a variable, stands for the users listed in it.
 */
class ActorRuleSet extends RuleSetBase {

    ActorRuleSet(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule("*/acl-actor", new Rule() {
            @Override
            public void begin(String namespace, String name, Attributes attributes) {
                final DeclaredActor actor = new DeclaredActor();
                actor.setId(attributes.getValue("id"));
                getDigester().push(actor);
            }

            @Override
            public void end(String namespace, String name) {
                ((ACLDocument) getDigester().getRoot()).add((ACLActor) getDigester().pop());
            }
        });
        digester.addRule("*/acl-actor/acl-member", new Rule() {
            private String type;

            @Override
            public void begin(String namespace, String name, Attributes attributes) {
                type = attributes.getValue("type") == null ? ACLMember.MEMBER_TYPE_USER : attributes.getValue("type");
            }

            @Override
            public void body(String namespace, String name, String text) {
                final ACLMember member = new ACLMember(type);
                member.setId(text.trim());
                ((DeclaredActor) getDigester().peek()).members.add(member);
            }
        });
    }

    /**
     * An actor declared in an ACL document: the members listed in it.
     */
    private static final class DeclaredActor extends AbstractActor {

        private final List<ACLMember> members = new ArrayList<>();

        @Override
        Collection<ACLMember> members() {
            return members;
        }

        @Override
        void appendXmlTo(Element parent) {
            final Document document = parent.getOwnerDocument();
            final Element actor = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor");
            actor.setAttribute("id", id());
            for (ACLMember member : members) {
                member.appendXmlTo(actor);
            }
            parent.appendChild(actor);
        }

        @Override
        public String toString() {
            return "ACLActor[" + id() + "]";
        }
    }
}
