/*
 * Holds one session record with Lombok-generated fluent accessors, plus two static helpers. From
 * builds the record from the generated Swagger client's session model: it replaces missing counts
 * with zero, turns timestamps into local date-time strings and converts the nested server through
 * Server.from. lookupStatus maps a state string onto Status, logging and returning UNKNOWN when
 * the string is null or unrecognized.
 */
package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.util.Locale;

/**
 * With fluent accessors, name() reads the field and name(x) sets it and returns this, which is
 * what lets From chain the setters; equality and toString cover every field, including the nested
 * server.
 */
@Getter
@Setter
@Accessors(fluent = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class Session {
    //fields
    private String id;
    private String name;
    private String owner;
    private Server server;
    private String type;
    private long maxConcurrentClients;
    private String state;
    private String stateReason;
    private String subState;
    private String creationTime;
    private String lastDisconnectionTime;
    private long numOfConnections;
    private String storageRoot;

    public enum Type {
        CONSOLE("Console"),
        VIRTUAL("Virtual");
        private final String value;

        Type(String name) { value = name; }

        /**
         * The comparison ignores case, so CONSOLE.is("console") is true when checked against the
         * raw type string held in a session.
         */
        public boolean is(String type) {
            return this.value.equalsIgnoreCase(type);
        }

        public String value() {
            return this.value;
        }
    }

    public enum Status {
        //state values
        READY("READY"),
        CREATING("CREATING"),
        DELETED("DELETED"),
        DELETING("DELETING"),

        UNKNOWN("UNKNOWN");

        private String name;
        private Status(String name) { this.name = name; }
        public String getName() { return this.name; }
    }

    /**
     * The argument must not be null, since its getters are called straight away.
     */
    public static Session From(io.swagger.client.model.Session swaggerSession) {
        Session localSession = new Session()
                .id(swaggerSession.getId())
                .name(swaggerSession.getName())
                .owner(swaggerSession.getOwner())
                .type(swaggerSession.getType())
                .state(swaggerSession.getState())
                .stateReason(swaggerSession.getStateReason())
                .subState(swaggerSession.getSubstate())
                .storageRoot(swaggerSession.getStorageRoot());
        if(swaggerSession.getMaxConcurrentClients() != null) {
            localSession.maxConcurrentClients(swaggerSession.getMaxConcurrentClients().longValue());
        } else {
            // Missing counts are stored as 0.
            localSession.maxConcurrentClients(0L);
        }
        if(swaggerSession.getNumOfConnections() != null) {
            localSession.numOfConnections(swaggerSession.getNumOfConnections().longValue());
        } else {
            localSession.numOfConnections(0L);
        }
        // A missing creation time leaves the field null, unlike the disconnection time, which
        // falls back to "None"; toLocalDateTime drops the offset.
        if(swaggerSession.getCreationTime() != null) {
            localSession.creationTime(swaggerSession.getCreationTime().toLocalDateTime().toString());
        }
        if(swaggerSession.getLastDisconnectionTime() != null) {
            localSession.lastDisconnectionTime(swaggerSession.getLastDisconnectionTime().toLocalDateTime().toString());
        } else {
            localSession.lastDisconnectionTime("None");
        }
        if(swaggerSession.getServer() != null) {
            localSession.server(Server.from(swaggerSession.getServer()));
        }
        return localSession;
    }

    /**
     * For example, "ready" upper-cases to READY, while "Closed" matches no constant, is logged and
     * yields UNKNOWN; Locale.ROOT keeps upper-casing independent of the default locale.
     */
    public static Session.Status lookupStatus(String statusString, Log efLog) {
        if(statusString == null) {
            efLog.error("Session#LookupStatue: statusString parameter is null. Returning UNKNOWN state.");
            return Status.UNKNOWN;
        }
        try {
            return Status.valueOf(statusString.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            efLog.error(String.format("Session#LookupStatue: statusString parameter %s is invalid. Returning UNKNOWN state.",
                                                statusString));
            return Status.UNKNOWN;
        }
    }
}
