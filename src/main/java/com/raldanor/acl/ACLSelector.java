package com.raldanor.acl;

import java.util.List;

/**
 * Picks ACL ids with a pattern.
 */
abstract class ACLSelector {

    /**
     * @return the ids of the ACLs the pattern selects, each with its parameters, e.g. "acl[a, b]"
     */
    abstract List<String> select(String pattern);
}
