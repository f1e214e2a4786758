package com.raldanor.common.utils;

/**
 * The system properties of the portal, as a container component.
 */
public interface EFSystemProperties {
}
