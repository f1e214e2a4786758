package com.raldanor.acl;

/**
 * What an authorization check asks: the ACLs that a selector ("simple" or "xpath") picks with a
 * pattern from the ACL documents, and the action the user wants to do.
 */
public final class ApplyACLInfo {

    private final String selectorType;
    private final String pattern;
    private final String action;
    private final String source;

    /**
     * @param selectorType "simple" (the pattern lists ACL ids) or "xpath" (the pattern selects
     *            them in the ACL documents)
     * @param pattern the ACLs to apply
     * @param action the action checked, e.g. "read", "write" or "execute"
     * @param source where the check comes from, for the messages
     */
    public ApplyACLInfo(String selectorType, String pattern, String action, String source) {
        this.selectorType = selectorType;
        this.pattern = pattern;
        this.action = action;
        this.source = source;
    }

    public String getSelectorType() {
        return selectorType;
    }

    public String getPattern() {
        return pattern;
    }

    public String getAction() {
        return action;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "ApplyACLInfo (" + selectorType + ", " + pattern + ", " + action + ", " + source + ")";
    }
}
