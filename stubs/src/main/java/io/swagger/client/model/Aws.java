/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

public class Aws {

    private String region;
    private String ec2InstanceType;
    private String ec2InstanceId;

    public String getRegion() {
        return region;
    }

    public String getEc2InstanceType() {
        return ec2InstanceType;
    }

    public String getEc2InstanceId() {
        return ec2InstanceId;
    }
}
