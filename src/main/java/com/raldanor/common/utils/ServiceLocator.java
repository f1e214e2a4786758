package com.raldanor.common.utils;

/**
 * Finds the component registered for a type.
 */
public interface ServiceLocator {

    <T> T locate(Class<T> type);
}
