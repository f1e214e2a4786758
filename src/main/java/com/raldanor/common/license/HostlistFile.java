package com.raldanor.common.license;

/**
 * The "license.hostlist" file beside the default license file.
 */
public class HostlistFile {

    private final String path;

    public HostlistFile(String path) {
        this.path = path;
    }
}
