/*
 * Copies the name, authority, local flag and URL of another agent into plain fields at
 * construction. Later changes to the source agent therefore do not show, and the copy can be
 * serialized with whatever holds it.
 */
package com.raldanor.server.services;

import com.raldanor.model.service.AgentInfo;

import java.io.Serializable;

/**
 * The agent of a loaded service definition, kept as plain values.
 */
public class AgentInfoImpl implements AgentInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String authority;
    private final boolean local;
    private final String url;

    public AgentInfoImpl(final AgentInfo agent) {
        this.name = agent.getName();
        this.authority = agent.getAuthority();
        this.local = agent.isLocal();
        this.url = agent.url();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthority() {
        return authority;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public String url() {
        return url;
    }
}
