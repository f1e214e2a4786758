/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

import java.util.List;

public class Server {

    private String id;
    private String ip;
    private String hostname;
    private String port;
    private String webUrlPath;
    private Integer consoleSessionCount;
    private Integer virtualSessionCount;
    private Host host;
    private AvailabilityEnum availability;
    private UnavailabilityReasonEnum unavailabilityReason;
    private List<KeyValuePair> tags;

    public Server id(String id) {
        this.id = id;
        return this;
    }

    public Server host(Host host) {
        this.host = host;
        return this;
    }

    public Server availability(AvailabilityEnum availability) {
        this.availability = availability;
        return this;
    }

    public Server unavailabilityReason(UnavailabilityReasonEnum unavailabilityReason) {
        this.unavailabilityReason = unavailabilityReason;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getWebUrlPath() {
        return webUrlPath;
    }

    public Integer getConsoleSessionCount() {
        return consoleSessionCount;
    }

    public Integer getVirtualSessionCount() {
        return virtualSessionCount;
    }

    public Host getHost() {
        return host;
    }

    public AvailabilityEnum getAvailability() {
        return availability;
    }

    public UnavailabilityReasonEnum getUnavailabilityReason() {
        return unavailabilityReason;
    }

    public List<KeyValuePair> getTags() {
        return tags;
    }

    public enum AvailabilityEnum {
        AVAILABLE,
        UNAVAILABLE
    }

    /** Each constant's name is the server state that the client model derives from it. */
    public enum UnavailabilityReasonEnum {
        SERVER_FULL,
        SERVER_CLOSED,
        UNREACHABLE_AGENT,
        UNHEALTHY_DCV_SERVER,
        EXISTING_LOGGED_IN_USER,
        UNKNOWN
    }
}
