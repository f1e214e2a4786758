package com.raldanor.common.license;

/**
 * A part of the portal that registers itself with the license manager.
 */
public interface LicensedComponent {
}
