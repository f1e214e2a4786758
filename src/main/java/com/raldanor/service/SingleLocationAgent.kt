/*
 * Describes a non-local agent whose address comes from one location element's host and port
 * attributes.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import org.w3c.dom.Element

class SingleLocationAgent(override val name: String,
                          override val authority: String,
                          location: Element) : AgentInfo {
    private val host: String = location.getAttribute("host")
    private val port: String = location.getAttribute("port")

    /**
     * A blank port becomes -1, so host "a" with no port gives "//a:-1".
     */
    override fun url(): String = "//$host:${if (port.isBlank()) "-1" else port}"

    override var isLocal = false
        private set
}
