/*
 * Holds one access rule: for each action, lists of actor ids that are allowed or denied, plus an
 * optional condition, a priority that decides how the two lists combine, and an error flag that
 * disables the rule. Loading code fills the rule through setAllow, setDeny and the setters, and
 * addError records problems found along the way. allow checks its gates in order (errors,
 * parameter count, condition, then priority evaluation), and deny is its negation. Actor ids
 * starting with "@" are placeholders bound by position to the call's parameter values; other ids
 * may name groups that an ActorProvider expands into members.
 */
package com.raldanor.acl;

import com.raldanor.acl.condition.Condition;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ACL {

    static final String ACL_DIRECTIVE_ALLOW = "allow";
    static final String ACL_DIRECTIVE_DENY = "deny";
    static final String ACL_PRIORITY_ALLOW = ACL_DIRECTIVE_ALLOW;
    static final String ACL_PRIORITY_DENY = ACL_DIRECTIVE_DENY;
    static final String ACL_PRIORITY_DEFAULT = ACL_DIRECTIVE_DENY;
    static final String PARAM_PREFIX = "@";
    /**
     * Keyed by action; lists are created lazily by getList, and setMap keeps them free of
     * duplicates.
     */
    private final Map<String, List<String>> allowedMap = new HashMap<String, List<String>>();
    private final Map<String, List<String>> deniedMap = new HashMap<String, List<String>>();
    private final String id;
    private final String[] parameterNames;
    private String description;
    /**
     * Starts as deny and changes only when setPriority receives a recognised value.
     */
    private String priority = ACL_PRIORITY_DENY;
    private Condition condition;
    private boolean hasErrors = false;
    private final StringBuilder errorMessages = new StringBuilder();

    ACL(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Null id");
        }
        getLog().debug("id (" + id + ")");
        // For "edit[owner, group]" the split on runs of commas, spaces and brackets gives ["edit",
        // "owner", "group"]; String.split drops the trailing empty token left by "]".
        final String[] tokens = parseIdWithParams(id);
        this.id = tokens[0];
        // The first token is the id, and each later one becomes a parameter name with the "@"
        // prefix, so the example yields "@owner" and "@group".
        parameterNames = new String[tokens.length - 1];
        for (int i = 1; i < tokens.length; i++) {
            parameterNames[i - 1] = PARAM_PREFIX + tokens[i];
        }
    }

    static String[] parseIdWithParams(String aclIdWithParams) {
        return aclIdWithParams.split("[, \\[\\]]+");
    }

    Log getLog() {
        return LogFactory.getLog(getClass());
    }

    String id() {
        return id;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    private boolean checkPriority(String priority) {
        return ACL_PRIORITY_ALLOW.equals(priority)
                || ACL_PRIORITY_DENY.equals(priority);
    }

    public void setPriority(String priority) {
        if (checkPriority(priority)) {
            this.priority = priority;
        } else {
            getLog().warn(
                    this
                    + ": using default priority since ("
                    + priority
                    + ") isn't recognized");
        }
    }

    void setAllow(String username, String action) {
        // User names rejected by Utils.isVoid and null actions are dropped silently, so they never
        // reach the allowed lists.
        if (Utils.isVoid(username) || action == null) {
            return;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "username (" + username + "), action (" + action + ")");
        }
        setMap(username, action, ACL_DIRECTIVE_ALLOW);
    }

    void setDeny(String username, String action) {
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "username (" + username + "), action (" + action + ")");
        }
        setMap(username, action, ACL_DIRECTIVE_DENY);
    }

    private void setMap(String username, String action, String ACLDirective) {
        List<String> usersMapped;
        usersMapped = getActorsMapped(action, ACLDirective);
        // Repeated declarations of the same actor for an action are stored once.
        if (!usersMapped.contains(username)) {
            usersMapped.add(username);
        }
    }

    private boolean isAllowed(ActorProvider actorProvider, String username, String action, Map<String, String> params) {
        boolean result = false;
        try {
            // The try/finally makes sure the debug line is logged even if the lookup throws; in
            // that case it shows false.
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_ALLOW, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action
                        + "),  acl (" + id + ") - Result (" + result + ")");
            }
        }
        return result;
    }

    private boolean isDenied(ActorProvider actorProvider, String username, String action, Map<String, String> params) {
        boolean result = false;
        try {
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_DENY, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug(
                        "username (" + username + "), action (" + action + "),  acl (" + id + ") - Result (" + result + ")");
            }
        }
        return result;
    }

    private boolean isMapped(
            final ActorProvider actorProvider,
            final String username,
            final String action,
            final String ACLDirective,
            final Map<String, String> params) {
        boolean retValue = false;
        List<String> actorsMapped;
        // Looking up an action with no entries inserts an empty list into the map, as a side
        // effect of getList.
        actorsMapped = getActorsMapped(action, ACLDirective);

        if (getLog().isDebugEnabled()) {
            getLog().debug("Map (" + ACLDirective + "), action (" + action + "), usersMapped (" + actorsMapped + ")");
        }

        for (final String actorId : actorsMapped) {
            String actualActorId;
            // Placeholder ids such as "@owner" are replaced by the value passed for that
            // parameter; other ids are used as they are.
            actualActorId = getActualActorId(actorId, params);
            // A direct match on the user name wins first. Otherwise the id is treated as a group
            // and the provider is asked whether the user belongs to it; ids the provider does not
            // know are skipped.
            if (actualActorId.equals(username)) {
                retValue = true;
                break;
            } else {
                ACLActor actor = actorProvider.getActor(actualActorId);
                if (null != actor) {
                    if (actor.hasMember(username)) {
                        retValue = true;
                        break;
                    }
                }
            }
        }

        return retValue;
    }

    private String getActualActorId(String actorId, Map<String, String> params) {
        String actualActorId;
        if (actorId.startsWith(PARAM_PREFIX)) {
            // The lookup uses the full prefixed name, which matches the keys createParamValueMap
            // builds.
            actualActorId = params.get(actorId);
        } else {
            actualActorId = actorId;
        }
        return actualActorId;
    }

    private List<String> getActorsMapped(String action, String ACLDirective) {
        List<String> actorsMapped = Collections.emptyList();
        if (ACL_DIRECTIVE_ALLOW.equals(ACLDirective)) {
            actorsMapped = getActorsAllowed(action);
        } else if (ACL_DIRECTIVE_DENY.equals(ACLDirective)) {
            actorsMapped = getActorsDenied(action);
        }
        return actorsMapped;
    }

    final boolean allow(
            final ActorProvider actorProvider,
            final String username,
            final String action,
            final String... params) {
        // Each failing gate returns false, so through deny an ACL with errors, a wrong parameter
        // count or a false condition denies every user.
        if (checkErrors()) {
            // short-circuit
            return false;
        }
        if (!checkParams(params)) {
            return false;
        }
        if (condition == null) {
            getLog().debug("condition is NULL");
        } else {
            getLog().debug("testing condition");
            if (!condition.evaluate()) {
                getLog().debug("condition evaluated FALSE");
                return false;
            }
        }
        boolean allow = false;
        final Map<String, String> paramValueMap = createParamValueMap(params);
        // priority only ever holds allow or deny, because setPriority rejects other values, so
        // exactly one branch runs.
        if (priority.equals(ACL_PRIORITY_ALLOW)) {
            allow = allowAllowPriority(actorProvider, username, action, paramValueMap);
        } else if (priority.equals(ACL_PRIORITY_DENY)) {
            allow = allowDenyPriority(actorProvider, username, action, paramValueMap);
        }
        return allow;
    }

    boolean checkErrors() {
        if (hasErrors) {
            getLog().error("ACL (" + id + ") has errors: " + errorMessages.toString());
            return true;
        }
        return false;
    }

    private boolean checkParams(String[] params) {
        if (!checkParamsNumber(params)) {
            getLog().error(
                    String.format("ACL (%s) gets (%d) parameters but (%d) have been passed",
                    id, parameterNames.length, (params != null ? params.length : 0)));
            return false;
        }
        return true;
    }

    private boolean checkParamsNumber(String[] params) {
        // A null varargs array counts as zero arguments, so it passes only for an ACL declared
        // without parameters.
        return (params != null
                ? params.length == parameterNames.length
                : parameterNames.length == 0);
    }

    private Map<String, String> createParamValueMap(String[] params) {
        final Map<String, String> paramsMap = new HashMap<String, String>();
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // Values pair with names by position: for ACL "edit[owner]" called with "u1", the
                // map gets "@owner" -> "u1".
                paramsMap.put(parameterNames[i], params[i]);
            }
        }
        return paramsMap;
    }

    protected final boolean deny(
            final ActorProvider actorProvider,
            final String username,
            final String action,
            final String... params) {
        return !allow(actorProvider, username, action, params);
    }

    boolean allowAllowPriority(final ActorProvider actorProvider, final String username, String action, final Map<String, String> params) {
        // Allow priority: a user not on the denied list passes, and a denied user passes only if
        // also on the allowed list. Appearing in both lists therefore means allowed.
        boolean retValue = false;

        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "username (" + username + "), action (" + action + ")");
        }
        /*
         * EVALUATION OF AN ACL HAVING ALLOW PRIORITY
         */

        if (!isDenied(actorProvider, username, action, params)) {
            retValue = true;
        } else {
            if (isAllowed(actorProvider, username, action, params)) {
                retValue = true;
            }
        }
        return retValue;
    }

    boolean allowDenyPriority(final ActorProvider actorProvider, final String username, String action, final Map<String, String> params) {
        // Deny priority: the user must be on the allowed list and not on the denied list.
        // Appearing in both lists means denied, and so does appearing in neither.
        boolean retValue = false;
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "username(" + username + "), action (" + action + ")");
        }
        /*
         * EVALUATION OF AN ACL HAVING DENY ("DEFAULT") PRIORITY
         */
        if (isAllowed(actorProvider, username, action, params)) {
            if (!isDenied(actorProvider, username, action, params)) {
                retValue = true;
            }
        }
        return retValue;
    }

    private List<String> getActorsAllowed(String action) {
        return getList(action, allowedMap);
    }

    private List<String> getActorsDenied(String action) {
        return getList(action, deniedMap);
    }

    private List<String> getList(String action, Map<String, List<String>> map) {
        List<String> list = map.get(action);
        if (list == null) {
            list = new ArrayList<String>();
            map.put(action, list);
        }
        return (list);
    }

    @Override
    public String toString() {
        return "ACL (" + id() + ")";
    }

    protected void addError(String message) {
        // Nothing here clears the flag, so every later allow call returns false and logs the
        // accumulated messages.
        hasErrors = true;
        errorMessages.append(message).append('\n');
    }

    boolean hasParameter(String paramRef) {
        boolean found = false;
        // References must carry the "@" prefix because the stored names include it; the loop stops
        // at the first match.
        for (int i = 0; !found && i < parameterNames.length; i++) {
            found = parameterNames[i].equals(paramRef);
        }
        return found;
    }
}
