package com.raldanor.acl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pattern is the list of the ACL ids, separated by commas or spaces, e.g.
 * "acl1, acl2[owner, group]".
 */
class SimpleACLSelector extends ACLSelector {

    private static final Pattern ACL_ID = Pattern.compile("[^\\s,\\[\\]]+(\\[[^\\]]*\\])?");

    @Override
    List<String> select(String pattern) {
        final List<String> ids = new ArrayList<>();
        final Matcher matcher = ACL_ID.matcher(pattern);
        while (matcher.find()) {
            ids.add(matcher.group());
        }
        return ids;
    }
}
