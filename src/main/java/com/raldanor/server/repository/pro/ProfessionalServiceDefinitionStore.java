package com.raldanor.server.repository.pro;

import com.raldanor.server.repository.std.StandardServiceDefinitionStore;

/**
 * The professional edition's service definition store; it keeps services as the standard one does.
 */
public class ProfessionalServiceDefinitionStore extends StandardServiceDefinitionStore {
}
