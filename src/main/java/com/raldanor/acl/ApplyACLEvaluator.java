package com.raldanor.acl;

import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;
import java.util.Set;

/**
 * Applies the ACLs selected for an authorization check: the user is allowed when every one of them
 * allows the action.
 */
class ApplyACLEvaluator {

    private final ActorProvider actorProvider;
    private final ACLProvider aclProvider;
    private final ApplyACLInfo applyACLInfo;
    private final Set<String> selectedAcls;

    ApplyACLEvaluator(ActorProvider actorProvider, ACLProvider aclProvider, ApplyACLInfo applyACLInfo,
            Set<String> selectedAcls) {
        this.actorProvider = actorProvider;
        this.aclProvider = aclProvider;
        this.applyACLInfo = applyACLInfo;
        this.selectedAcls = selectedAcls;
    }

    /**
     * @return true when every selected ACL allows the user the action; an unknown ACL denies
     */
    boolean allow(String userId) {
        for (String selected : selectedAcls) {
            final String[] tokens = ACL.parseIdWithParams(selected);
            final ACL acl = aclProvider.getACL(tokens[0]);
            if (acl == null) {
                LogFactory.getLog(getClass()).warn("Unknown ACL (" + tokens[0] + ") in (" + applyACLInfo.getSource() + ")");
                return false;
            }
            if (!acl.allow(actorProvider, userId, applyACLInfo.getAction(), Arrays.copyOfRange(tokens, 1, tokens.length))) {
                return false;
            }
        }
        return true;
    }
}
