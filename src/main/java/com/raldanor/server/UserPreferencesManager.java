package com.raldanor.server;

/**
 * Keeps the preferences of the portal's users.
 */
public interface UserPreferencesManager {
}
