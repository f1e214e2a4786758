package com.raldanor.common.license;

/**
 * The product and version of this portal.
 */
public interface RaldaNorVersion {
}
