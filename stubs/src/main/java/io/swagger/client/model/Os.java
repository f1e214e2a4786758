/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

public class Os {

    private String family;
    private String name;
    private String version;
    private String kernelVersion;
    private String buildNumber;

    public String getFamily() {
        return family;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }
}
