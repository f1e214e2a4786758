package com.raldanor.acl;

import java.net.URI;

/**
 * Loads actors from the location its URI names.
 */
interface ACLActorLoader {

    URI getUri();
}
