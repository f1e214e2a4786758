package com.raldanor.server.audit;

/**
 * Records what the portal's users do.
 */
public interface AuditSystem {
}
