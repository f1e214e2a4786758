package com.raldanor.common.license;

/**
 * Black list.
 *
 */
public final class BlackList {

    private BlackList() {
    }

    private static final String[] RESERVED_PLUGINS = new String[] {
            "lmstat", "bqueues", "applications", "interactive", "neutro", "ekminteractive"
    };


    /**
     * It says whether a plugin is reserved or not.
     *
     * @param pluginName The name of the plugin for which blacklisting has to be checked.
     * @return A boolean whether the plugin is blacklisted or not.
     */
    public static boolean isBlackListed(String pluginName) {
        // A null name is never blacklisted.
        if (null == pluginName) {
            return false;
        }
        for (String pattern : RESERVED_PLUGINS) {
            // Each entry is used as a regular expression that must match the whole name, so
            // "lmstat" matches only "lmstat" itself, not "lmstat2".
            if (pluginName.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

}
