/*
 * Pairs one agent with its services, keyed by String. The class is open for subclassing.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.model.service.ServiceInfo

open class ServiceDefinition(val agent: AgentInfo,
                             val services: Map<String, ServiceInfo>)
