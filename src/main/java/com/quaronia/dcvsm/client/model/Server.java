/*
 * Converts the generated Swagger server model into a flat local Server whose fluent setters return
 * the instance, so from can chain them. from copies the top-level identity and session counts.
 * Only when a host is reported does it unpack memory, swap, OS, AWS, CPU, GPU and logged-in user
 * data, leaving each field null when its source is absent. Availability and the unavailability
 * reason are folded into one ServerStateEnum by mapRemoteToLocalState, and the key-value tag list
 * becomes a map via mapRemoteToLocalTags.
 */
package com.quaronia.dcvsm.client.model;

import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;
import io.swagger.client.model.Host;
import io.swagger.client.model.KeyValuePair;
import io.swagger.client.model.LoggedInUser;
import io.swagger.client.model.Memory;
import io.swagger.client.model.Swap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class Server {

    private String id;
    private String ip;
    private String hostname;
    private String port;
    private String webUrlPath;
    /**
     * Null when availability is missing, or when the server is unavailable and no reason is given.
     */
    private ServerStateEnum state;
    private Map<String, String> tags;
    private Long memoryTotalBytes;
    private Long memoryUsedBytes;
    private Long swapTotalBytes;
    private Long swapUsedBytes;
    private Os os;
    private Cpu cpu;
    /**
     * Null when the host or its GPU list is absent; a reported empty list stays empty.
     */
    private List<Gpu> gpus;
    private Aws aws;
    private List<String> loggedInUsers;
    private Integer consoleSessionCount;
    private Integer virtualSessionCount;

    public static Server from(io.swagger.client.model.Server swaggerServer) {
        Server localServer = new Server()
                .id(swaggerServer.getId())
                .ip(swaggerServer.getIp())
                .hostname(swaggerServer.getHostname())
                .port(swaggerServer.getPort())
                .webUrlPath(swaggerServer.getWebUrlPath())
                .consoleSessionCount(swaggerServer.getConsoleSessionCount())
                .virtualSessionCount(swaggerServer.getVirtualSessionCount());

        // Without a host, every host-derived field keeps its default null; the top-level fields
        // set above are unaffected.
        Optional<Host> swaggerHostOpt = Optional.ofNullable(swaggerServer.getHost());

        swaggerHostOpt.ifPresent(swaggerHost -> {
            // Memory and swap are looked up separately for total and used bytes, so a missing
            // Memory or Swap object nulls both of its fields.
            localServer
                    .memoryTotalBytes(
                            Optional.ofNullable(swaggerHost.getMemory())
                                    .map(Memory::getTotalBytes)
                                    .orElse(null)
                    )
                    .memoryUsedBytes(
                            Optional.ofNullable(swaggerHost.getMemory())
                                    .map(Memory::getUsedBytes)
                                    .orElse(null)
                    )
                    .swapTotalBytes(
                            Optional.ofNullable(swaggerHost.getSwap())
                                    .map(Swap::getTotalBytes)
                                    .orElse(null)
                    )
                    .swapUsedBytes(
                            Optional.ofNullable(swaggerHost.getSwap())
                                    .map(Swap::getUsedBytes)
                                    .orElse(null)
                    )
                    .os(
                            Optional.ofNullable(swaggerHost.getOs())
                                    .map(Os::from)
                                    .orElse(null)
                    )
                    .aws(
                            Optional.ofNullable(swaggerHost.getAws())
                                    .map(Aws::from)
                                    .orElse(null)
                    );

            // CPU is only set when both the info and the load average are reported.
            Optional<CpuInfo> cpuInfoOpt = Optional.ofNullable(swaggerHost.getCpuInfo());
            // Cpu.from receives both values only after both are checked, so neither is null there.
            Optional<CpuLoadAverage> cpuLoadOpt = Optional.ofNullable(swaggerHost.getCpuLoadAverage());
            if (cpuInfoOpt.isPresent() && cpuLoadOpt.isPresent()) {
                localServer.cpu(Cpu.from(cpuInfoOpt.get(), cpuLoadOpt.get()));
            }

            // Each GPU is converted with Gpu::from and each logged-in user is reduced to its
            // username, keeping the reported order.
            localServer
                    .gpus(
                            Optional.ofNullable(swaggerHost.getGpus())
                                    .map(gpus -> gpus.stream()
                                            .map(Gpu::from)
                                            .collect(Collectors.toList())
                                    )
                                    .orElse(null)
                    )
                    .loggedInUsers(
                            Optional.ofNullable(swaggerHost.getLoggedInUsers())
                                    .map(users -> users.stream()
                                            .map(LoggedInUser::getUsername)
                                            .collect(Collectors.toList())
                                    )
                                    .orElse(null)
                    );
        });

        // State and tags come from the top-level server, so they are set whether or not a host was
        // reported.
        localServer
                .state(
                        mapRemoteToLocalState(
                                swaggerServer.getAvailability(),
                                swaggerServer.getUnavailabilityReason()
                        )
                )
                .tags(
                        mapRemoteToLocalTags(swaggerServer.getTags())
                );

        return localServer;
    }

    private static ServerStateEnum mapRemoteToLocalState(
            io.swagger.client.model.Server.AvailabilityEnum availability,
            io.swagger.client.model.Server.UnavailabilityReasonEnum unavailabilityReason
    ) {
        Optional<io.swagger.client.model.Server.AvailabilityEnum> availabilityOpt = Optional.ofNullable(availability);
        Optional<io.swagger.client.model.Server.UnavailabilityReasonEnum> unavailabilityReasonOpt =
                Optional.ofNullable(unavailabilityReason);
        // An AVAILABLE server maps by name to AVAILABLE. Any other availability maps the reason's
        // toString through valueOf, e.g. a reason whose string is SERVER_FULL yields SERVER_FULL.
        // A string matching no constant makes valueOf throw IllegalArgumentException.
        return availabilityOpt.map(ar ->
                ar == io.swagger.client.model.Server.AvailabilityEnum.AVAILABLE ?
                        ServerStateEnum.valueOf(ar.toString()) :
                        unavailabilityReasonOpt
                                .map(ur -> ServerStateEnum.valueOf(ur.toString()))
                                .orElse(null)
        ).orElse(null);
    }

    private static Map<String, String> mapRemoteToLocalTags(List<KeyValuePair> remoteTags) {
        // Collectors.toMap throws IllegalStateException on a repeated key and NullPointerException
        // on a null value; a null list yields a null map rather than an empty one.
        return Optional.ofNullable(remoteTags)
                .map(rt -> rt.stream().collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue)))
                .orElse(null);
    }

    /**
     * Constant names act as lookup keys for valueOf in mapRemoteToLocalState, so renaming one
     * breaks the mapping of the matching remote value.
     */
    public enum ServerStateEnum {
        AVAILABLE,
        SERVER_FULL,
        SERVER_CLOSED,
        UNREACHABLE_AGENT,
        UNHEALTHY_DCV_SERVER,
        EXISTING_LOGGED_IN_USER,
        UNKNOWN
    }
}
