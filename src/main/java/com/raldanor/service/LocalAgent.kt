/*
 * An agent marked as local that has no URL: url() always returns null.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo

class LocalAgent(override val name: String, override val authority: String) : AgentInfo {

    override val isLocal = true

    override fun url(): String? = null
}
