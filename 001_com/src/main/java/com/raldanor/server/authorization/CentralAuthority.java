package com.raldanor.server.authorization;

import com.raldanor.common.authorization.AuthenticationManager;

/**
 * The authentication manager of the portal.
 */
public class CentralAuthority implements AuthenticationManager {
}
