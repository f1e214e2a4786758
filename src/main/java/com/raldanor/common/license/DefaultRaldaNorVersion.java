package com.raldanor.common.license;

/**
 * The product and version of this portal, as the build set them.
 */
public class DefaultRaldaNorVersion implements RaldaNorVersion {
}
