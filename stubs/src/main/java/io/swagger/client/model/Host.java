/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

import java.util.List;

public class Host {

    private Memory memory;
    private Swap swap;
    private Os os;
    private Aws aws;
    private CpuInfo cpuInfo;
    private CpuLoadAverage cpuLoadAverage;
    private List<Gpu> gpus;
    private List<LoggedInUser> loggedInUsers;

    public Host memory(Memory memory) {
        this.memory = memory;
        return this;
    }

    public Host cpuInfo(CpuInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
        return this;
    }

    public Host cpuLoadAverage(CpuLoadAverage cpuLoadAverage) {
        this.cpuLoadAverage = cpuLoadAverage;
        return this;
    }

    public Memory getMemory() {
        return memory;
    }

    public Swap getSwap() {
        return swap;
    }

    public Os getOs() {
        return os;
    }

    public Aws getAws() {
        return aws;
    }

    public CpuInfo getCpuInfo() {
        return cpuInfo;
    }

    public CpuLoadAverage getCpuLoadAverage() {
        return cpuLoadAverage;
    }

    public List<Gpu> getGpus() {
        return gpus;
    }

    public List<LoggedInUser> getLoggedInUsers() {
        return loggedInUsers;
    }
}
