package com.raldanor.acl;

/**
 * Finds the ACLs of the ACL documents by id.
 */
interface ACLProvider {

    ACL getACL(String id);
}
