/*
 * Stand-in for the session manager's generated API client model (io.swagger.client.model), which each user
 * generates from the session manager's API description and no registry serves. Only the members that
 * com.quaronia.dcvsm.client calls, and the builders its tests and README example fill a model with.
 */
package io.swagger.client.model;

public class Gpu {

    private String vendor;
    private String modelName;

    public String getVendor() {
        return vendor;
    }

    public String getModelName() {
        return modelName;
    }
}
