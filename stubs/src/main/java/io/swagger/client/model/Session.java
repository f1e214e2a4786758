/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

import java.time.OffsetDateTime;

/**
 * The six fields with no builder here (maxConcurrentClients to storageRoot, less the builder-set
 * ones) always read null, and Sessions compare by identity, unlike swagger-codegen's generated
 * models, which override equals, hashCode and toString.
 */
public class Session {

    private String id;
    private String name;
    private String owner;
    private Server server;
    private String type;
    private Long maxConcurrentClients;
    private String state;
    private String stateReason;
    private String substate;
    private OffsetDateTime creationTime;
    private OffsetDateTime lastDisconnectionTime;
    private Long numOfConnections;
    private String storageRoot;

    public Session id(String id) {
        this.id = id;
        return this;
    }

    public Session name(String name) {
        this.name = name;
        return this;
    }

    public Session owner(String owner) {
        this.owner = owner;
        return this;
    }

    public Session server(Server server) {
        this.server = server;
        return this;
    }

    public Session type(String type) {
        this.type = type;
        return this;
    }

    public Session state(String state) {
        this.state = state;
        return this;
    }

    public Session creationTime(OffsetDateTime creationTime) {
        this.creationTime = creationTime;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public Server getServer() {
        return server;
    }

    public String getType() {
        return type;
    }

    public Long getMaxConcurrentClients() {
        return maxConcurrentClients;
    }

    public String getState() {
        return state;
    }

    public String getStateReason() {
        return stateReason;
    }

    public String getSubstate() {
        return substate;
    }

    public OffsetDateTime getCreationTime() {
        return creationTime;
    }

    public OffsetDateTime getLastDisconnectionTime() {
        return lastDisconnectionTime;
    }

    public Long getNumOfConnections() {
        return numOfConnections;
    }

    public String getStorageRoot() {
        return storageRoot;
    }
}
