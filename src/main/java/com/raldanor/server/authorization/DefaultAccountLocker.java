package com.raldanor.server.authorization;

/**
 * The account locker of the portal.
 */
public class DefaultAccountLocker implements AccountLocker {
}
