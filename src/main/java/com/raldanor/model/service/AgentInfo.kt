package com.raldanor.model.service

/**
 * The agent that runs the services of a service definition: local, or at a url.
 */
interface AgentInfo {
    val name: String
    val authority: String
    val isLocal: Boolean

    /**
     * @return the agent's location, or null for a local agent.
     */
    fun url(): String?
}
