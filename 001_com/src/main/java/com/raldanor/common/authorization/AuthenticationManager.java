package com.raldanor.common.authorization;

/**
 * Authenticates the portal's users through the authorities it knows.
 */
public interface AuthenticationManager {
}
