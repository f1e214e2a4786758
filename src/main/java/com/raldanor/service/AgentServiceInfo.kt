package com.raldanor.service

import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import org.w3c.dom.Element

/**
 * An `ef:service` of the agent [agentName], run with [spooler]. Its URI is `//agent/id`.
 */
class AgentServiceInfo(val agentName: String, val spooler: SpoolerInfo, val element: Element) : ServiceInfo {
    override fun uri() = "//$agentName/${element.getAttribute("id")}"
}
