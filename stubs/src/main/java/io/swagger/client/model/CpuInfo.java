/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

public class CpuInfo {

    private String vendor;
    private String modelName;
    private String architecture;
    private Integer numberOfCpus;
    private Integer physicalCoresPerCpu;

    public CpuInfo vendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public CpuInfo numberOfCpus(Integer numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModelName() {
        return modelName;
    }

    public String getArchitecture() {
        return architecture;
    }

    public Integer getNumberOfCpus() {
        return numberOfCpus;
    }

    public Integer getPhysicalCoresPerCpu() {
        return physicalCoresPerCpu;
    }
}
