package com.raldanor.server.repository.elements;

import com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore;

/**
 * The Elements edition's service definition store; it keeps services as the professional one does.
 */
public class ElementsServiceDefinitionStore extends ProfessionalServiceDefinitionStore {
}
