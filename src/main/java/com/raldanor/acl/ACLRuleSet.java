package com.raldanor.acl;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.RuleSetBase;
import org.xml.sax.Attributes;

/**
 * Reads the ACLs of an ACL document into the ACLDocument at the root of the digester:
 *
 * <pre>
 * &lt;ef:acl id="spooler[owner]" priority="deny"&gt;
 *   &lt;ef:description&gt;...&lt;/ef:description&gt;
 *   &lt;ef:allow action="read"&gt;@owner, admins&lt;/ef:allow&gt;
 *   &lt;ef:deny action="write"&gt;guest&lt;/ef:deny&gt;
 * &lt;/ef:acl&gt;
 * </pre>
 *
 * An allow or deny lists users, actors and parameters ("@" and a parameter of the ACL's id). An
 * unknown parameter or a missing action is an error of the ACL, which then denies everything.
 */
class ACLRuleSet extends RuleSetBase {

    ACLRuleSet(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    @Override
    public void addRuleInstances(Digester digester) {
        digester.addRule("*/acl", new Rule() {
            @Override
            public void begin(String namespace, String name, Attributes attributes) {
                final ACL acl = new ACL(attributes.getValue("id"));
                if (attributes.getValue("priority") != null) {
                    acl.setPriority(attributes.getValue("priority"));
                }
                getDigester().push(acl);
            }

            @Override
            public void end(String namespace, String name) {
                ((ACLDocument) getDigester().getRoot()).add((ACL) getDigester().pop());
            }
        });
        digester.addRule("*/acl/description", new Rule() {
            @Override
            public void body(String namespace, String name, String text) {
                ((ACL) getDigester().peek()).setDescription(text.trim());
            }
        });
        digester.addRule("*/acl/allow", new DirectiveRule(true));
        digester.addRule("*/acl/deny", new DirectiveRule(false));
    }

    private static final class DirectiveRule extends Rule {

        private final boolean allow;
        private String action;

        DirectiveRule(boolean allow) {
            this.allow = allow;
        }

        @Override
        public void begin(String namespace, String name, Attributes attributes) {
            action = attributes.getValue("action");
        }

        @Override
        public void body(String namespace, String name, String text) {
            final ACL acl = (ACL) getDigester().peek();
            if (action == null) {
                acl.addError("(" + name + ") without action");
                return;
            }
            for (String actor : text.trim().split("[,;\\s]+")) {
                if (actor.isEmpty()) {
                    continue;
                }
                if (actor.startsWith(ACL.PARAM_PREFIX) && !acl.hasParameter(actor)) {
                    acl.addError("Unknown parameter (" + actor + ")");
                } else if (allow) {
                    acl.setAllow(actor, action);
                } else {
                    acl.setDeny(actor, action);
                }
            }
        }
    }
}
