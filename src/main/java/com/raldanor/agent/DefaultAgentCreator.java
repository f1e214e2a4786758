package com.raldanor.agent;

/**
 * The agent creator that the container composer registers.
 */
public class DefaultAgentCreator implements AgentCreator {
}
