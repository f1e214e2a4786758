package com.raldanor.server.enterprise;

import com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore;

/**
 * The enterprise edition's service definition store; it keeps services as the professional one
 * does.
 */
public class EnterpriseServiceDefinitionStore extends ProfessionalServiceDefinitionStore {
}
