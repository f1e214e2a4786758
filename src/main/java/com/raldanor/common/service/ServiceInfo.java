package com.raldanor.common.service;

import com.raldanor.model.service.AgentInfo;

import org.w3c.dom.Element;

/**
 * A service that a loaded service definition file (SDF) declares.
 */
public interface ServiceInfo {

    String getURI();

    /**
     * @return where and how the service's spoolers are made
     */
    SpoolerInfo getSpooler();

    /**
     * @return the agent that runs the service
     */
    AgentInfo getAgent();

    /**
     * @return the service's ef:service element, in its SDF document
     */
    Element getElement();
}
