package com.raldanor.common.utils;

/**
 * The system properties of this JVM.
 */
public class DefaultSystemProperties implements EFSystemProperties {
}
