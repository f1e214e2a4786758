package com.raldanor.server.authorization;

/**
 * Locks the accounts of the portal's users.
 */
public interface AccountLocker {
}
