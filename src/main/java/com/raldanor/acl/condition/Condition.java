package com.raldanor.acl.condition;

/**
 * A condition an ACL applies under; when it evaluates false the ACL denies.
 */
public interface Condition {

    boolean evaluate();
}
