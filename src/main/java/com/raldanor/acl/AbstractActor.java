/*
 * Stores the id that ACL actors read and write, leaving members and XML output to subclasses.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

/**
 * An actor with an id.
 */
abstract class AbstractActor extends ACLActor {

    /**
     * Null until setId runs; ActorRuleSet sets it from the id attribute, which may be absent.
     */
    private String id;

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    String id() {
        return id;
    }

    Log getLog() {
        // getClass() names the log after the concrete subclass rather than AbstractActor.
        return LogFactory.getLog(getClass());
    }
}
