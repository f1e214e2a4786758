package com.raldanor.acl;

/**
 * Finds the actors of the ACL documents by id.
 */
interface ActorProvider {

    ACLActor getActor(String id);
}
