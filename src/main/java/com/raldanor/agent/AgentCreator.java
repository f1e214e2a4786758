package com.raldanor.agent;

/**
 * The container's key for the creator of agents. No caller asks it for an agent yet: the service
 * definitions' loader makes the agents of the SDFs.
 */
public interface AgentCreator {
}
