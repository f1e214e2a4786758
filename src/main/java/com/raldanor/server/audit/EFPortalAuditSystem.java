package com.raldanor.server.audit;

/**
 * The audit system of the portal.
 */
public class EFPortalAuditSystem implements AuditSystem {
}
